/*
 * Requests a range of brand records, bounded by start and limit, and passes the raw body to the
 * caller inside a Response. list builds the query parameters, then adapts the HTTP layer's String
 * callback: start and success are forwarded when the callback is non-null, success is wrapped with
 * state 200, and failures are mapped to code 404. sync requests offset 0 with limit 2000 and, on
 * success, starts a SafeAsyncTask that returns an empty string.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

public class BrandRemoteService {

    public final static String LIST = "http://admin.service.example/mobile/brands";

    /**
     * Set on the first getInstance call; later calls return this same object.
     */
    private static BrandRemoteService instance;

    public static BrandRemoteService getInstance() {
        if (instance == null) {
            instance = new BrandRemoteService();
        }
        return instance;
    }


    /**
     * start and limit are sent to the server.
     */
    public void list(int start, int limit, final AsyncCallBack<Response<String>> callback) {
        Params params = new Params();
        // Both values are sent as decimal text, e.g. start 0 and limit 2000 become "0" and "2000".
        params.put("start", start + "");
        params.put("limit", limit + "");

        AscHttp.me().get(LIST, params, new AsyncCallBack<String>() {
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
                        // The body is stored unparsed; the 200 state does not depend on the HTTP
                        // status.
                        response.setState(200);
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        // Reached as well when the caller's own onSuccess throws, since that call
                        // sits inside the try.
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                try {
                    if (callback != null) {
                        // A null or unparsable error body ends in the catch below, so the caller
                        // gets the fixed network message instead of a server message. errorNo is
                        // never passed on; the code is always 404.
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
        // Only one request is made, from offset 0 with limit 2000.
        list(0, 2000, new AsyncCallBack<Response<String>>() {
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
