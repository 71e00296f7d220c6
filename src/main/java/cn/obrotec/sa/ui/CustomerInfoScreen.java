/*
 * Shows one customer's details together with two tabbed lists for that customer, history and
 * insurance. The customer id comes from the intent extra "key_customer_id"; a zero id closes the
 * screen, and any other id loads the customer from CustomerService and displays its fields. A
 * FragmentTabAdapter ties the radio group to the two list fragments, and a layout listener shows
 * the add button only on the history tab. The edit and add buttons open form screens for a result.
 * Any non-cancelled return resyncs the history list, reloads the customer and marks the screen
 * changed, so that leaving it reports a sync result code to the caller.
 */
package cn.obrotec.sa.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.FragmentTabAdapter;
import cn.obrotec.sa.ui.fragment.HistoryListFragment;
import cn.obrotec.sa.ui.fragment.InsuranceListFragment;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.xlist.XListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 客户的相关信息
 */
@SuppressLint("HandlerLeak")
public class CustomerInfoScreen extends StateScreen implements XListView.IXListViewListener {

	/**
	 * Identifiers for the two tabs; historyOrInsurance starts as HISTORY.
	 */
	public final static int HISTORY = 1;
	public final static int INSURANCE = 2;

	// 判断点击的是历史记录还是保险信息
	public static int historyOrInsurance = HISTORY;

	/**
	 * @return the radioGroup
	 */
	public RadioGroup getRadioGroup() {
		return radioGroup;
	}

	/**
	 * @param radioGroup
	 *            the radioGroup to set
	 */
	public void setRadioGroup(RadioGroup radioGroup) {
		this.radioGroup = radioGroup;
	}

	@InjectView(R.id.text_view_customer_info_screen_age)
	private TextView textViewAge;

	@InjectView(R.id.text_view_customer_info_screen_name)
	private TextView textViewName;

	@InjectView(R.id.text_view_customer_info_screen_phone)
	private TextView textViewPhone;

	@InjectView(R.id.text_view_customer_info_screen_sex)
	private TextView textViewSex;

	@InjectView(R.id.text_view_customer_info_screen_history_add)
	private TextView textViewHistoryAdd;

	// 历史记录的fragment
	private HistoryListFragment historyListFragment;

	/**
	 * Second tab's fragment, at index 1 in the tab adapter.
	 */
	private InsuranceListFragment insuranceInfoFragment;

	@InjectView(R.id.radio_group_customer_info_fragment)
	private RadioGroup radioGroup;

	private FragmentTabAdapter fragmentTabAdapter;

	private Long customerId;

	private Customer customer;

	/**
	 * Set when a form screen returns a non-cancelled result; read by onBackPressed.
	 */
	private boolean isChange = false;

	@Override
	protected void initView() {
		setContentView(R.layout.customer_info_screen);
		setScreenTitle("客户信息");
		super.initView();
	}

	public FragmentTabAdapter getFragmentTabAdapter() {
		return fragmentTabAdapter;
	}

	public void setFragmentTabAdapter(FragmentTabAdapter fragmentTabAdapter) {
		this.fragmentTabAdapter = fragmentTabAdapter;
	}

