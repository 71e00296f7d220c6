/*
 * Fetches the lose-reason configuration and writes each entry to local storage. queryAll passes
 * the HTTP layer's events on to a caller's callback, with the raw body wrapped in a Response with
 * state 200 and every failure mapped to code 404. sync calls queryAll and, on success, parses the
 * body in a SafeAsyncTask as a JSON array of LoseReasonDTO, then saves each converted entry
 * through LoseReasonService.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.base.LoseReasonDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.base.LoseReasonService;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class LoseReasonRemoteService {

    public final static String QUERY_ALL = "http://admin.service.example/ass/config/5";

    /**
     * Lazily set by getInstance; every later call returns the same object.
     */
    private static LoseReasonRemoteService instance;

    public static LoseReasonRemoteService getInstance() {
        if (instance == null) {
            instance = new LoseReasonRemoteService();
        }
        return instance;
    }


    /**
     * Accepts a null callback, in which case the request runs and nothing is forwarded.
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
                        // The caller's handler runs inside the try, so any exception it throws
                        // comes back to it through onFailure with code 400.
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
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        // Gson turns a null strMsg into a null ErrorDTO, so getMessage throws and
                        // the fixed network message is sent from the catch. errorNo is dropped;
                        // the code is always 404.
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
                        // Reads the body as a top-level JSON array. JSON null gives a null list,
                        // and a non-array body throws inside the task.
                        List<LoseReasonDTO> loseReasonDTOs = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<List<LoseReasonDTO>>() {
                       }.getType());
                        // Null or empty input skips the loop, so nothing is saved.
                        if (loseReasonDTOs != null && loseReasonDTOs.size() > 0) {
                            for (LoseReasonDTO loseReasonDTO: loseReasonDTOs) {
                                // Each DTO is converted to an entity and saved with its own call,
                                // in array order.
                                LoseReasonService.getInstance().save(loseReasonDTO.toLoseReason());
                            }
                        }

                        return "";
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Nothing is saved when the request fails.
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }


}
