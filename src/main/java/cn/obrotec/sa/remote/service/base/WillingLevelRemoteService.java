/*
 * Fetches one configuration resource from the server and passes its body through unchanged as a
 * String in a Response with state 200. Errors follow the same ErrorDTO parsing, with code 404 and
 * a fixed fallback message, as the other remote services. sync chains onto queryAll and, on
 * success, starts a background SafeAsyncTask.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

public class WillingLevelRemoteService {

	public static final String QUERY_ALL = "https://admin.salesapp.example/mobile/config/3";

	private static WillingLevelRemoteService instance;

	public static WillingLevelRemoteService getInstance() {
		if (instance == null) {
			instance = new WillingLevelRemoteService();
		}
		return instance;
	}

	/**
	 * 从服务器获取配置数据，原样返回响应内容
	 * 
	 * @param callback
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
						Response<String> rep = new Response<String>();
						// No parsing happens here, so the caller gets the raw body and must
						// interpret it itself.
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

	public void sync() {
		queryAll(new AsyncCallBack<Response<String>>() {
			@Override
			public void onSuccess(Response<String> response) {
				super.onSuccess(response);
				// The task ignores the response it was started from, since its call returns
				// without reading the data; a queryAll failure only reaches the base callback.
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
