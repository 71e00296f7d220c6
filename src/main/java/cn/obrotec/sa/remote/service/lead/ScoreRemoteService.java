/*
 * Fetches the current user's score and hands it to the caller as a typed Response. The user id
 * goes into the URL, the GET runs through AscHttp.me(), and a successful body is parsed into a
 * ScoreDTO with state 200. Failures become code 404, carrying the server's ErrorDTO message or a
 * generic text. The singleton is created on first use and held in a static field.
 */
package cn.obrotec.sa.remote.service.lead;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.lead.ScoreDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

public class ScoreRemoteService {

    public static final String QUERY_BY_ID = "https://admin.salesbackend.example/mobile/score/querybyid/:id";

    private static ScoreRemoteService instance;

    public static ScoreRemoteService getInstance() {
        if (instance == null) {
            instance = new ScoreRemoteService();
        }
        return instance;
    }


    /**
     * Fetches the score of the current user, so App.getCurrentUser() must be non-null and have an id.
     * The id is substituted into the URL as given.
     */
    public void queryById(final AsyncCallBack<Response<ScoreDTO>> callback) {
        String url = QUERY_BY_ID.replace(":id", App.getCurrentUser().getId());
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
                        // A body Gson cannot parse, or an exception from the caller's onSuccess,
                        // falls into the catch and is reported as onFailure with code 400.
                        ScoreDTO scoreDTO = Constants.GSON_SDF.fromJson(res,ScoreDTO.class);
                        Response<ScoreDTO> response = new Response<ScoreDTO>();
                        response.setData(scoreDTO);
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
                        // A null strMsg makes fromJson return null, so getMessage throws; non-JSON
                        // text makes fromJson throw. Both send the generic text. The transport's
                        // errorNo is not passed on.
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
