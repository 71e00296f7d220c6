/*
 * Offers two ways to add a customer, a form or an import, each opened as a child screen. Whatever
 * result the child returns is passed straight back, and this screen closes.
 */
package cn.obrotec.sa.ui;

import android.content.Intent;
import android.view.View;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.NetUtil;
import cn.obrotec.sa.util.UIUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

public class CustomerCreateModeScreen extends Screen {

	private String phone;

	@Override
	protected void initView() {
		super.initView();
		
		setContentView(R.layout.customer_create_mode_screen);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// The phone number is optional; when present it is forwarded to the form under the same
		// key.
		phone = getIntent().getStringExtra("key_customer_phone");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both children are started with request code 0, and the code is not checked. Any child's
		// result code, including RESULT_CANCELED, becomes this screen's result.
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode);
		finish();
	}
	
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		
		case R.id.button_customer_create_mode_screen_create: {
			Intent intent = new Intent(this, CustomerFormScreen.class);
			if (phone != null) {
				intent.putExtra("key_customer_phone", phone);
			}
			
			this.startActivityForResult(intent,0);
			} break;
			
		case R.id.button_customer_create_mode_screen_import:
			// Import opens only when NetUtil.goodNet reports a usable connection; otherwise a
			// toast asks the user to check the network.
			if (NetUtil.goodNet()) {
				this.startActivityForResult(new Intent(this, CustomerImportScreen.class),0);
			} else {
				UIUtil.toastLong("请检查网络连接");
			}
			break;
			
		case R.id.button_customer_create_mode_screen_cancel:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AvatarScreen"); 
		MobclickAgent.onResume(this);    
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AvatarScreen");
		MobclickAgent.onPause(this);
	}
}
