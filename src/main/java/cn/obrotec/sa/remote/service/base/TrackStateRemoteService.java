/*
 * Fetches tracking configuration (QUERY_ALL) and the customer track status from the server,
 * passing each raw body to the caller in a Response with state 200. Failures are reported with the
 * ErrorDTO message when one parses, and a generic network message otherwise. sync chains queryAll
 * with a SafeAsyncTask that deserializes the body into a list of TrackStatusDTO. It then saves
 * each item, converted with toTrackStatus, through TrackStateService.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.base.TrackStatusDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.base.TrackStateService;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class TrackStateRemoteService {

    public final static String QUERY_ALL = "http://server.example/ass/config/6";       	 // 深度
    public final static String QUERY_STATUS = "http://server.example/ass/customer/trackstatus";

    private static TrackStateRemoteService instance = null;

    /**
     * The instance is lazily created on the first call and reused after that.
     */
    public static TrackStateRemoteService getInstance() {
        if (instance == null) {
            instance = new TrackStateRemoteService();
        }
        return instance;
    }

    /**************************************************************************************
     * 查询深度 *
     **************************************************************************************/
    public void queryAll(final AsyncCallBack<Response<String>> callback) {
        // This is a plain GET with no parameters, and the result is not cached here.
        AscHttp.me().get(QUERY_ALL, new AsyncCallBack<String>() {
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
                        // The body is not parsed here. sync and other callers deserialize data
                        // themselves.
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
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        // The error body is parsed as ErrorDTO and forwarded with code 404.
                        // Anything unparsable yields the generic network message.
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }
    
    /**************************************************************************************
     * 查询客户跟踪状态 *
     **************************************************************************************/
    public void queryStatus(final AsyncCallBack<Response<String>> callback) {
        // Same flow as queryAll but against QUERY_STATUS. This method is not used by sync.
        AscHttp.me().get(QUERY_STATUS, new AsyncCallBack<String>() {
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
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }

    /**
     * Refreshes the locally stored track statuses from the QUERY_ALL response.
     */
    public void sync() {
        queryAll(new AsyncCallBack<Response<String>>() {

            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                // A new task is created for each successful response, so parsing and saving happen
                // in the task rather than in the HTTP callback.
                SafeAsyncTask<String> task = new SafeAsyncTask<String>() {
                    @Override
                    public String call() throws Exception {
                        // json解析
                        // Parsing runs inside the SafeAsyncTask, so malformed JSON fails there
                        // rather than in onSuccess.
                        List<TrackStatusDTO> list = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<List<TrackStatusDTO>>() {
                        }.getType());
                        // A null or empty parse result saves nothing, and the task still returns
                        // normally.
                        if (null != list && list.size() > 0) {
                            for (TrackStatusDTO dto : list) {
                                // Items are converted and saved one at a time in list order. A
                                // failure in toTrackStatus or save ends the loop for the remaining
                                // items.
                                TrackStateService.getInstance().save(dto.toTrackStatus());
                            }
                        }
                        // The returned string carries no data.
                        return "";
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Failures only reach the base callback. Nothing is saved, and existing local
                // statuses are left as they were.
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

}
