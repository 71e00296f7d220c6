/*
 * Fetches one page of comments with a GET that sends start and limit as query parameters. On
 * success it parses the JSON body into a CommentPage and hands it to the optional caller callback
 * inside a Response with state 200. Errors are mapped the same way as the other remote services:
 * code 404 with the server's message, or a fixed network-check hint if that message cannot be
 * parsed.
 */
package cn.obrotec.sa.remote.service.lead;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.lead.CommentPage;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

public class CommentRemoteService {
    private static CommentRemoteService instance;
    public static final String LIST = "https://admin.sales-service.example/mobilev1/comments";//评论列表
    /**
     * Lazily builds the single shared instance and reuses it on later calls.
     */
    public static CommentRemoteService getInstance() {
        if (instance == null) {
            instance = new CommentRemoteService();
        }
        return instance;
    }

    /**
     * 评论列表
     */
    public void list(int start, int limit,final AsyncCallBack<Response<CommentPage>> callback){
        Params params = new Params();
        // The ints are sent as decimal strings, so start 20 and limit 10 become "20" and "10".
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
                        // Malformed JSON, or an exception thrown by the caller's onSuccess, ends
                        // in the catch, which reports code 400 instead.
                        CommentPage commentPage = Constants.GSON_SDF.fromJson(res, CommentPage.class);
                        Response<CommentPage> response = new Response<>();
                        response.setData(commentPage);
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
                        // The original errorNo is replaced by 404. A null strMsg makes Gson return
                        // null, and the resulting exception falls through to the fixed hint.
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {

                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });

    }
}
