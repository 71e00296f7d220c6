/*
 * Requests one page of arrive tasks by GET with start and limit query parameters and delivers the
 * raw response body to the caller, wrapped in a Response with state 200. Failures become code 404
 * with the server's ErrorDTO message, or with a fixed message when that body cannot be parsed.
 */
package cn.obrotec.sa.remote.service.contact;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

public class ArriveTaskRemoteService {

	public static final String ARRIVE_TASKS = "https://admin.salesapp.example/ass/arrivetasks";

	private static ArriveTaskRemoteService instance;

	public static ArriveTaskRemoteService getInstance() {
		if (instance == null) {
			instance = new ArriveTaskRemoteService();
		}
		return instance;
	}

	/**
	 * Both ints are sent as decimal strings, so start 20 and limit 10 become "20" and "10"; no
	 * range check is made, so negative values are sent as they are.
	 */
	public void arriveTasks(int start, int limit, int flag, final AsyncCallBack<Response<String>> callback) {
		Params params = new Params();
		// start and limit are added to the query parameters; flag is not used.
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));

		AscHttp.me().get(ARRIVE_TASKS, params, new AsyncCallBack<String>() {

			@Override
			public void onStart() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
                // The full body is logged before the null-callback check, so it is logged even
                // when no caller receives it.
                XLog.d("ArriveTaskRemoteService.arriveTasks:"+ res);
				if (callback != null) {
					try {
						Response<String> rep = new Response<String>();
						rep.setData(res);
						rep.setState(200);
						callback.onSuccess(rep);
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
