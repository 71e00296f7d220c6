/*
 * Builds a new insurance record for one customer, prefilled from the stored customer with car
 * info, current insurer and a proposed end date. initData loads the customer and the stored
 * insurers, then asks the server for the insurer list. onClick opens the insurer picker or the
 * date dialog, or saves. Saving sends the record to the server first and stores it locally, with
 * the server's id, only after success; it then finishes with RESULT_OK, while a failure leaves the
 * form open.
 */
package cn.obrotec.sa.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.dao.InsuranceCompany;
import cn.obrotec.sa.dto.base.InsuranceCompanyDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.InsuranceCompanyRemoteService;
import cn.obrotec.sa.remote.service.contact.InsuranceRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.InsuranceCompanyService;
import cn.obrotec.sa.service.contact.InsuranceService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * New insurance record for the customer in key_customer_id. A saved record returns RESULT_OK,
 * which CustomerInfoScreen takes as a change.
 */
public class InsuranceFormScreen extends Screen {

	@InjectView(R.id.text_view_insurance_from_screen_car_info)
	private TextView textViewCarInfo;

	@InjectView(R.id.text_view_insurance_from_screen_insurance_company)
	private TextView textViewInsuranceCompany;

	@InjectView(R.id.text_view_insurance_from_screen_expire_on)
	private TextView textViewExpireOn;

	@InjectView(R.id.edit_text_insurance_from_screen_premium)
	private EditText editTextPremium;

	/**
	 * Set in initData, which finishes the screen when no customer loads; later methods read it
	 * without a null check.
	 */
	private Customer customer;

	/**
	 * End date to save; it stays null when the customer has no current end date and none is
	 * picked, and is then saved as null.
	 */
	private Date expireOn;

	/**
	 * Insurers offered by the picker; a non-empty server reply replaces the stored ones.
	 */
	private List<InsuranceCompany> insuranceCompanyList;

