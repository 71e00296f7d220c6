/*
 * Fetches a single configuration document from a fixed endpoint and gives the caller the raw body
 * wrapped in a Response with state 200. queryAll forwards start, success and failure from the HTTP
 * layer to the caller's callback, skipping each when the callback is null. sync calls queryAll
 * and, on success, runs a SafeAsyncTask that returns an empty string.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

public class CreateReasonRemoteService {

    public final static String QUERY_ALL = "http://admin.service.example/mobile/config/2";

    /**
     * Built lazily by getInstance and reused on all later calls.
     */
    private static CreateReasonRemoteService instance;

    public static CreateReasonRemoteService getInstance() {
        if (instance == null) {
            instance = new CreateReasonRemoteService();
        }
        return instance;
    }


    /**
     * A null callback is allowed; the request still runs, and no forward takes place.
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
                        response.setState(200);
                        // This call is inside the try, so an exception from the caller's handler
                        // turns into onFailure with code 400 on the same callback.
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                try {
                    if (callback != null) {
                        // A null strMsg gives a null ErrorDTO from Gson, so getMessage throws and
                        // the catch supplies the fixed network message. The caller always sees
                        // code 404 and a null Throwable.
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
        // Reuses queryAll's mapping, so sync's onSuccess receives the raw body with state 200.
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
