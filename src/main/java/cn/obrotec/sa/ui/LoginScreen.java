package cn.obrotec.sa.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.TokenDTO;
import cn.obrotec.sa.dto.base.UserDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.UserRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import roboguice.inject.InjectView;

/**
 * Sign-in: the token from login is stored before the user is fetched, then a fresh MainScreen
 * replaces the one that sent us here.
 */
public class LoginScreen extends Screen {

	@InjectView(R.id.edit_text_login_screen_user_name)
	private EditText editTextUserName;

	@InjectView(R.id.edit_text_login_screen_password)
	private EditText editTextPassword;

	@InjectView(R.id.button_login_screen_submit)
	private Button buttonSubmit;

	@InjectView(R.id.text_view_login_screen_version)
	private TextView textViewVersion;

	private String version;

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.login_screen);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			textViewVersion.setText("版本 " + version);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.button_login_screen_submit:
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		String userName = editTextUserName.getText().toString().trim();
		String password = editTextPassword.getText().toString();
		if (userName.equals("")) {
			UIUtil.toastLong("请输入用户名");
			return;
		}
		if (password.equals("")) {
			UIUtil.toastLong("请输入密码");
			return;
		}
		UIUtil.hideKeypad(this);
		UIUtil.showLoadingDialog(this);
		buttonSubmit.setEnabled(false);
		// Device fields the phone refuses to give are left out of the request.
		String imei = null;
		String imsi = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {
		}
		UserRemoteService.getInstance().login(userName, password, imei, imsi, Build.BRAND + Build.MODEL,
				Build.VERSION.RELEASE, version, PreferencesUtil.getString(Constants.Common.SP_UMENG_MESSAGE_DEVICE_TOKEN),
				new AsyncCallBack<Response<TokenDTO>>() {
					@Override
					public void onSuccess(Response<TokenDTO> response) {
						super.onSuccess(response);
						// The token must be stored first: authUser is sent with it.
						App.setToken(response.getData().getToken());
						authUser();
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						loginFailed(strMsg);
					}
				});
	}

	private void authUser() {
		UserRemoteService.getInstance().authUser(new AsyncCallBack<Response<UserDTO>>() {
			@Override
			public void onSuccess(Response<UserDTO> response) {
				super.onSuccess(response);
				// UserRemoteService stores the user right after this returns, before the
				// started screen runs.
				UIUtil.dismissLoadingDialog();
				// The MainScreen below this screen skipped its signed-in setup, so the task is
				// cleared and a new one is started.
				Intent intent = new Intent(LoginScreen.this, MainScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				App.setToken("");
				loginFailed(strMsg);
			}
		});
	}

	private void loginFailed(String msg) {
		UIUtil.dismissLoadingDialog();
		buttonSubmit.setEnabled(true);
		UIUtil.toastLong(msg);
	}

	/**
	 * Leaving would show the empty MainScreen underneath, so back closes the app.
	 */
	@Override
	public void onBackPressed() {
		sendBroadcast(new Intent(Constants.Service.ACTION_FINISH_MAIN));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginScreen");
		MobclickAgent.onPause(this);
	}
}