	/**
	 * Midnight at the start of today, the earliest moment the date dialog accepts.
	 */
	private Date todayZero;

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.insurance_form_screen);
	}

	@Override
	protected void initData() {
		super.initData();
		// The calendar is zeroed to today's midnight here and reused below to add a year to the
		// end date.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		todayZero = c.getTime();
		// A missing extra also reads as 0, so it loads nothing and ends the screen.
		long customerId = getIntent().getLongExtra("key_customer_id", 0L);
		if (customerId != 0L) {
			customer = CustomerService.getInstance().load(customerId);
		}
		if (customer == null) {
			UIUtil.toastLong("数据获取失败");
			finish();
			return;
		}
		// Car number with the last element of the car type array.
		String carInfo = customer.getCarNumber() == null ? "" : customer.getCarNumber();
		try {
			// Car type is stored as a JSON string array; a null, malformed or empty value throws,
			// and only the car number is shown.
			String[] carTypes = new Gson().fromJson(customer.getCarType(), String[].class);
			carInfo = carInfo + " " + StringUtil.stringFilter(carTypes[carTypes.length - 1]);
		} catch (Exception e) {
		}
		textViewCarInfo.setText(carInfo);
		textViewInsuranceCompany.setText(customer.getInsuranceCompany());
		// The new policy is proposed to run one year past the current one.
		if (customer.getInsuranceEndOn() != null) {
			// Calendar adds the year field only, so the day of the month stays the same, except
			// that a leap day becomes the last day of February.
			c.setTime(customer.getInsuranceEndOn());
			c.add(Calendar.YEAR, 1);
			expireOn = c.getTime();
			textViewExpireOn.setText(Constants.SDF_YMD.format(expireOn));
		}
		// Stored insurers first; the server list replaces them when it arrives.
		insuranceCompanyList = InsuranceCompanyService.getInstance().loadOwn();
		// Only the data list of the returned page is used; an empty reply keeps the stored list.
		InsuranceCompanyRemoteService.getInstance().queryAll(1, 100, 1, new AsyncCallBack<Response<String>>() {
			@Override
			public void onSuccess(Response<String> response) {
				super.onSuccess(response);
				Page<InsuranceCompanyDTO> page = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<InsuranceCompanyDTO>>() {
				}.getType());
				if (page != null && page.getData() != null && page.getData().size() > 0) {
					List<InsuranceCompany> companies = new ArrayList<InsuranceCompany>();
					for (InsuranceCompanyDTO dto : page.getData()) {
						companies.add(dto.toInsuranceCompany());
					}
					// The new list is stored through InsuranceCompanyService before the picker
					// switches to it.
					InsuranceCompanyService.getInstance().saveList(companies);
					insuranceCompanyList = companies;
				}
			}
		});
	}

	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.linear_layout_insurance_form_screen_insurance_company:
			chooseInsuranceCompany();
			break;
		case R.id.text_view_insurance_form_screen_expire_on:
		case R.id.text_view_insurance_from_screen_expire_on:
			// Both ids open the same dialog, which starts from the current end date or from none
			// when it is null.
			UIUtil.date(this, expireOn, new UIUtil.DateDialogSaveListener() {
				@Override
				public boolean save(Date date) {
					// Returning false rejects the date and leaves expireOn as it was; any time on
					// today itself passes, because todayZero is the day's first moment.
					if (date.before(todayZero)) {
						UIUtil.toastLong("不能选择今日之前的日期！");
						return false;
					}
					expireOn = date;
					textViewExpireOn.setText(Constants.SDF_YMD.format(date));
					return true;
				}
			});
			break;
		case R.id.button_insurance_form_screen_save:
			save();
			break;
		case R.id.button_insurance_form_screen_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void chooseInsuranceCompany() {
		if (insuranceCompanyList == null || insuranceCompanyList.size() == 0) {
			UIUtil.toastCenter("没有可选的保险公司");
			return;
		}
		final String[] names = new String[insuranceCompanyList.size()];
		// -1 checks no item; an item is matched by the name now shown, and with duplicate names
		// the last match wins.
		int checkedItem = -1;
		for (int i = 0; i < names.length; i++) {
			names[i] = insuranceCompanyList.get(i).getName();
			if (names[i] != null && names[i].equals(textViewInsuranceCompany.getText().toString())) {
				checkedItem = i;
			}
		}
		UIUtil.singleChoice(this, "选择保险公司", null, null, null, "取消", null, names, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int position) {
						// names is final, so the listener reads the same array the dialog shows.
						textViewInsuranceCompany.setText(names[position]);
						di.dismiss();
					}
				});
	}

	private void save() {
		// The premium is sent as trimmed text; only emptiness is checked.
		String premium = editTextPremium.getText().toString().trim();
		if (StringUtil.isEmpty(premium)) {
			UIUtil.toastCenter("请输入保费");
			return;
		}
		final Insurance insurance = new Insurance();
		insurance.setCustomer(customer);
		insurance.setCustomerName(customer.getName());
		insurance.setCustomerPhone(customer.getPhone());
		insurance.setCarNo(customer.getCarNumber());
		insurance.setCarType(customer.getCarType());
		String company = textViewInsuranceCompany.getText().toString();
		// An empty insurer text leaves the field unset rather than storing an empty string.
		if (!company.equals("")) {
			insurance.setInsuranceCompany(company);
		}
		insurance.setInsuranceEndOn(expireOn);
		insurance.setPremium(premium);
		insurance.setCreatedOn(new Date());
		insurance.setUserId(App.getCurrentUser().getId());
		UIUtil.showLoadingDialog(this);
		// Nothing is saved locally before the server accepts the record, so a failure stores
		// nothing.
		InsuranceRemoteService.getInstance().add(insurance, new AsyncCallBack<Response<String>>() {
			@Override
			public void onSuccess(Response<String> response) {
				super.onSuccess(response);
				// The server's reply data becomes the record's remote id before the local save.
				insurance.setRemoteId(response.getData());
				InsuranceService.getInstance().save(insurance);
				UIUtil.dismissLoadingDialog();
				// RESULT_OK tells the caller that a record was added.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				UIUtil.dismissLoadingDialog();
				UIUtil.toastLong("保存失败");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing, closed in onPause under the same name.
		MobclickAgent.onPageStart("InsuranceFormScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InsuranceFormScreen");
		MobclickAgent.onPause(this);
	}
}
