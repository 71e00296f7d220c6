/*
 * Lets the user pick phone contacts and upload them as new customers. A background task reads the
 * device contact book and wraps each entry as an unchecked ContactItemAdv. It passes that list
 * through CustomerService.filterNewCustomer and keeps the result as both the full list and the
 * shown list. The search box narrows the shown list by name, name initials or phone, and list taps
 * and the select-all box set check flags on the shown entries. Saving turns the checked shown
 * entries into Customer objects, sends them in one batch through CustomerRemoteService, reports
 * the counts and reloads the contacts.
 */
package cn.obrotec.sa.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dto.lead.ContactItemAdv;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.CustomerImportListAdapter;
import cn.obrotec.sa.util.ContactBookUtil;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

@SuppressLint("UseSparseArrays")
public class CustomerImportScreen extends StateScreen implements XListView.IXListViewListener {

	@InjectView(R.id.list_view_customer_import_list)	private XListView listView;
	@InjectView(R.id.edit_text_customer_import_screen_search)	private EditText editTextSearch;
	@InjectView(R.id.check_box_customer_import_screen_select_all_customer)	private CheckBox checkBoxSelectAll;

	/**
	 * Full list from the last load; filtering only reads from it, so clearing the search can bring
	 * every entry back.
	 */
	private List<ContactItemAdv> itemsOragin = new ArrayList<ContactItemAdv>();
	/**
	 * Entries the adapter currently shows: either the same list as itemsOragin or a new filtered
	 * list. Select-all and save work on this list.
	 */
	private List<ContactItemAdv> items = new ArrayList<ContactItemAdv>();

	private CustomerImportListAdapter adapter;

	private Customer customer;

	@Override
	protected void initView() {
		setContentView(R.layout.customer_import_screen);
		// Both pull gestures are turned off, which is why onRefresh and onLoadMore can stay empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(false);
		super.initView();
	}

