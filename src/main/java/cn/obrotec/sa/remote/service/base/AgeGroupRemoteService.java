/*
 * Fetches one configuration document from a fixed endpoint and hands the raw body, unparsed, to a
 * caller's callback inside a Response. queryAll adapts the HTTP layer's String callback to a
 * Response<String> callback, forwarding start, success and failure. sync calls queryAll and, on
 * success, starts a SafeAsyncTask whose call returns an empty string.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

public class AgeGroupRemoteService {

    public final static String QUERY_ALL = "http://admin.service.example/mobile/config/1";

    /**
     * Created by getInstance on its first call and returned unchanged on every later call.
     */
    private static AgeGroupRemoteService instance;

    public static AgeGroupRemoteService getInstance() {
        if (instance == null) {
            instance = new AgeGroupRemoteService();
        }
        return instance;
    }


    /**
     * callback may be null; each forward checks it first, so passing null only issues the request.
     */
    public void queryAll(final AsyncCallBack<Response<String>> callback) {
        AscHttp.me().get(QUERY_ALL, new AsyncCallBack<String>() {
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
                        Response<String> response = new Response<String>();
                        response.setData(res);
                        // State is always set to 200 here, whatever status the HTTP layer saw, and
                        // the body is stored as received.
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        // The try also covers the caller's own onSuccess, so an exception thrown
                        // there comes back to the same caller as a failure with code 400.
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                try {
                    if (callback != null) {
                        // strMsg is read as a JSON error body. A null strMsg makes Gson return
                        // null, getMessage then throws, and the catch sends the fixed network
                        // message instead. Every failure reaches the caller as code 404 with a
                        // null Throwable, whatever errorNo was.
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
        queryAll(new AsyncCallBack<Response<String>>() {
            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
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
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }


}
