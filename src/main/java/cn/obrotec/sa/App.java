/*
 * Holds app-wide state in static fields that every screen reaches through static methods. onCreate
 * stores the single instance, and getApp, setToken, getToken, getDaoMaster and logout all depend
 * on it, so they only work once the application has been created. The signed-in user is kept as
 * JSON in preferences and cached in memory. The auth token lives in its own preferences file. The
 * database is opened lazily, once per process.
 */
package cn.obrotec.sa;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.obrotec.sa.dao.DaoMaster;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.User;
import cn.obrotec.sa.dao.helper.UpgradeHelper;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.UIUtil;

import com.google.gson.Gson;

import roboguice.RoboGuice;

public class App extends Application {
	/**
	 * Created on first use by getDaoMaster or getDaoSession and kept for the life of the process.
	 */
	private static DaoMaster daoMaster;
	private static DaoSession daoSession;
	private static App sInstance;
	/**
	 * In-memory copy of the signed-in user; null means either not yet loaded or logged out.
	 */
	private static User user;

	public int screenWidth;
	public int screenHight;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		RoboGuice.setUseAnnotationDatabases(false);
	}

	public void initSettings() {
	}

	public static User getCurrentUser() {
		// Only the first call after start or logout reads preferences. A JSON parse error is
		// swallowed, so user stays null and the next call tries again.
		if (user == null) {
			String userJson = PreferencesUtil
					.getString(Constants.Common.SP_AUTHUSER_INFO_KEY);
			try {
				Gson gson = new Gson();
				user = gson.fromJson(userJson, User.class);
			} catch (Exception e) {
			}
		}
		return user;
	}

	/**
	 * The JSON is saved before the cache is updated, so a later process start reloads the same
	 * user.
	 */
	public static void setUser(User userInfo) {
		Gson gson = new Gson();
		String userjson = gson.toJson(userInfo);
		PreferencesUtil.putString(Constants.Common.SP_AUTHUSER_INFO_KEY,
				userjson);
		user = userInfo;
	}

	/**
	 * 注销操作
	 * 
	 * @param notice
	 *            是否需要用户通知
	 */
	public static void logout(boolean notice) {
		// Clears every entry in the token file, not just the token key. Any failure is ignored, so
		// the cache reset, the toast and the broadcast below still happen.
		try {
			SharedPreferences spAuthuserToken = getApp().getSharedPreferences(Constants.Common.SP_AUTHUSER_TOKEN,
					Context.MODE_PRIVATE);
			spAuthuserToken.edit().clear().commit();
			PreferencesUtil.removeString(Constants.Common.SP_AUTHUSER_INFO_KEY);
		} catch (Exception e) {
		}
		user = null;
		if (notice) {
			UIUtil.toastLong("认证已失效，请重新登陆");
		}
		// 要求 所有界面finish
		Intent intentFinish = new Intent();
		// Screens registered for this action receive it and finish, which brings the user back to
		// a state where they must log in again.
		intentFinish.setAction(Constants.Service.ACTION_FINISH_MAIN);
		App.getApp().sendBroadcast(intentFinish);
	}

	public static void setToken(String token) {
		SharedPreferences spAuthuserToken = getApp().getSharedPreferences(
				Constants.Common.SP_AUTHUSER_TOKEN, Context.MODE_PRIVATE);
		spAuthuserToken.edit()
				.putString(Constants.Common.SP_AUTHUSER_TOKEN_KEY, token)
				.commit();
	}

	public static String getToken() {
		SharedPreferences spAuthuserToken = getApp().getSharedPreferences(
				Constants.Common.SP_AUTHUSER_TOKEN, Context.MODE_PRIVATE);
		// Returns an empty string when no token has been stored, so callers test for "" rather
		// than null.
		return spAuthuserToken != null ? spAuthuserToken.getString(
				Constants.Common.SP_AUTHUSER_TOKEN_KEY, "") : "";
	}

	public static DaoMaster getDaoMaster() {
		if (daoMaster == null) {
			// The null argument is the cursor factory. getWritableDatabase creates or upgrades the
			// database named DB_NAME before the master is built on it.
			DaoMaster.OpenHelper helper = new UpgradeHelper(getApp(),
					Constants.Database.DB_NAME, null);
			daoMaster = new DaoMaster(helper.getWritableDatabase());
		}
		return daoMaster;
	}

	public static DaoSession getDaoSession() {
		if (daoSession == null) {
			if (daoMaster == null) {
				daoMaster = getDaoMaster();
			}
			// Every caller shares this one session, built on the same master and connection.
			daoSession = daoMaster.newSession();
		}
		return daoSession;
	}

	public static App getApp() {
		return sInstance;
	}
}
