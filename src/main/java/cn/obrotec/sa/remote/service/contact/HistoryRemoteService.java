/*
 * Wraps the server's contact-history endpoints (query by customer, add, edit) and pushes locally
 * unsynced History records to the server. Each public call issues one asynchronous HTTP request
 * through AscHttp and turns the raw string result into a Response for the caller's AsyncCallBack.
 * HTTP failures become either the server's ErrorDTO message or a generic network-error message.
 * add and edit build the same JSON body from a History. uploadUnSync chains them one record at a
 * time, picking add for records without a remote id and edit otherwise, and saves each successful
 * record back through HistoryService.
 */
package cn.obrotec.sa.remote.service.contact;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.contact.HistoryDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class HistoryRemoteService {
    /**
     * The endpoint templates share one base, and VIEW and EDIT carry a colon placeholder.
     * String.replace swaps the placeholder for the id at call time, replacing every occurrence.
     */
    public static final String ADD = "https://admin.server.example/"+"ass/history/add";
    public static final String VIEW = "https://admin.server.example/"+"ass/history/query/:customerId";
    public static final String EDIT = "https://admin.server.example/"+"ass/history/edit/:id";
    /**
     * Created lazily by getInstance; the class keeps no per-request state in fields.
     */
    private static HistoryRemoteService instance;

    public static HistoryRemoteService getInstance() {
        if (instance == null)
            instance = new HistoryRemoteService();
        return instance;
    }


    /**
     * start and limit are sent; flag is accepted but never reaches the request.
     * customerRemoteId replaces the ":customerId" placeholder, so a null id throws before the
     * request is made.
     */
    public void view(int start, int limit,int flag, String customerRemoteId, final AsyncCallBack<Response<Page<HistoryDTO>>> callback) {
        Params params = new Params();
        params.put("start", start + "");
        params.put("limit", limit + "");

        // The query string carries only start and limit, while the customer id travels in the
        // path.
        AscHttp.me().get(VIEW.replace(":customerId",customerRemoteId),params,new AsyncCallBack<String>(){
            @Override
            public void onStart() {
                if(callback!=null)callback.onStart();
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                XLog.d("HistoryRemoteService.view:"+res);
                if(callback==null) return;
                // The body is parsed as a Page of HistoryDTO with the shared Gson instance. Any
                // exception here, including one thrown by the caller's own onSuccess, is reported
                // as failure code 400 with the generic network message.
                try{
                    Response<Page<HistoryDTO>> response = new Response<Page<HistoryDTO>>();
                    Type type = new TypeToken<Page<HistoryDTO>>() {}.getType();
                    Page<HistoryDTO> historyPage = Constants.GSON_SDF.fromJson(res, type);
                    response.setData(historyPage);
                    // State 200 is set locally to mark success; it is not read from the HTTP
                    // response.
                    response.setState(200);
                    callback.onSuccess(response);
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onFailure(null, 400, "请检查网络连接");

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if(callback==null) return;
                // The failure body is expected to be ErrorDTO JSON. Its message is forwarded with
                // code 404 whatever the original errorNo was. If parsing or getMessage throws, the
                // generic network message is sent instead, and the original Throwable is never
                // passed on.
                try{
                    ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg,ErrorDTO.class);
                    callback.onFailure(null, 404, errorDTO.getMessage());
                }catch (Exception e){
                    callback.onFailure(null, 404, "请检查网络连接");
                }
            }
        });

    }

    /**
     * Posts a new history record and reports the server-assigned id as the response data. Nothing
     * is saved locally here; uploadUnSync does that after success.
     */
    public void add(final History history, final AsyncCallBack<Response<String>> callback) {
        // customerId, reason, description, userPhone and customerPhone are always added, as JSON
        // null when unset. The remaining fields are added only when present, or, for the flags,
        // only when true, so a false or null isDeal sends no deal fields at all.
        JsonObject jo = new JsonObject();
        jo.addProperty("customerId", history.getRemoteCustomerId());
        jo.addProperty("reason", history.getReason());
        jo.addProperty("description", history.getDescription());
        // Dates go out as the numeric value of getTime().
        if(history.getContactOn()!=null) jo.addProperty("contactOn",history.getContactOn().getTime());
        jo.addProperty("userPhone",history.getUserPhone());
        jo.addProperty("customerPhone",history.getCustomerPhone());
        if(history.getVoiceRecord()!=null){
            jo.addProperty("duration",history.getVoiceRecord().getDuration());
            jo.addProperty("voiceName",history.getVoiceRecord().getName());
        }
        if(history.getRetouchOn()!=null) jo.addProperty("retouchOn",history.getRetouchOn().getTime());
        if(history.getShopVisitOn()!=null) jo.addProperty("shopVisitOn",history.getShopVisitOn().getTime());
        if(history.getIsDeal()!=null && history.getIsDeal()){
            jo.addProperty("isDeal",history.getIsDeal());
            jo.addProperty("dealCarNo",history.getDealCarNo());
            jo.addProperty("dealType",history.getDealType());
            jo.addProperty("dealPrice",history.getDealPrice());
            // expireOn is read without a null check, so a history marked as a deal must carry an
            // expiry date or this line throws before any request is sent.
            jo.addProperty("expireOn",history.getExpireOn().getTime());
        }
        if(history.getIsLost()!=null && history.getIsLost()){
            jo.addProperty("isLost",history.getIsLost());
            jo.addProperty("loseReason",history.getLoseReason());
            // The lose remark is omitted when null or empty.
            if(history.getLoseReasonRemark()!=null && !"".equals(history.getLoseReasonRemark()))
                jo.addProperty("loseRemark",history.getLoseReasonRemark());
        }
        if(history.getIsWillingDeal()!=null && history.getIsWillingDeal())
            jo.addProperty("isWillingDeal",history.getIsWillingDeal());
        // The local trackState is sent under the key trackStatus.
        if(history.getTrackState()!=null) jo.addProperty("trackStatus",history.getTrackState());
        if(history.getRetouchTaskId()!=null) jo.addProperty("retouchTaskId",history.getRetouchTaskId());
        if(history.getArriveTaskId()!=null) jo.addProperty("arriveTaskId",history.getArriveTaskId());

        AscHttp.me().post(ADD, jo, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if(callback!=null)callback.onStart();
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if(callback!=null){
                    try{
                        // The body must be a JSON object with an id member. A non-object body or a
                        // missing id ends in the catch and is reported as code 400.
                        JsonObject jo = (JsonObject) new JsonParser().parse(res);
                        Response<String> response = new Response<String>();
                        response.setData(jo.get("id").getAsString()); //因为添加后，需要接口返回id用去更新本地history remoteId
                        response.setState(200);
                        callback.onSuccess(response);
                    }catch (Exception e){
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if(callback==null) return;
                try{
                    ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg,ErrorDTO.class);
                    callback.onFailure(null, 404, errorDTO.getMessage());
                }catch (Exception e){
                    callback.onFailure(null, 404, "请检查网络连接");
                }
            }
        });
    }

    /**
     * Sends the same body as add to the edit endpoint addressed by the record's remote id. That id
     * must be non-null, since it replaces the :id placeholder. Success carries no data because the
     * response body is ignored.
     */
    public void edit(final History history,  AsyncCallBack<Response<String>> callback){
        JsonObject jo = new JsonObject();
        jo.addProperty("customerId",history.getRemoteCustomerId());
        jo.addProperty("reason", history.getReason());
        jo.addProperty("description", history.getDescription());
        if(history.getContactOn()!=null) jo.addProperty("contactOn",history.getContactOn().getTime());
        jo.addProperty("userPhone",history.getUserPhone());
        jo.addProperty("customerPhone",history.getCustomerPhone());
        if(history.getVoiceRecord()!=null){
            jo.addProperty("duration",history.getVoiceRecord().getDuration());
            jo.addProperty("voiceName",history.getVoiceRecord().getName());
        }
        if(history.getRetouchOn()!=null) jo.addProperty("retouchOn",history.getRetouchOn().getTime());
        if(history.getShopVisitOn()!=null) jo.addProperty("shopVisitOn",history.getShopVisitOn().getTime());
        if(history.getIsDeal()!=null && history.getIsDeal()){
            jo.addProperty("isDeal",history.getIsDeal());
            jo.addProperty("dealCarNo",history.getDealCarNo());
            jo.addProperty("dealType",history.getDealType());
            jo.addProperty("dealPrice",history.getDealPrice());
            jo.addProperty("expireOn",history.getExpireOn().getTime());
        }
        if(history.getIsLost()!=null && history.getIsLost()){
            jo.addProperty("isLost",history.getIsLost());
            jo.addProperty("loseReason",history.getLoseReason());
            if(history.getLoseReasonRemark()!=null && !"".equals(history.getLoseReasonRemark()))
                jo.addProperty("loseRemark",history.getLoseReasonRemark());
        }
        if(history.getIsWillingDeal()!=null && history.getIsWillingDeal())
            jo.addProperty("isWillingDeal",history.getIsWillingDeal());
        if(history.getTrackState()!=null) jo.addProperty("trackStatus",history.getTrackState());
        if(history.getRetouchTaskId()!=null) jo.addProperty("retouchTaskId",history.getRetouchTaskId());
        if(history.getArriveTaskId()!=null) jo.addProperty("arriveTaskId",history.getArriveTaskId());

        AscHttp.me().post(EDIT.replace(":id", history.getRemoteId()),jo,new AsyncCallBack<String>(){
            @Override
            public void onStart() {
                if(callback!=null)callback.onStart();
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if(callback!=null){
                    try{
                        Response<String> response = new Response<String>();
                        response.setState(200);
                        callback.onSuccess(response);
                    }catch (Exception e){
                        callback.onFailure(null, 400, "请检查网络连接");

                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if(callback==null) return;
                try{
                    ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg,ErrorDTO.class);
                    callback.onFailure(null, 404, errorDTO.getMessage());
                }catch (Exception e){
                    callback.onFailure(null, 404, "请检查网络连接");
                }
            }
        });

    }

    /**
     * Uploads every record HistoryService lists as unsynced and reports {successCount, failCount}
     * as the response data. With nothing to upload it answers at once with {0, 0}. callBack must
     * be non-null because both paths call it directly.
     */
    public void uploadUnSync(final AsyncCallBack<Response<Integer[]>> callBack) {
        final List<History> unSyncList = HistoryService.getInstance().listUnSync();
        if (unSyncList == null || unSyncList.size() == 0) {
            Response<Integer[]> response = new Response<Integer[]>();
            response.setState(200);
            response.setMessage("无需要同步的数据");
            response.setData(new Integer[]{0, 0});
            callBack.onSuccess(response);
            return;
        }
        uploadUnSync(unSyncList, callBack, 0, 0);
    }


    /**
     * Each request's callback removes the head of the list and recurses with updated counts. As a
     * result, requests never overlap and the list shrinks by one per step whatever the outcome.
     * Example: three records where the second fails go {1,0}, then {1,1}, then {2,1}, and the
     * empty list ends the run with data {2, 1}. The list is modified in place.
     */
    private void uploadUnSync(final List<History> historyList, final AsyncCallBack<Response<Integer[]>> callBack, final int successQuantity, final int failQuantity) {
        if (historyList == null || historyList.size() == 0) { //同步结束
            Response<Integer[]> response = new Response<Integer[]>();
            response.setState(200);
            response.setMessage("同步结束");
            response.setData(new Integer[]{successQuantity, failQuantity});
            callBack.onSuccess(response);
            return;
        }

        final History history = historyList.get(0);
        // A record never uploaded has no remote id and is added; one that has a remote id is
        // edited.
        if(history.getRemoteId() == null){ //新建
            add(history, new AsyncCallBack<Response<String>>() {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    // The server id is stored before saving, so the next sync of this record takes
                    // the edit branch rather than adding it again.
                    history.setIsSync(true);
                    history.setRemoteId(response.getData());
                    HistoryService.getInstance().save(history);
                    historyList.remove(0);
                    uploadUnSync(historyList, callBack, successQuantity + 1, failQuantity);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // A failed record is dropped from this run without touching its sync flag, and
                    // the loop continues with the rest; the edit branch does the same.
                    historyList.remove(0);
                    uploadUnSync(historyList, callBack, successQuantity, failQuantity + 1);
                }
            });
        }else {//编辑
            edit(history, new AsyncCallBack<Response<String>>() {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    history.setIsSync(true);
                    HistoryService.getInstance().save(history);
                    historyList.remove(0);
                    uploadUnSync(historyList, callBack, successQuantity + 1, failQuantity);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    historyList.remove(0);
                    uploadUnSync(historyList, callBack, successQuantity, failQuantity + 1);
                }
            });
        }
    }
}
