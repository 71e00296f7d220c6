/*
 * Sends this device's details to the notice token endpoint as a single JSON record. The record
 * holds the user's phone, device identifiers, brand and model, OS and app version, the token
 * stored in preferences and the current time. The body is built on the calling thread from the
 * Context, App.getCurrentUser() and PreferencesUtil, and then AscHttp posts it. The adapter turns
 * the reply into a Response with no data and state 200, or into onFailure.
 */
package cn.obrotec.sa.remote.service.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.JsonObject;

import java.util.Date;

public class UmengMessageRemoteService {

	private static UmengMessageRemoteService instance;
	public static final String UPLOAD_DEVICE_INFO = "https://api.example/mobile/notice/token";


	public static UmengMessageRemoteService getInstance() {
		if (instance == null) {
			instance = new UmengMessageRemoteService();
		}
		return instance;
	}

	/**
	 * App.getCurrentUser() must return a user, because getPhone is called on it directly.
	 */
	public void updateUmengDeviceToken(Context context,final AsyncCallBack<Response<String>> callback) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			// Flag 0 asks only for basic package info; if the lookup throws, the empty catch
			// leaves packInfo null.
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		JsonObject jo = new JsonObject();
		jo.addProperty("number", App.getCurrentUser().getPhone());        //用户电话号码
		// getDeviceId and getSubscriberId are platform calls that need the phone-state permission
		// at run time.
		jo.addProperty("imei", mTelephonyMgr.getDeviceId());         //手机IMEI号
		jo.addProperty("imsi", mTelephonyMgr.getSubscriberId());     //手机IMSI号
		jo.addProperty("phoneType", Build.BRAND+Build.MODEL);        //手机品牌型号
		jo.addProperty("OSVersion", Build.VERSION.RELEASE);          //手机操作系统
		jo.addProperty("appVersion", packInfo.versionName);          //app版本号
		jo.addProperty("umengToken", PreferencesUtil.getString(Constants.Common.SP_UMENG_MESSAGE_DEVICE_TOKEN));  //友盟唯一标示
		// Sent as milliseconds since the epoch, a JSON number rather than a formatted date.
		jo.addProperty("latestLoginTime", new Date().getTime());     //上次登录时间
		AscHttp.me().post(UPLOAD_DEVICE_INFO, jo, new AsyncCallBack<String>() {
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
						// No data is set, so success only signals that the post completed, and the
						// reply text is never read.
						Response<String> response = new Response<String>();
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
						// Same fallback as the other services: a server ErrorDTO message when the
						// failure text parses, otherwise the fixed network text, always with code
						// 404.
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
