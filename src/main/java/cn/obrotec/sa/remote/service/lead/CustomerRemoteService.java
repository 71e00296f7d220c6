/*
 * Wraps the backend's customer endpoints: each public method builds a URL or JSON body, sends it
 * through AscHttp.me(), and turns the raw string callback into a typed Response for the caller's
 * AsyncCallBack. Successful bodies are parsed with Constants.GSON_SDF or JsonParser, and a parse
 * error becomes onFailure with code 400. Transport failures are read as ErrorDTO JSON and reported
 * with code 404, except that add passes status 103000 through. uploadUnSync and batchAdd take
 * local customers, upload them one at a time by recursing from each result callback, and save the
 * synced state back through CustomerService. The singleton keeps no per-request state, since each
 * call carries its own in closures.
 */
package cn.obrotec.sa.remote.service.lead;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class CustomerRemoteService {

    /**
     * The ":id" and ":phone" segments are placeholders that the methods fill with String.replace.
     * That call replaces every occurrence, does no URL encoding and throws on a null replacement,
     * so ids and phones must be non-null.
     */
    public static final String QUERY_BY_ID = "https://admin.salesbackend.example/ass/customer/querybyid/:id";
    public static final String QUERY_ALL = "https://admin.salesbackend.example/ass/customer/queryAll";
    public static final String ADD = "https://admin.salesbackend.example/ass/acard/add";
    public static final String UPDATE = "https://admin.salesbackend.example/ass/customer/update/:id";
    public static final String ADD_CUSTOMER_WITH_HISTORY = "https://admin.salesbackend.example/ass/acard/addall";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static CustomerRemoteService instance;
    public static final String QUERY = "https://admin.salesbackend.example/ass/acard/query/:phone";


    public static CustomerRemoteService getInstance() {
        if (instance == null) {
            instance = new CustomerRemoteService();
        }
        return instance;
    }


    /**
     * Fetches a page of customers as the raw response body and leaves parsing to the caller.
     * "start", "limit" and "month" are always sent as decimal strings; "status" is sent only when
     * non-null, so a null status requests the unfiltered list.
     */
    public void queryAll(int start, int limit, String status, int monthScope, final AsyncCallBack<Response<String>> callback) {
        Params params = new Params();
        params.put("start", start + "");
        params.put("limit", limit + "");
        if (status != null) {
            params.put("status", status);
        }
        params.put("month", monthScope + "");
        AscHttp.me().get(QUERY_ALL, params, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                XLog.d("CustomerRemoteService.queryAll:" + res);
                super.onSuccess(res);
                if (callback != null) {
                    // The try also wraps the caller's onSuccess, so an exception thrown there
                    // makes the same caller get onFailure(400) as well.
                    try {
                        Response<String> response = new Response<String>();
                        response.setData(res);
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    try {
                        // If strMsg is null, fromJson returns null and getMessage throws; if
                        // strMsg is not JSON, fromJson throws. Either way the catch sends the
                        // generic text. The transport's errorNo is never passed on, and every
                        // failure is reported as 404.
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }

    /**
     * Looks up one customer by phone. The body is parsed as a CustomerDTO with state 200, or a
     * "not found" Response is returned as described below. A null phone makes replace throw before
     * any request is sent.
     */
    public void query(final String phone, final AsyncCallBack<Response<CustomerDTO>> callback) {
        String url = QUERY.replace(":phone", phone);
        AscHttp.me().get(url, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                XLog.d("CustomerRemote.query(" + phone + ")->" + res);
                if (callback != null) {
                    try {
                        CustomerDTO customerDTO = Constants.GSON_SDF.fromJson(res, CustomerDTO.class);
                        Response<CustomerDTO> response = new Response<CustomerDTO>();
                        response.setData(customerDTO);
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    try {
                        // The exact message "customer not found" is turned into onSuccess with
                        // state 404 and null data, so callers must check the state before reading
                        // data. A null strMsg makes equals throw, and the catch then reports the
                        // generic 404 failure.
                        if (strMsg.equals("customer not found")) {
                            Response<CustomerDTO> response = new Response<CustomerDTO>();
                            response.setState(404);
                            callback.onSuccess(response);
                        } else {
                            ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                            callback.onFailure(null, 404, errorDTO.getMessage());
                        }
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }


    /**
     * A null status leaves out the "status" parameter, so this asks for the unfiltered list.
     */
    public void queryDefault(int start, int limit, int monthScope, final AsyncCallBack<Response<String>> callback) {
        queryAll(start, limit, null, monthScope, callback);
    }

    public void queryWilling(int start, int limit, int monthScope, final AsyncCallBack<Response<String>> callback) {
        // This method and the three like it send a fixed status label as given, as the server's
        // filter value.
        queryAll(start, limit, "意向成交", monthScope, callback);
    }

    public void queryDeal(int start, int limit, int monthScope, final AsyncCallBack<Response<String>> callback) {
        queryAll(start, limit, "已续保", monthScope, callback);
    }

    public void queryLose(int start, int limit, int monthScope, final AsyncCallBack<Response<String>> callback) {
        queryAll(start, limit, "已战败", monthScope, callback);
    }

    public void queryOther(int start, int limit, int monthScope, final AsyncCallBack<Response<String>> callback) {
        // Reads the static MainScreen.customerStatus at call time, so the filter follows whatever
        // that field holds then. If the field is null, this acts like queryDefault.
        queryAll(start, limit, MainScreen.customerStatus, monthScope, callback);
    }

    public void queryTotal(int start, int limit, int monthScope, final AsyncCallBack<Response<String>> callback) {
        queryAll(start, limit, "全部", monthScope, callback);
    }

    /**
     * Same flow as query, but keyed by remote id, including the mapping of "customer not found" to
     * a success with state 404.
     */
    public void queryById(String id, final AsyncCallBack<Response<CustomerDTO>> callback) {
        String url = QUERY_BY_ID.replace(":id", id);
        AscHttp.me().get(url, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if (callback != null) {
                    try {
                        CustomerDTO customerDTO = Constants.GSON_SDF.fromJson(res, CustomerDTO.class);
                        Response<CustomerDTO> response = new Response<CustomerDTO>();
                        response.setData(customerDTO);
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    try {
                        if (strMsg.equals("customer not found")) {
                            Response<CustomerDTO> response = new Response<CustomerDTO>();
                            response.setState(404);
                            callback.onSuccess(response);
                        } else {
                            ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                            callback.onFailure(null, 404, errorDTO.getMessage());
                        }
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }


    /**
     * Creates a customer remotely. On success the caller receives the server-assigned "_id" as the
     * data. The sale name comes from the current user, so App.getCurrentUser() must be non-null before
     * calling.
     */
    public void add(final Customer customer, final AsyncCallBack<Response<String>> callback) {
        JsonObject jo = new JsonObject();
        jo.addProperty("name", customer.getName());
        // Age, job and purchasedOn are added only when non-null. Name, phone and sex are always
        // added.
        if (customer.getAge() != null) {
            jo.addProperty("age", customer.getAge());
        }
        jo.addProperty("phone", customer.getPhone());
        jo.addProperty("sex", customer.getSex());
        if (customer.getJob() != null) {
            jo.addProperty("job", customer.getJob());
        }
        if (customer.getPurchasedOn() != null) {
            // The date is sent as the millisecond number from getTime(), not as formatted text.
            jo.addProperty("purchasedOn", customer.getPurchasedOn().getTime());
        }
        jo.addProperty("saleName", App.getCurrentUser().getName());
        AscHttp.me().post(ADD, jo, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if (callback != null) {
                    try {
                        JsonParser jp = new JsonParser();
                        // The body must be a JSON object with an "_id" member. An array body fails
                        // the cast, and a missing "_id" makes get return null. Both are caught and
                        // reported as 400.
                        JsonObject jo = (JsonObject) jp.parse(res);
                        String customerRemoteId = jo.get("_id").getAsString();
                        Response<String> response = new Response<String>();
                        response.setData(customerRemoteId);
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    try {
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        String status = errorDTO.getStatus();
                        // Status "103000" is passed on as errorNo 103000. uploadUnSync collects
                        // customers that fail with this code into its exist-phone list. Any other
                        // status, or a null one, becomes 404.
                        if (status != null && status.equals("103000")) {
                            callback.onFailure(null, 103000, errorDTO.getMessage());
                        } else {
                            callback.onFailure(null, 404, errorDTO.getMessage());
                        }
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }


    /**
     * Sends name always, and phone, sex and job only when non-null, to the URL of the customer's
     * remote id. The remote id must be non-null; uploadUnSync calls this only for customers that
     * already have one.
     */
    public void update(Customer customer, final AsyncCallBack<Response<String>> callback) {
        JsonObject jo = new JsonObject();
        jo.addProperty("name", customer.getName());
        if (customer.getPhone() != null) {
            jo.addProperty("phone", customer.getPhone());
        }
        if (customer.getSex() != null) {
            jo.addProperty("sex", customer.getSex());
        }
        if (customer.getJob() != null) {
            jo.addProperty("job", customer.getJob());
        }
        String url = UPDATE.replace(":id", customer.getRemoteId());
        AscHttp.me().post(url, jo, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if (callback != null) {
                    // The response body is ignored and the Response has no data. There is no try
                    // here, so an exception from the caller's onSuccess is not turned into
                    // onFailure.
                    Response<String> response = new Response<String>();
                    response.setState(200);
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    try {
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }


    /**
     * Creates a customer and one history entry in a single request. The customer fields are sent
     * as in add. History's contactOn is required, since getTime() on a null date throws before
     * anything is sent. The success data is the whole parsed reply object.
     */
    public void addCustomerWithHistory(final Customer customer, final History history, final AsyncCallBack<Response<JsonObject>> callback) {
        JsonObject jo = new JsonObject();
        jo.addProperty("name", customer.getName());
        if (customer.getAge() != null) {
            jo.addProperty("age", customer.getAge());
        }
        jo.addProperty("phone", customer.getPhone());
        jo.addProperty("sex", customer.getSex());
        if (customer.getJob() != null) {
            jo.addProperty("job", customer.getJob());
        }
        if (customer.getPurchasedOn() != null) {
            jo.addProperty("purchasedOn", customer.getPurchasedOn().getTime());
        }
        jo.addProperty("saleName", App.getCurrentUser().getName());
        jo.addProperty("contactOn", history.getContactOn().getTime());
        jo.addProperty("userPhone", history.getUserPhone());
        // Duration and voiceRecord are sent together, and only when the record id, the record and
        // its duration are all present.
        if (history.getVoiceRecordId() != null && history.getVoiceRecord() != null && history.getVoiceRecord().getDuration() != null) {
            jo.addProperty("duration", history.getVoiceRecord().getDuration());
            jo.addProperty("voiceRecord", history.getVoiceRecordId());
        }
        if (history.getDescription() != null) {
            jo.addProperty("description", history.getDescription());
        }
        if (history.getReason() != null) {
            jo.addProperty("reason", history.getReason());
        }
        if (history.getRetouchOn() != null) {
            jo.addProperty("retouchOn", history.getRetouchOn().getTime());
        }
        if (history.getShopVisitOn() != null) {
            jo.addProperty("shopVisitOn", history.getShopVisitOn().getTime());
        }
        AscHttp.me().post(ADD_CUSTOMER_WITH_HISTORY, jo, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if (callback != null) {
                    try {
                        JsonParser jp = new JsonParser();
                        // The parsed object is handed back as is. A non-object body fails the cast
                        // and is reported as 400.
                        JsonObject jo = (JsonObject) jp.parse(res);
                        Response<JsonObject> response = new Response<JsonObject>();
                        response.setData(jo);
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callback != null) {
                    try {
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }


    /**
     * Entry point for pushing unsynced local customers. An empty or null list gives an immediate
     * success with the "nothing to sync" message and null data. callBack is used without a null
     * check, so it must be non-null.
     */
    public void uploadUnSync(final AsyncCallBack<Response<SyncResponse>> callBack) {
        final List<Customer> unSyncList = CustomerService.getInstance().listUnSync();
        final List<Customer> existPhoneCustomerList = new ArrayList<Customer>();
        if (unSyncList == null || unSyncList.size() == 0) {
            Response<SyncResponse> response = new Response<SyncResponse>();
            response.setState(200);
            response.setMessage("无需要同步的数据");
            response.setData(null);
            callBack.onSuccess(response);
        } else {
            uploadUnSync(unSyncList, callBack, 0, existPhoneCustomerList);
        }
    }

    /**
     * Handles the head of the list, removes it in the result callback, and recurses. Requests
     * therefore run one after another, and the list passed in is used up. When the list is empty,
     * it reports a SyncResponse. Example: A is new and succeeds, B is new and fails with 103000, C
     * has a remote id and its update succeeds. The result is successQuantity 1 and existPhoneList
     * [B]. Failed customers are skipped, not retried, and keep isSync unset.
     */
    private void uploadUnSync(final List<Customer> customerList, final AsyncCallBack<Response<SyncResponse>> callBack, final int successQuantity, final List<Customer> existPhoneCustomerList) {
        if (customerList == null || customerList.size() == 0) {
            Response<SyncResponse> response = new Response<SyncResponse>();
            response.setState(200);
            response.setMessage("同步结束");
            SyncResponse res = new SyncResponse();
            res.setSuccessQuantity(successQuantity);
            res.setExistPhoneList(existPhoneCustomerList);
            response.setData(res);
            callBack.onSuccess(response);
        } else {
            final Customer customer = customerList.get(0);
            // A customer with no remote id has never been created on the server, so it is added.
            // Any other customer is updated.
            if (customer.getRemoteId() == null) {

                add(customer, new AsyncCallBack<Response<String>>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // The sync flag and the server id are saved before moving on, so the local
                        // record holds the remote id before the next request starts.
                        customer.setIsSync(true);
                        customer.setRemoteId(response.getData());
                        CustomerService.getInstance().save(customer);
                        // The head must be removed before recursing, because the recursion reads
                        // get(0). Without this, the same customer would be sent again forever.
                        customerList.remove(0);
                        uploadUnSync(customerList, callBack, successQuantity + 1, existPhoneCustomerList);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // Only the 103000 code is collected. Other add failures are dropped and
                        // are not counted.
                        if (errorNo == 103000) {
                            existPhoneCustomerList.add(customer);
                        }
                        customerList.remove(0);
                        uploadUnSync(customerList, callBack, successQuantity, existPhoneCustomerList);
                    }
                });


            } else {

                update(customer, new AsyncCallBack<Response<String>>() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        customer.setIsSync(true);
                        CustomerService.getInstance().save(customer);
                        customerList.remove(0);
                        // Successful updates do not raise successQuantity, so the count reflects
                        // only newly created customers.
                        uploadUnSync(customerList, callBack, successQuantity, existPhoneCustomerList);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        customerList.remove(0);
                        uploadUnSync(customerList, callBack, successQuantity, existPhoneCustomerList);
                    }
                });
            }
        }
    }

    /**
     * Adds every customer in the list, whether or not it has a remote id, and uses up the list.
     * The result data is the number of customers created. callBack must be non-null.
     */
    public void batchAdd(final List<Customer> customerList, final AsyncCallBack<Response<Integer>> callBack) {
        batchAdd(customerList, callBack, 0);
    }

    private void batchAdd(final List<Customer> customerList, final AsyncCallBack<Response<Integer>> callBack, final Integer successQuantity) {
        if (customerList == null || customerList.size() == 0) {
            Response<Integer> response = new Response<Integer>();
            // Only the count is set on this Response; no state or message.
            response.setData(successQuantity);
            callBack.onSuccess(response);
        } else {
            final Customer customer = customerList.get(0);
            add(customer, new AsyncCallBack<Response<String>>() {
                @Override
                public AsyncCallBack<Response<String>> progress(boolean progress, int rate) {
                    return super.progress(progress, rate);
                }

                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    customer.setIsSync(true);
                    customer.setRemoteId(response.getData());
                    CustomerService.getInstance().save(customer);
                    customerList.remove(0);
                    batchAdd(customerList, callBack, successQuantity + 1);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // Any failure, including code 103000, just skips the customer. It keeps its
                    // local state, and the count is not raised.
                    customerList.remove(0);
                    batchAdd(customerList, callBack, successQuantity);
                }

            });
        }
    }


    /**
     * Result of uploadUnSync: how many customers were newly created, and those whose add failed
     * with code 103000. It is a non-static inner class, so each instance needs an enclosing
     * CustomerRemoteService.
     */
    public class SyncResponse {
        private int successQuantity;
        /**
         * Holds the same list object filled during the sync run.
         */
        private List<Customer> existPhoneList;

        public int getSuccessQuantity() {
            return successQuantity;
        }

        public void setSuccessQuantity(int successQuantity) {
            this.successQuantity = successQuantity;
        }

        public List<Customer> getExistPhoneList() {
            return existPhoneList;
        }

        public void setExistPhoneList(List<Customer> existPhoneList) {
            this.existPhoneList = existPhoneList;
        }
    }
}
