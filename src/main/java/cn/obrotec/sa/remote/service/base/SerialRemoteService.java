/*
 * Requests the car series list from the app server, using start, limit and brandName query
 * parameters. The raw response body is handed to the caller wrapped in a Response with state 200,
 * without parsing. Error bodies are read as ErrorDTO for their message, falling back to a generic
 * network message. sync asks for up to 2000 series with an empty brand name and, on success,
 * starts a SafeAsyncTask whose call returns an empty string.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

public class SerialRemoteService {

    public final static String LIST = "http://server.example/mobile/serials";		  //根据品牌名字获取车系数据

    private static SerialRemoteService instance = null;

    /**
     * The instance is lazily created on the first call and reused after that.
     */
    public static SerialRemoteService getInstance() {
        if (instance == null) {
            instance = new SerialRemoteService();
        }
        return instance;
    }
    
    
    /**************************************************************************************
     * 车系列表 *
     **************************************************************************************/
    public void list(String brandName, int start, int limit, final AsyncCallBack<Response<String>> callback) {
        // Every parameter is sent as a string, so the ints are converted by string concatenation.
        Params params = new Params();
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("brandName", brandName);

        AscHttp.me().get(LIST, params, new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (null != callback) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                if (null != callback) {
                    try {
                        // The body is stored as-is in data. Parsing it is left to the caller.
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
                if (null != callback) {
                    try {
                        // The failure body is read as ErrorDTO and its message is passed on under
                        // code 404. A parse failure falls back to the generic network message.
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }

    /**************************************************************************************
     * 车系同步 *
     **************************************************************************************/
    public void sync() {
        // An empty brand name with offset 0 and limit 2000 asks for the first 2000 series.
        list("", 0, 2000, new AsyncCallBack<Response<String>>() {

            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                // The task is created and executed for each successful response. Its call only
                // returns an empty string.
                SafeAsyncTask<String> task = new SafeAsyncTask<String>() {

                    @Override
                    public String call() throws Exception {
                        return "";
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Failures only go to the base callback. sync has no caller to notify.
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

}
