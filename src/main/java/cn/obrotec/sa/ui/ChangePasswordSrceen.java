/*
 * Lets the signed-in user set a new password. The submit button checks the two fields locally and
 * sends the password through UserRemoteService. On success it shows an alert whose button logs the
 * user out; on a server error it shows the server's message as a centred toast.
 */
package cn.obrotec.sa.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cn.obrotec.sa.App;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.UserRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;

import roboguice.inject.InjectView;

public class ChangePasswordSrceen extends Screen {

	@InjectView(R.id.edit_text_change_screen_password)
	private EditText editTextPassword;
	
	@InjectView(R.id.edit_text_change_screen_password_confirm)
	private EditText editTextPasswordConfirm;
	
	@Override
	protected void initView() {
		super.initView();
		
		setContentView(R.layout.change_password_screen);
		
		setScreenTitle("修改密码");
		registerTitleBack();
	}
	
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.button_change_screen_submit: {
			String password = editTextPassword.getText().toString();
			String passwordConfirm = editTextPasswordConfirm.getText().toString();
			// Checks run in order and stop at the first failure: empty password, empty
			// confirmation, mismatch, then length. For example, "abc12" entered twice passes the
			// first three checks and fails the length check.
			if (password.equals("")) {
				UIUtil.toastLong("请输入密码");
			} else if (passwordConfirm.equals("")) {
				UIUtil.toastLong("请确认密码");
			} else if (!password.equals(passwordConfirm)) {
				UIUtil.toastLong("两次密码输入 不一致");
			} else {
				// Passwords that StringUtil.isChineseChar flags are rejected as well, with the
				// same length message.
				if (password.length() < 6 || StringUtil.isChineseChar(password)) {
					UIUtil.toastLong("密码位数不能少于6位");
				} else {
					UserRemoteService.getInstance().changePassword(password, new AsyncCallBack<Response<String>>() {
						@Override
						public void onSuccess(Response<String> response) {
							super.onSuccess(response);
							
							UIUtil.alert(ChangePasswordSrceen.this, "提示", "密码修改成功", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Logout happens only when the user dismisses the alert, not
									// as soon as the request succeeds.
									App.logout(false);
								}
							});
						}
						
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							UIUtil.toastCenter(strMsg);
						}
					});
				}
			}
		} break;
		
		default:
			break;
		}
	}
}
