/*
 * Fetches three report summaries by HTTP GET (customer statistics, history of additions and
 * customers awaiting follow-up), each through the same adapter pattern. Each public method hands
 * AscHttp an inner AsyncCallBack<String>. That adapter forwards onStart, parses the raw body into
 * the matching DTO with Constants.GSON_SDF and passes the caller a Response with state 200. Parse
 * errors and transport failures both reach the caller's onFailure. A null caller callback is
 * accepted and makes the request fire-and-forget.
 */
package cn.obrotec.sa.remote.service.report;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.report.CustomerReportDTO;
import cn.obrotec.sa.dto.report.HistoryReportDTO;
import cn.obrotec.sa.dto.report.RetouchReportDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

public class ReportRemoteService {

	/**
	 * Created lazily by getInstance; the service keeps no other state.
	 */
	private static ReportRemoteService instance;
	public static final String CUSTOMER = "http://api.example/mobile/stat/customer";// 客户统计
	public static final String HISTORY = "http://api.example/mobile/stat/history";// 历史新增统计
	public static final String RETOUCH = "http://api.example/mobile/stat/retouch";// 待回访客户统计


	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ReportRemoteService getInstance() {
		if (instance == null) {
			instance = new ReportRemoteService();
		}
		return instance;
	}

	/**
	 * Requests CUSTOMER with no parameters; the result arrives only through callback, since the
	 * method returns nothing.
	 */
	public void customer(final AsyncCallBack<Response<CustomerReportDTO>> callback) {
		AscHttp.me().get(CUSTOMER, new AsyncCallBack<String>() {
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
						// A malformed body makes fromJson throw, and so does an exception from the
						// caller's own onSuccess; both land in the catch below and are reported as
						// code 400.
						CustomerReportDTO customerReportDTO = Constants.GSON_SDF.fromJson(res, CustomerReportDTO.class);
						Response<CustomerReportDTO> response = new Response<CustomerReportDTO>();
						response.setData(customerReportDTO);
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
						// The failure text is tried as a JSON ErrorDTO so the server's own message
						// reaches the caller; if it does not parse, the fixed "check network
						// connection" text is used. Both paths report 404 whatever errorNo was.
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
	 * Same flow as customer, but against HISTORY and parsed into HistoryReportDTO.
	 */
	public void history(final AsyncCallBack<Response<HistoryReportDTO>> callback) {
		AscHttp.me().get(HISTORY, new AsyncCallBack<String>() {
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
						HistoryReportDTO historyReportDTO = Constants.GSON_SDF.fromJson(res, HistoryReportDTO.class);
						Response<HistoryReportDTO> response = new Response<HistoryReportDTO>();
						response.setData(historyReportDTO);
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
	 * Same flow again, against RETOUCH and parsed into RetouchReportDTO; a change to the error
	 * handling has to be repeated in all three adapters.
	 */
	public void retouch(final AsyncCallBack<Response<RetouchReportDTO>> callback) {
		AscHttp.me().get(RETOUCH, new AsyncCallBack<String>() {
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
						RetouchReportDTO retouchReportDTO = Constants.GSON_SDF.fromJson(res, RetouchReportDTO.class);
						Response<RetouchReportDTO> response = new Response<RetouchReportDTO>();
						response.setData(retouchReportDTO);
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