	@Override
	protected void initData() {
		// 获得传递过来的id
		customerId = getIntent().getLongExtra("key_customer_id", 0);

		//全局布局监听器，观察到布局完成
		radioGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// Runs on every layout pass of the radio group's tree, so the add button follows
				// each tab switch without a separate change listener.
				TextViewAddGoneOrVisibie();
			}
		});
		
		// 要显示的界面
		List<Fragment> fragments = new ArrayList<Fragment>();
		// Fragment order matters: index 0 is history and index 1 is insurance, and onClick relies
		// on this through getCurrentTab.
		historyListFragment = HistoryListFragment.newInstance(customerId);
		insuranceInfoFragment = InsuranceListFragment.newInstance(customerId);
		fragments.add(historyListFragment);
		fragments.add(insuranceInfoFragment);

		fragmentTabAdapter = new FragmentTabAdapter(this, fragments, R.id.frame_layout_customer_info, radioGroup);
		// getLongExtra returns the default 0 when the extra is absent, so 0 means no id was
		// passed; the fragments and tab adapter are already built by this point.
		if (customerId == 0) {
			UIUtil.toastLong("数据传输失败");
			finish();
		} else {
			initAllData();
		}
	}

	/**
	 * 初始化客户信息
	 */
	private void initAllData() {
		// Called again after each non-cancelled form result, so edits made in the form show on
		// return.
		customer = CustomerService.getInstance().load(customerId);
		if (customer == null) {
			UIUtil.toastLong("数据加载失败");
			finish();
		} else {
			showCustomerInfo(customer);
		}
	}

	private void showCustomerInfo(Customer customer) {
		// Names over 12 characters show their first 11 plus "..."; a 15-character name becomes 11
		// characters and the ellipsis, while a 12-character name is shown whole.
		if (customer.getName() != null && customer.getName().length() > 12) {
			textViewName.setText(customer.getName().substring(0, 11) + "...");
		} else {
			textViewName.setText(customer.getName());
		}
		textViewPhone.setText(customer.getPhone());
		textViewSex.setText(customer.getSex());
		textViewAge.setText(customer.getJob());
	}

	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		Intent intent;
		switch (view.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;

		case R.id.text_view_customer_info_screen_update:
			// Only the customer's consultant may edit; any other current user gets a toast and no
			// form opens.
			if (!App.getCurrentUser().getId().equals(customer.getConsultantId())) {
				UIUtil.toastLong("非本人客户不能操作");
				break;
			}
			Intent intentUpdate;
			intentUpdate = new Intent(this, CustomerFormScreen.class);
			intentUpdate.putExtra("key_customer_id", customerId);
			startActivityForResult(intentUpdate, 0);
			break;
			
		case R.id.text_view_customer_info_screen_history_add:
			intent = new Intent();
			// Tab 0 is the history fragment, so the add button opens the history form there and
			// the insurance form otherwise; the manual reason extra is sent with either form.
			if (fragmentTabAdapter.getCurrentTab() == 0) {
				intent.setClass(this, HistoryFormScreen.class);
			} else {
				intent.setClass(this, InsuranceFormScreen.class);
			}
			intent.putExtra("key_customer_id", customerId);
			intent.putExtra("key_reason", "value_reason_manual");
			startActivityForResult(intent, 0);
			break;
		case R.id.image_view_history_list_fragment_player_close:
			// Closing the player hides its layout and stops playback.
			historyListFragment.relativeLayoutPlayer.setVisibility(View.GONE);
			historyListFragment.stop();
			break;
		case R.id.image_view_history_list_fragment_player_control:
			// Switches between pause and play and swaps the control icon to show the action the
			// next tap will take.
			if (historyListFragment.isPlay()) {
				historyListFragment.pause();
				historyListFragment.imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_play);
			} else {
				historyListFragment.play();
				historyListFragment.imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_pause);
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The history fragment's player is released before leaving; the sync result code is set
		// only if a form reported a change during this visit.
		historyListFragment.releaseMidaPlayer();
		if (isChange) {
			setResult(MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED counts as a change, whatever the request code,
		// since both forms are started with request code 0.
		if (resultCode != RESULT_CANCELED) {
			historyListFragment.syncData();
			isChange = true;
			initAllData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end calls are paired with resume and pause so the analytics library
		// counts time on this screen under "CustomerInfoScreen".
		MobclickAgent.onPageStart("CustomerInfoScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CustomerInfoScreen");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isChange = false;
	}
	
	/**
	 * 加载数据
	 **/
	private void loadData(final int type) {
		// Only TYPE_INIT switches to the loading view, posted so it runs after the current call
		// returns; the reload and next types sent by onRefresh and onLoadMore pass through with no
		// effect.
		if (type == TYPE_INIT) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					dismissResultView();
					showLoadingView();
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		loadData(TYPE_RELOAD);
	}

	@Override
	public void onLoadMore() {
		loadData(TYPE_NEXT);
	}

	@SuppressWarnings("deprecation")
	public void TextViewAddGoneOrVisibie() {
		// The history tab shows the add button and the insurance tab hides it; any other id, such
		// as no checked button, leaves it as it is.
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.radio_button_customer_info_screen_history_list:
			textViewHistoryAdd.setVisibility(View.VISIBLE);
			break;
		case R.id.radio_button_customer_info_screen_insurance_list:
			textViewHistoryAdd.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
