/*
 * Wraps the login, current-user and password-change HTTP calls. Each method builds a request,
 * hands it to AscHttp with an inner AsyncCallBack<String>, and turns the raw string outcome into a
 * Response or an error message for the caller's callback. Success bodies are parsed with
 * Constants.GSON_SDF into DTOs and wrapped with state 200. Failure bodies are parsed as ErrorDTO,
 * and each failure reaches the caller with a null throwable and code 400 or 404. authUser also
 * stores the fetched user in App and through UserService.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.User;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.TokenDTO;
import cn.obrotec.sa.dto.base.UserDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.base.UserService;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.JsonObject;

/**
 * 登录相关的服务调用
 * 
 */
public class UserRemoteService {
	public static final String AUTH_USER = "https://admin.salesapp.example/ass/authuser";
	public static final String CHANGE_PASSWORD = "https://admin.salesapp.example/ass/authuser/updatepwd";
	public static final String LOGIN = "https://admin.salesapp.example/ass/login";

	private static UserRemoteService instance;

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards; the
	 * class holds no other state.
	 */
	public static UserRemoteService getInstance() {
		if (instance == null) {
			instance = new UserRemoteService();
		}
		return instance;
	}

	/**
	 * 登录的方法，用于向服务器请求token等信息
	 * 
	 * @param email
	 * @param password
	 * @param imei
	 * @param imsi
	 * @param phonetype
	 * @param system
	 * @param version
	 * @param deviceToken
	 * @param callback
	 */
	public void login(String email, String password, String imei, String imsi, String phonetype, String system, String version,
			String deviceToken, final AsyncCallBack<Response<TokenDTO>> callback) {
		// email and password are always added, even when null, in which case Gson writes a JSON
		// null; the other fields are left out of the body entirely when null.
		JsonObject jo = new JsonObject();
		jo.addProperty("email", email);
		jo.addProperty("password", password);
		if (imei != null) {
			jo.addProperty("imei", imei);
		}
		if (imsi != null) {
			jo.addProperty("imsi", imsi);
		}
		if (phonetype != null) {
			jo.addProperty("phonetype", phonetype);
		}
		if (system != null) {
			jo.addProperty("system", system);
		}
		if (version != null) {
			jo.addProperty("version", version);
		}
		if (deviceToken != null) {
			jo.addProperty("deviceToken", deviceToken);
		}

		AscHttp.me().post(LOGIN, jo, new AsyncCallBack<String>() {

			@Override
			public void onStart() {
				// Each forward to the caller is guarded because callback may be null; with a null
				// callback the request is still sent but its result is dropped.
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				if (callback != null) {
					try {
						// A parse error lands in the catch and is reported as failure 400, so the
						// caller gets onFailure instead of onSuccess.
						TokenDTO tokenDTO = Constants.GSON_SDF.fromJson(res, TokenDTO.class);
						Response<TokenDTO> rp = new Response<TokenDTO>();
						rp.setData(tokenDTO);
						rp.setState(200);
						callback.onSuccess(rp);
					} catch (Exception e) {
						callback.onFailure(null, 400, "网络获取用户数据出错，请重新登录");
					}

				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (callback != null) {
					try {
						// The error body is expected to be JSON with a message. If strMsg is null,
						// empty or not such JSON, fromJson returns null or throws, and either way
						// the catch sends the fixed fallback text. The incoming errorNo and
						// throwable are not passed on, so the caller always sees 404.
						ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
						callback.onFailure(null, 404, errorDTO.getMessage());
					} catch (Exception e) {
						callback.onFailure(null, 404, "登录失败，请检查网络设置");
					}
				}
			}
		});
	}

	public void authUser(final AsyncCallBack<Response<UserDTO>> callback) {
		AscHttp.me().get(AUTH_USER, new AsyncCallBack<String>() {
			@Override
			public void onStart() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				XLog.d(AUTH_USER + "->" + res);
				if (callback != null) {
					try {
						UserDTO dto = Constants.GSON_SDF.fromJson(res, UserDTO.class);
						Response<UserDTO> rp = new Response<UserDTO>();
						rp.setData(dto);
						rp.setState(200);
						callback.onSuccess(rp);

						// save to local
						User user = dto.toUser();
						App.setUser(user);
						UserService.getInstance().save(user);
					} catch (Exception e) {
						callback.onFailure(null, 400, "网络获取用户数据出错，请重新登录");
					}

				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (callback != null) {
					try {
						ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
						callback.onFailure(null, 404, errorDTO.getMessage());
					} catch (Exception e) {
						callback.onFailure(null, 404, "网络获取用户数据出错，请重新登录");
					}
				}
			}
		});
	}

	/**
	 * 修改用户密码
	 * 
	 * @param password
	 * @param callback
	 */
	public void changePassword(String password, final AsyncCallBack<Response<String>> callback) {
		JsonObject json = new JsonObject();
		json.addProperty("password", password);
		AscHttp.me().post(CHANGE_PASSWORD, json, new AsyncCallBack<String>() {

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
					// The response body is ignored, so success carries only state 200 and no data.
					Response<String> rp = new Response<String>();
					rp.setState(200);
					callback.onSuccess(rp);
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
