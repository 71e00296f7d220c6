/*
 * An Android screen for creating or editing one customer's name, phone, sex and job. initData
 * either loads an existing customer, which only its own consultant may edit, or builds a new one;
 * both paths call initBase to fill the job list. validatePhone normalises the number, rejects it
 * if it is short or already held locally by another record, then asks the remote service. With the
 * save mode, a passing check ends in saveCustomer, which stores the customer locally unsynced and
 * then adds or updates it remotely. hasValidated stops the check from repeating and is reset
 * whenever the phone text changes.
 */
package cn.obrotec.sa.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.JobGroup;
import cn.obrotec.sa.dto.base.JobGroupDTO;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.JobGroupRemoteService;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.JobGroupService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class CustomerFormScreen extends Screen {

	@InjectView(R.id.edit_text_customer_form_screen_name)
	private EditText editTextName;
	@InjectView(R.id.edit_text_customer_form_screen_phone)
	private EditText editTextPhone;
	@InjectView(R.id.radio_group_customer_form_screen_sex)
	private RadioGroup radioGroupSex;
	@InjectView(R.id.radio_button_customer_form_screen_male)
	private RadioButton radioButtonMale;
	@InjectView(R.id.radio_button_customer_form_screen_female)
	private RadioButton radioButtonFemale;
	@InjectView(R.id.text_view_customer_form_screen_other_consultant)
	private TextView textViewOtherConsultant;
	@InjectView(R.id.text_view_customer_form_screen_create_reason)
	private TextView textViewCreateReason;
	@InjectView(R.id.button_customer_form_screen_save)
	private Button buttonSave;

	/**
	 * The record being created or edited; initData sets it, and every listener writes sex, phone,
	 * name and job into it.
	 */
	private Customer customer;
	private Date todayZero = new Date();

	/**
	 * Job names offered by the chooser. The array is empty until initBase replaces it, so the
	 * dialog has no items before then.
	 */
	private String[] createReasonNames = new String[] {};

	private final int RESULT_CODE_JOB = 0;
	/**
	 * Mode codes for validatePhone: only PHONE_VALIDATE_SAVE goes on to saveCustomer after a
	 * passing check; the focus-change mode only checks and highlights.
	 */
	private final int PHONE_VALIDATE_FOCUS_CHANGE = 1;
	private final int PHONE_VALIDATE_SAVE = 2;
	
	/**
	 * Set true only when the remote phone query succeeds and cleared by any phone edit. While
	 * false, sex changes and most clicks re-run the check.
	 */
	private boolean hasValidated = false;
	/**
	 * Shown when the upload fails; by then saveCustomer has already stored the customer locally
	 * with isSync false.
	 */
	final String uploadErrorToast = "保存成功，暂存在手机，稍后自动尝试再次上传";

	@SuppressWarnings("deprecation")
	@Override
	protected void initView() {
		setContentView(R.layout.customer_form_screen);

		// Any checked button other than the female one is stored as "男". This listener also fires
		// when initData checks a radio button, so loading a customer runs a check too.
		radioGroupSex
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						int radioButtonId = radioGroup
								.getCheckedRadioButtonId();
						// 根据ID获取RadioButton的实例
						RadioButton radioButton = (RadioButton) findViewById(radioButtonId);
						if (radioButton.getId() == R.id.radio_button_customer_form_screen_female) {
							customer.setSex("女");
						} else {
							customer.setSex("男");
						}
						
						if (hasValidated == false) {
							validatePhone(PHONE_VALIDATE_FOCUS_CHANGE);
						}
					}
				});

		// The name field only clears red highlights; the phone watcher below also clears
		// hasValidated, so the next trigger checks the new number.
		editTextName.addTextChangedListener(textWatcher);

		editTextPhone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable editable) {
				editTextPhone.setBackgroundColor(Color.WHITE);
				editTextName.setBackgroundColor(Color.WHITE);
				hasValidated = false;
			}
		});

		// The check runs only when the field loses focus, posted with a 1 ms delay. The finishing
		// test skips it once the screen is closing.
		editTextPhone.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean state) {

				if (!state) {
					new Handler().postDelayed(new Runnable() {

						public void run() {
							if (!isFinishing()) {
								validatePhone(PHONE_VALIDATE_FOCUS_CHANGE);
							}
						}
					}, 1);
				}
			}
		});
	}

	@Override
	protected void initData() {

		String phone = getIntent().getStringExtra("key_customer_phone");
		if (null != phone) {
			editTextPhone.setText(phone);
		}
		
		// A missing extra gives the default 0, which selects the new-customer branch.
		Long customerId = getIntent().getLongExtra("key_customer_id",
				0L);

		if (customerId != 0) {
			setScreenTitle("修改客户");
			customer = CustomerService.getInstance().load(customerId);
			// Editing requires the current user's id to equal the customer's consultant id;
			// otherwise the screen shows a toast and closes without filling the form.
			if (!App.getCurrentUser().getId().equals(customer.getConsultantId())) {
				UIUtil.toastLong("此客户是顾问：" + customer.getConsultant()
						+ "的客户,不能修改");
				finish();
			} else {
				editTextName.setText(customer.getName());
				editTextPhone.setText(customer.getPhone());
				// A stored null sex is treated as male before a radio button is chosen.
				if (customer.getSex() == null) {
					customer.setSex("男");
				}
				if (customer.getSex().equals("男")) {
					radioButtonMale.setChecked(true);
				} else {
					radioButtonFemale.setChecked(true);
				}
				textViewCreateReason.setText(customer.getJob());
				// Unlike the new-customer branch, the editing branch also sets the customer's
				// phone from the stored record here.
				editTextPhone.setEnabled(true);
				initBase();
			}
		} else {
			// A new customer belongs to the current user as consultant and defaults to male.
			customer = new Customer();
			customer.setUser(App.getCurrentUser());
			customer.setConsultant(App.getCurrentUser().getName());
			customer.setConsultantId(App.getCurrentUser().getId());
			customer.setSex("男");
			initBase();
		}
	}

	private void initBase() {
		// 远程作业组数据
		JobGroupRemoteService.getInstance().queryAll(
				new AsyncCallBack<Response<String>>() {
					@Override
					public void onSuccess(final Response<String> response) {
						super.onSuccess(response);
						// Parsing and local saving run on a background thread. The names replace
						// createReasonNames only when the list is non-empty, so an empty reply
						// keeps the old array.
						new Thread(new Runnable() {
							public void run() {

								android.os.Process
										.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

								List<JobGroupDTO> list = Constants.GSON_SDF
										.fromJson(
												response.getData(),
												new TypeToken<List<JobGroupDTO>>() {
												}.getType());
								if (list != null && list.size() > 0) {
									List<String> createReasonNameList = new ArrayList<String>();
									for (JobGroupDTO jobGroupDTO : list) {
										JobGroupService.getInstance().save(
												jobGroupDTO.toJobGroup());
										createReasonNameList.add(jobGroupDTO
												.getName());
									}
									createReasonNames = createReasonNameList
											.toArray(new String[createReasonNameList
													.size()]);
								}
							}
						}).start();
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Without the network, names come from job groups saved by earlier
						// successful queries; an empty store leaves the chooser empty.
						List<JobGroup> list = JobGroupService.getInstance()
								.loadAll();
						if (list != null && list.size() > 0) {
							List<String> createReasonNameList = new ArrayList<String>();
							for (JobGroup jobGroup : list) {
								createReasonNameList.add(jobGroup.getName());
							}
							createReasonNames = createReasonNameList
									.toArray(new String[createReasonNameList
											.size()]);
						}
					}
				});
	}

	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		// Cancel and save are excluded: cancel just closes, and save runs its own check in save
		// mode.
		if (hasValidated == false && view.getId() != R.id.image_button_customer_form_screen_cancel && view.getId() != R.id.button_customer_form_screen_save) {
			validatePhone(PHONE_VALIDATE_FOCUS_CHANGE);
		}
		switch (view.getId()) {
		case R.id.image_button_customer_form_screen_cancel:
			finish();
			break;
		case R.id.text_view_customer_form_screen_create_reason:
			// -1 means no preselected item. Otherwise it is the index of the name that exactly
			// equals the customer's current job.
			int createReasoncheckedItem = -1;
			if (customer.getJob() != null) {
				for (int i = 0; i < createReasonNames.length; i++) {
					if (createReasonNames[i].equals(customer.getJob())) {
						createReasoncheckedItem = i;
						break;
					}
				}
			}
			UIUtil.singleChoice(CustomerFormScreen.this, "选择职业", null, null,
					null, null, null, createReasonNames,
					createReasoncheckedItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int position) {
							// Only the label changes here; saveCustomer copies the label into the
							// customer's job.
							textViewCreateReason
									.setText(createReasonNames[position]);
							di.dismiss();
						}
					});
			break;
		case R.id.button_customer_form_screen_save:
			// The button stays disabled during the save; each rejection below and in validatePhone
			// turns it back on, and success closes the screen.
			buttonSave.setEnabled(false);
			// A name that is empty after trimming is rejected before any phone check.
			if (editTextName.getText().toString().trim().equals("")) {
				UIUtil.toastCenter("姓名不能为空，请输入");
				editTextName.setBackgroundColor(Color.RED);
				editTextName.requestFocus();
				buttonSave.setEnabled(true);
				break;
			} else {
				editTextName.setBackgroundColor(Color.WHITE);
			}
			validatePhone(PHONE_VALIDATE_SAVE);
			break;
		default:
			break;
		}
	}

	private void validatePhone(final int type) {
		String phone = StringUtil.phoneNumber(StringUtil.stringFilter(editTextPhone
				.getText().toString().trim()));
		// The length limit applies to the normalised number, so characters removed by the filters
		// do not count.
		if (phone.length() < 6) {
			UIUtil.toastCenter("号码至少6位");
			editTextPhone.setBackgroundColor(Color.RED);
			editTextPhone.requestFocus();
			buttonSave.setEnabled(true);
		} else {
			editTextPhone.setBackgroundColor(Color.WHITE);
			customer.setPhone(phone);

			Customer oldCustomer = CustomerService.getInstance().getByPhoneOwn(
					phone);
			// 本地修改或者增加
			if ((customer.getId() == null && oldCustomer != null)
					|| (customer.getId() != null && oldCustomer != null
							&& oldCustomer.getId() != null && customer.getId()
							.intValue() != oldCustomer.getId().intValue())) {
				textViewOtherConsultant.setText("号码已存在");
				textViewOtherConsultant.setVisibility(View.VISIBLE);
				editTextPhone.setBackgroundColor(Color.RED);
				editTextPhone.requestFocus();
				buttonSave.setEnabled(true);
			} else {
				textViewOtherConsultant.setText("");
				textViewOtherConsultant.setVisibility(View.GONE);
				editTextPhone.setBackgroundColor(Color.WHITE);
				// A local pass still needs the remote query; the result decides whether the save
				// goes on.
				CustomerRemoteService.getInstance().query(phone,
						new AsyncCallBack<Response<CustomerDTO>>() {
							@Override
							public void onSuccess(Response<CustomerDTO> response) {
								super.onSuccess(response);
								hasValidated = true;
								if (response == null || response.getData() == null) {
									textViewOtherConsultant.setText("");
									textViewOtherConsultant
											.setVisibility(View.GONE);
								} else {
									// This local variable shadows the field, so the form's own
									// record is reached through CustomerFormScreen.this.customer.
									Customer customer = response.getData()
											.toCustomer();
									// A remote record owned by another consultant blocks the
									// number. A record owned by the current user blocks it only
									// when the form's customer has no remote id yet, because the
									// server already holds that customer.
									if (customer.getConsultantId() != null) {
										if (!customer
												.getConsultantId()
												.equals(App.getCurrentUser().getId())) {
											textViewOtherConsultant
													.setText("号码已存在");
											textViewOtherConsultant
													.setVisibility(View.VISIBLE);
											editTextPhone.requestFocus();
											buttonSave.setEnabled(true);
											return;
										}
										if (CustomerFormScreen.this.customer
												.getRemoteId() == null) {
											showDuplicateToast(customer);
											buttonSave.setEnabled(true);
											return;
										}
									}
								}
								// Reached when no remote record exists, when it has no consultant,
								// or when it is this user's customer that already has a remote id.
								if (type == PHONE_VALIDATE_SAVE) {
									saveCustomer();
								}
							}

							private void showDuplicateToast(Customer customer) {
								// The server's copy is stored locally so the list shows it, and
								// the number stays marked as rejected.
								CustomerService.getInstance().save(customer);
								UIUtil.toastCenter("号码已存在，已从后台更新到本地，返回客户列表刷新查看");
								editTextPhone.setBackgroundColor(Color.RED);
								editTextPhone.requestFocus();
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								// A failed query does not block saving in save mode. hasValidated
								// stays false, so later triggers query again.
								if (type == PHONE_VALIDATE_SAVE) {
									saveCustomer();
								}
							}
						});
			}
		}
	}

	/**
	 * The local save comes before the upload, so the record survives an upload failure with isSync
	 * false.
	 */
	private void saveCustomer() {
		textViewOtherConsultant.setVisibility(View.GONE);
		editTextPhone.setBackgroundColor(Color.WHITE);

		customer.setName(editTextName.getText().toString().trim());
		// The number is stored as validatePhone checked it: filtered and normalised.
		customer.setPhone(StringUtil.phoneNumber(StringUtil.stringFilter(editTextPhone.getText().toString().trim())));
		customer.setJob(textViewCreateReason.getText().toString().trim());
		customer.setIsSync(false);
		CustomerService.getInstance().save(customer);
		
		UIUtil.showLoadingDialog(CustomerFormScreen.this);
		UIUtil.hideKeypad(CustomerFormScreen.this);
		AsyncCallBack<Response<String>> callBack =
				new AsyncCallBack<Response<String>>() {
					@Override
					public void onSuccess(Response<String> response) {
						super.onSuccess(response);
						// The server's id is kept only when one is returned, and the customer is
						// then saved again as synced.
						if (response.getData() != null) customer.setRemoteId(response.getData());
						customer.setIsSync(true);
						CustomerService.getInstance().save(customer);
						UIUtil.dismissLoadingDialog();
						setResult(MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
						finish();
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						UIUtil.toastLong(uploadErrorToast);
						UIUtil.dismissLoadingDialog();
						// Both outcomes return the same result code and close the screen, so the
						// caller re-syncs either way.
						setResult(MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
						finish();
					}
				};
		// No remote id means the server has never stored this customer, so it is added; otherwise
		// it is updated.
		if (customer.getRemoteId() == null) CustomerRemoteService.getInstance().add(customer, callBack);
		else CustomerRemoteService.getInstance().update(customer, callBack);
	}

	/**
	 * Used for the name field. It only clears highlights and, unlike the phone watcher, leaves
	 * hasValidated unchanged.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable editable) {
			editTextPhone.setBackgroundColor(Color.WHITE);
			editTextName.setBackgroundColor(Color.WHITE);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
        // The page name passed to onPageStart matches the one passed to onPageEnd in onPause, so
        // each visit is timed as one page.
        MobclickAgent.onPageStart("CustomerFormScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd("CustomerFormScreen");
		MobclickAgent.onPause(this);
	}

}
