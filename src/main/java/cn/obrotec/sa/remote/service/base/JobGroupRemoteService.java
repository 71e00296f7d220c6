/*
 * Fetches the job-group configuration and stores each entry locally. queryAll forwards the HTTP
 * layer's start, success and failure to a caller's callback, wrapping the raw body in a Response
 * with state 200 and reporting every failure as code 404. sync uses queryAll and, on success,
 * parses the body in a SafeAsyncTask as a JSON array of JobGroupDTO, then saves each converted
 * entry through JobGroupService.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.base.JobGroupDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.base.JobGroupService;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JobGroupRemoteService {

    public final static String QUERY_ALL = "http://admin.service.example/mobile/config/9";

    /**
     * Created by getInstance on its first call and shared by all later calls.
     */
    private static JobGroupRemoteService instance;

    public static JobGroupRemoteService getInstance() {
        if (instance == null) {
            instance = new JobGroupRemoteService();
        }
        return instance;
    }

    /**
     * callback may be null; each forward is skipped then, but the request is still sent.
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
                        // Because this call is in the try, an exception in the caller's handler is
                        // returned to that caller as a failure with code 400.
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
                        // A null strMsg gives a null ErrorDTO from Gson, so getMessage throws and
                        // the catch sends the fixed network message. The caller always gets code
                        // 404 and a null Throwable.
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
                        // The body must be a top-level JSON array. A body of JSON null yields
                        // null, and a JSON object throws inside the task.
                        List<JobGroupDTO> jobGroupDTOs = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<List<JobGroupDTO>>() {
                       }.getType());
                        // A null or empty list saves nothing, and the task still returns an empty
                        // string.
                        if (jobGroupDTOs != null && jobGroupDTOs.size() > 0) {
                            for (JobGroupDTO jobGroupDTO : jobGroupDTOs) {
                                // Converts and saves one entry per call, in the order the array
                                // gives them.
                                JobGroupService.getInstance().save(jobGroupDTO.toJobGroup());
                            }
                        }
                        return "";
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A failed request stops here, so no entries are saved.
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }


}
