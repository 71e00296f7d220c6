/*
 * Downloads the insurer list and stores each entry locally. queryAll sends start, limit and scope
 * as query parameters, logs the raw body, and forwards it to the caller wrapped in a Response with
 * state 200. Failures reach the caller as code 404, with the message taken from a JSON error body
 * or a fixed fallback. sync requests start 1, limit 500 and scope 1, then, in a SafeAsyncTask,
 * parses the body as a Page of InsuranceCompanyDTO and saves each converted entry through
 * InsuranceCompanyService.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.base.InsuranceCompanyDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.base.InsuranceCompanyService;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class InsuranceCompanyRemoteService {

    public final static String QUERY_INSURANCE_LIST = "http://admin.service.example/ass/insurerList";

    /**
     * Assigned on the first getInstance call; every later call returns the same object.
     */
    private static InsuranceCompanyRemoteService instance;

    public static InsuranceCompanyRemoteService getInstance() {
        if (instance == null) {
            instance = new InsuranceCompanyRemoteService();
        }
        return instance;
    }


    /**
     * start, limit and scope go into the query.
     */
    public void queryAll(int start,int limit, int scope,final AsyncCallBack<Response<String>> callback) {
        Params params = new Params();
        // Each number is sent as its decimal text, so sync's call sends "1", "500" and "1".
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("scope", scope + "");

        AscHttp.me().get(QUERY_INSURANCE_LIST, params, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                // Logs the whole body before the callback check, so it runs even when callback is
                // null.
                XLog.d("HistoryRemoteService.view:" + res);
                if (callback != null) {
                    try {
                        Response<String> response = new Response<String>();
                        response.setData(res);
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        // Also catches exceptions thrown by the caller's onSuccess and reports
                        // them as code 400 to the same callback.
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                try {
                    if (callback != null) {
                        // Gson returns null for a null strMsg, getMessage then throws, and the
                        // catch sends the fixed network message. errorNo and t are not passed on.
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    }
                } catch (Exception e) {
                    callback.onFailure(null, 404, "请检查网络连接");
                }
            }
        });
    }

    public void sync() {
        // Only one request is made, with limit 500; its response is handled below.
        queryAll(1,500, 1, new AsyncCallBack<Response<String>>() {
            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                SafeAsyncTask<String> task = new SafeAsyncTask<String>() {
                    @Override
                    public String call() throws Exception {
                        // Parsing and saving run off the UI thread. A body of JSON null yields a
                        // null page, and reading its list then throws inside the task.
                        List<InsuranceCompanyDTO> companies = Constants.GSON_SDF.<Page<InsuranceCompanyDTO>>fromJson(response.getData(), new TypeToken<Page<InsuranceCompanyDTO>>() {
                        }.getType()).getData();
                        // A page whose data list is absent gives null here, and the loop throws
                        // inside the task; an empty list saves nothing.
                        for (InsuranceCompanyDTO dto : companies) {
                            // Each DTO is converted and saved with its own call, in list order.
                            InsuranceCompanyService.getInstance().save(dto.toInsuranceCompany());
                        }
                        return "";
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // On failure nothing is saved, and locally stored companies are left untouched by
                // this method.
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }


}