	@Override
	protected void initData() {
		super.initData();
		// Posted to the current thread's queue, so the loading view is shown after initData
		// returns rather than in the middle of setup.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				dismissResultView();
				showLoadingView();
			}
		});
		showDataAsyncTask(0).execute();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A manual tap means not every entry may still be selected, so the select-all box
				// is cleared first.
				if (checkBoxSelectAll.isChecked()) {
					checkBoxSelectAll.setChecked(false);
				}
				CustomerImportListAdapter.Holder holder = (CustomerImportListAdapter.Holder) view.getTag();
				// The model flag is set to the opposite of the row's current box before toggle
				// flips the box, so both end up equal; position indexes items, the shown list.
				items.get(position).setIsChecked(holder.checkBox.isChecked() ? false : true);
				holder.checkBox.toggle();
			}
		});

		editTextSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!"".equals(s)) {
					// The trimmed text goes to filterData, which itself falls back to the full
					// list when the text is empty.
					filterData(s.toString().trim());
				} else {
					items = itemsOragin;
					adapter = new CustomerImportListAdapter(CustomerImportScreen.this, items);
					listView.setAdapter(adapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private SafeAsyncTask<String> showDataAsyncTask(final int type) {
		return new SafeAsyncTask<String>() {

			@Override
			public String call() throws Exception {
				// Any failure while reading or filtering contacts is printed and swallowed,
				// leaving the previous lists in place, and call still returns normally.
				try {
					List<ContactBookUtil.ContactItem> list = ContactBookUtil.getList(CustomerImportScreen.this);
					List<ContactItemAdv> listAdv = new ArrayList<ContactItemAdv>();
					for (ContactBookUtil.ContactItem contactItem : list) {
						ContactItemAdv itemAdv = new ContactItemAdv(false, contactItem);
						itemAdv.setIsChecked(false);
						listAdv.add(itemAdv);
					}
					// After a load both fields point at the same list.
					itemsOragin = items = CustomerService.getInstance().filterNewCustomer(listAdv);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "";
			}

			protected void onSuccess(String t) throws Exception {
				super.onSuccess(t);
				// The adapter is created on the first load and refreshed in place on later
				// reloads, such as the one after an upload.
				if (adapter == null) {
					adapter = new CustomerImportListAdapter(CustomerImportScreen.this, items);
					listView.setAdapter(adapter);
				} else {
					adapter.refreshList(items);
					adapter.notifyDataSetChanged();
				}
				// Clearing the search text fires the watcher, which calls filterData with an empty
				// string and so shows the full list again.
				editTextSearch.setText("");
				checkBoxSelectAll.setChecked(false);
				dismissLoadingView();
			};

		};
	}

	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_customer_import_screen_save:
			List<Customer> customerToUploadList = new ArrayList<Customer>();
			// Only entries in the shown list are scanned, so checked contacts hidden by the
			// current search are not uploaded.
			for (ContactItemAdv contactItemAdv : items) {
				if (contactItemAdv.getIsChecked()) {
					customer = contactItemToCustomer(contactItemAdv);
					customerToUploadList.add(customer);
				}
			}
			final int toUploadQuantity = customerToUploadList.size();
			//如果待上传列表大小为0，直接返回
			if (toUploadQuantity == 0) {
				UIUtil.alert(this, "请选择要导入的联系人");
				return;
			}
			UIUtil.showLoadingDialog(this);
			UIUtil.hideKeypad(this);
			CustomerRemoteService.getInstance().batchAdd(customerToUploadList, new AsyncCallBack<Response<Integer>>(){

				@Override
				public void onSuccess(Response<Integer> response) {
					super.onSuccess(response);
					UIUtil.dismissLoadingDialog();
					Integer successQuantity = response.getData();
					// Example: with 5 selected and the server reporting 3 added, 2 are counted as
					// failed.
					Integer failedQuantity = toUploadQuantity - successQuantity;
					// Reloads the contacts through the same service filter before the summary
					// dialog is shown.
					showDataAsyncTask(0).execute();
					UIUtil.alert(CustomerImportScreen.this, "", "总共上传了"+toUploadQuantity+"条。其中成功"+successQuantity+"个客户。失败"+failedQuantity+"个。");
				}

				@Override
				public void onLoading(long count, long current) {
					// Each progress callback replaces the loading dialog text with the current
					// value the callback reports.
					UIUtil.showLoadingDialog(CustomerImportScreen.this, "还剩"+current+"个客户正在新增");
					super.onLoading(count, current);
				}
			});
			break;
		case R.id.check_box_customer_import_screen_select_all_customer:
			// With an empty or null list there is nothing to set or redraw, so the adapter is left
			// alone.
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).setIsChecked(checkBoxSelectAll.isChecked());
				}
				adapter.refreshList(items);
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds a Customer from a contact's name and phone, stamped with the current time. The
	 * current user is set as both owner and consultant, and sex gets a fixed default value.
	 */
	private Customer contactItemToCustomer(ContactItemAdv contactItemAdv) {
		ContactBookUtil.ContactItem contactItem = contactItemAdv.getContactItem();
		Customer customer = new Customer();
		customer.setName(contactItem.getName());
		customer.setPhone(contactItem.getPhone());
		customer.setCreatedOn(new Date());
		customer.setUser(App.getCurrentUser());
		customer.setConsultant(App.getCurrentUser().getName());
		customer.setConsultantId(App.getCurrentUser().getId());
		customer.setUserId(App.getCurrentUser().getId());
		customer.setSex("男");
		return customer;
	}

	private void filterData(String filterStr) {
		List<ContactItemAdv> filterDateList = new ArrayList<ContactItemAdv>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = itemsOragin;
		} else {
			filterDateList.clear();
			for (ContactItemAdv contactItemAdv : itemsOragin) {
				ContactBookUtil.ContactItem contactItem = contactItemAdv.getContactItem();
				String name = contactItem.getName();
				String phone = contactItem.getPhone();
				// An entry matches if its name contains the text, if StringUtil.getFirstPinYin of
				// the name starts with the text upper-cased in the default locale, or if its
				// non-null phone contains the text. For example, "138" keeps every contact whose
				// phone contains 138.
				if (name.indexOf(filterStr.toString()) != -1 || StringUtil.getFirstPinYin(name).startsWith(filterStr.toString().toUpperCase(Locale.getDefault())) || (null != phone && phone.contains(filterStr.toString()))) {
					filterDateList.add(contactItemAdv);
				}
			}
		}
		// items now holds a new list, while itemsOragin stays whole for the next search.
		items = filterDateList;
		adapter.refreshList(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}
}
