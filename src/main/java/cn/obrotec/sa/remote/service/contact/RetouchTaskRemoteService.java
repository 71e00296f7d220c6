/*
 * Fetches a page of retouch tasks and cancels a task on the server. retouchTasks returns the raw
 * body as a string and, on every call, also triggers an update of the device push token.
 * cancelTask posts a cancel reason and reports bare success. Failures in both are mapped to code
 * 404 with the server's ErrorDTO message or a generic network message.
 */
package cn.obrotec.sa.remote.service.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.support.UmengMessageRemoteService;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.JsonObject;

public class RetouchTaskRemoteService {

  public static final String RETOUCH_TASKS = "https://admin.server.example/"+"ass/retouchtasks";
  public static final String CANCEL_TASK = "https://admin.server.example/"+"ass/retouchtask/cancel/:id";


  private static RetouchTaskRemoteService instance;

  public static RetouchTaskRemoteService getInstance() {
    if (instance == null)
      instance = new RetouchTaskRemoteService();
    return instance;
  }


  /**
   * start and limit go in the query; flag is not used, and the path holds no id.
   */
  public void retouchTasks(int start, int limit,int flag, final AsyncCallBack<Response<String>> callback) {
    Params params = new Params();
    params.put("start", start + "");
    params.put("limit", limit + "");
    // The token update below starts right after this request is issued, without waiting for it to
    // complete. Its empty callback means its outcome is ignored.
    AscHttp.me().get(RETOUCH_TASKS, params, new AsyncCallBack<String>() {
      @Override
      public void onStart() {
        if (callback != null) callback.onStart();
      }

      @Override
      public void onSuccess(String res) {
        super.onSuccess(res);
        XLog.d("RetouchTaskRemoteService.retouchTasks:"+res);
        if (callback != null) {
          try {
            Response<String> response = new Response<String>();
            // The body is passed on unparsed.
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
        if (callback == null) return;
        try {
          ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
          callback.onFailure(null, 404, errorDTO.getMessage());
        } catch (Exception e) {
          callback.onFailure(null, 404, "请检查网络连接");
        }
      }
    });
    // 更新umeng device token
    UmengMessageRemoteService.getInstance().updateUmengDeviceToken(App.getApp(), new AsyncCallBack<Response<String>>() {});

  }

  /**
   取消任务
   */
  public void cancelTask(String id, String cancelReason, final AsyncCallBack<Response<String>> callback) {
    // id replaces the :id placeholder and must be non-null. The reason is sent as cancelReason, as
    // JSON null when absent.
    JsonObject jo = new JsonObject();
    jo.addProperty("cancelReason",cancelReason);
    AscHttp.me().post(CANCEL_TASK.replace(":id",id),jo,new AsyncCallBack<String>(){
      @Override
      public void onStart() {
        if(callback!=null)callback.onStart();
      }

      @Override
      public void onSuccess(String res) {
        super.onSuccess(res);
        if(callback!=null){
          // Unlike the other success handlers there is no try here, and the response body is
          // ignored, so the caller gets state 200 with no data.
          Response<String> response = new Response<String>();
          response.setState(200);
          callback.onSuccess(response);
        }
      }

      @Override
      public void onFailure(Throwable t, int errorNo, String strMsg) {
        super.onFailure(t, errorNo, strMsg);
        if(callback==null) return;
        try{
          // Same failure mapping as retouchTasks: ErrorDTO message with code 404, or the generic
          // message.
          ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg,ErrorDTO.class);
          callback.onFailure(null, 404, errorDTO.getMessage());
        }catch (Exception e){
          callback.onFailure(null, 404, "请检查网络连接");
        }
      }
    });

  }
}
