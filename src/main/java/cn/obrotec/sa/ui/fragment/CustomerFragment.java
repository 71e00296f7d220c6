/*
 * Shows a customer screen with two filter bars, customer status and time scope, and hosts an
 * expiry list fragment below them. Tapping a bar turns its arrow blue and opens a dropdown popup,
 * which is built on first use and reused after that. Picking an item writes the choice into static
 * fields on MainScreen, updates the bar's text and asks the list fragment to reload. The status
 * labels come from a remote query started in initData; if that query fails, they come from
 * defaults plus locally stored TrackStatus names. The fragmentActivity field must be set through
 * newInstance before initView runs.
 */
package cn.obrotec.sa.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.TrackStatus;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.TrackStateRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.TrackStateService;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The two popups follow the same pattern: a lazily built PopupWindow, its inflated view, its
 * ListView and the label list its adapter shows.
 */
public class CustomerFragment extends StateFragment {
	private LinearLayout linearLayoutCustomerStatus;
	private LinearLayout linearLayoutTimeScop;
	private TextView textViewCustomerStatus;
	private TextView textViewCustomerStatusArrow;
	private TextView textViewCountExpire;
	private TextView textViewTimeScopArrow;
	private PopupWindow popupWindowTimeScop;// 时间范围弹窗
	private List<String> listPopupWindowGroups;// 时间范围
	private ListView listViewPopupWindownGroup;
	private View viewPopup;
	private TextView textViewTimeScop;
	private PopupWindow popupWindowCustomer;// 状态选择
	/**
	 * The initData callbacks replace this list, but an adapter keeps the list instance it was
	 * given, so a replacement made after the status popup is built does not reach it.
	 */
	private List<String> listPopupWindowGroupsCustomer;// 状态
	private ListView listViewPopupWindownGroupCustomer;
	private View viewPopupCustomer;
    private CustomerListFragment customerListFragmentExpire;
	private FragmentActivity fragmentActivity;
	/**
	 * Filled only on a failed remote query, from the local TrackStatus store.
	 */
	List<TrackStatus> status = new ArrayList<TrackStatus>();

	/**
	 * The activity is kept in a plain field and is not saved in arguments. A fragment built
	 * without this factory has a null fragmentActivity, and initView then finishes the host
	 * activity.
	 */
	public static CustomerFragment newInstance(FragmentActivity fragmentActivity) {
		CustomerFragment fragment = new CustomerFragment();
		fragment.setFragmentActivity(fragmentActivity);
		return fragment;
	}

	@Override
	protected int getContentView() {
		return R.layout.customer_fragment;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		//1.客户状态
		linearLayoutCustomerStatus = (LinearLayout) view.findViewById(R.id.linear_layout_customer_fragment_cusotmer_status);
		textViewCustomerStatus = (TextView) view.findViewById(R.id.text_view_customer_fragment_cusotmer_status);
		textViewCountExpire=(TextView) view.findViewById(R.id.text_view_customer_fragment_customer_count_expire);
		textViewCustomerStatusArrow = (TextView) view.findViewById(R.id.text_view_customer_fragment_arrow_customer_status_gray);
		// The arrow turns blue here and turns back to the gray drawable in the popup's dismiss
		// listener.
		linearLayoutCustomerStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Drawable drawable = getResources().getDrawable(R.drawable.customer_fragment_arrow_blue);
				// setCompoundDrawables draws nothing for a drawable without bounds, so they are
				// set to its minimum size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textViewCustomerStatusArrow.setCompoundDrawables(null, null, null, drawable);
				showCustomerSelectWindow(v);
			}
		});
		//2.时间范围
		linearLayoutTimeScop = (LinearLayout) view.findViewById(R.id.linear_layout_customer_fragment_time_scop);
		textViewTimeScop = (TextView) view.findViewById(R.id.text_view_customer_fragment_time_scop);
		textViewTimeScopArrow = (TextView) view.findViewById(R.id.text_view_customer_fragment_time_scope_arrow_gray);
		linearLayoutTimeScop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable = getResources().getDrawable(R.drawable.customer_fragment_arrow_blue);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textViewTimeScopArrow.setCompoundDrawables(null, null, null, drawable);
				showTimeScopSelectWindow(v);
			}
		});
		// The list fragment gets the expiry type constant, the count TextView and a label string.
		// It is created again on every initView call.
		customerListFragmentExpire = CustomerListFragment.newInstance(Constants.Customer.FRAGMENT_TYPE_EXPIRE,textViewCountExpire,"按建卡时间");
		if(fragmentActivity==null){
			XLog.d("【CustomerFragment.getActivity().finish()】");
			getActivity().finish();
		}else{
			// The list is added through the stored activity's support fragment manager, not this
			// fragment's child manager, into the frame inside this fragment's layout.
			FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.frame_layout_customer_fragment, customerListFragmentExpire);
			ft.commit();
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		// The query runs asynchronously, so the status list may still be null or stale when the
		// user first opens the status popup.
		TrackStateRemoteService.getInstance().queryStatus(new AsyncCallBack<Response<String>>() {
			@Override
			public void onSuccess(Response<String> res) {
					super.onSuccess(res);
					listPopupWindowGroupsCustomer = new ArrayList<String>();
					JsonParser parser = new JsonParser();
					// The response data is a JSON string whose "data" member must be an array. If
					// that member is missing, get returns null and getAsJsonArray throws.
					JsonObject fromJson = (JsonObject) parser.parse(res.getData());
					Gson gson = new Gson();
					JsonArray jsonArray = fromJson.get("data").getAsJsonArray();
					String[] stringArray = gson.fromJson(jsonArray, String[].class);
					// An empty array leaves the list empty, and showCustomerSelectWindow then puts
					// in the four default labels.
					if (stringArray!=null&&stringArray.length>0) {
						for (String trackStatus : stringArray) {
							listPopupWindowGroupsCustomer.add(trackStatus);
						}
					}
			}
			
			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				super.onFailure(error, errorNo, strMsg);
				// Fallback order is the four fixed labels first, then each stored status name in
				// load order. With two stored statuses, the list has six entries.
				status = TrackStateService.getInstance().loadAll();
				listPopupWindowGroupsCustomer = new ArrayList<String>();
				//添加默认标签
				listPopupWindowGroupsCustomer.add("到期");
				listPopupWindowGroupsCustomer.add("意向成交");
				listPopupWindowGroupsCustomer.add("已续保");
				listPopupWindowGroupsCustomer.add("已战败");
				if (status!=null&&status.size()>0) {
					for (TrackStatus trackStatus : status) {
						listPopupWindowGroupsCustomer.add(trackStatus.getName());
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public CustomerListFragment getCustomerListFragmentExpire() {
		return customerListFragmentExpire;
	}

	public FragmentActivity getFragmentActivity() {
		return fragmentActivity;
	}

	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause bracket each visible period for the analytics
		// page count.
		MobclickAgent.onPageStart("CustomerFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CustomerFragment");
	}

	/**
	 * 状态选择
	 * @param parent
	 */
	private void showCustomerSelectWindow(View parent) {
		// The window manager is used only to size the popup to half the display width.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		if (popupWindowCustomer== null) {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			viewPopupCustomer = layoutInflater.inflate(R.layout.popwindow, null);
			listViewPopupWindownGroupCustomer = (ListView) viewPopupCustomer.findViewById(R.id.lv_pop);
			CustomerGroupAdapter customerGroupAdapter = null;
			// An empty or still-null list, for example when initData has not answered yet, falls
			// back to the four default labels, and that list is then kept as the field.
			if (listPopupWindowGroupsCustomer != null && listPopupWindowGroupsCustomer.size() > 0) {
				customerGroupAdapter = new CustomerGroupAdapter(listPopupWindowGroupsCustomer);
			} else {
				listPopupWindowGroupsCustomer = new ArrayList<String>();
				listPopupWindowGroupsCustomer.add("到期");
				listPopupWindowGroupsCustomer.add("意向成交");
				listPopupWindowGroupsCustomer.add("已续保");
				listPopupWindowGroupsCustomer.add("已战败");
				customerGroupAdapter = new CustomerGroupAdapter(listPopupWindowGroupsCustomer);
			}

			listViewPopupWindownGroupCustomer.setAdapter(customerGroupAdapter);
			// Width is half the screen. For a 1080-pixel-wide display it is 540, and the height
			// wraps the list.
			popupWindowCustomer = new PopupWindow(viewPopupCustomer, wm.getDefaultDisplay().getWidth() / 2,LayoutParams.WRAP_CONTENT);
		}
		// The dismiss and item listeners are set again on every show, and each new one replaces
		// the last.
		popupWindowCustomer.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Drawable drawable = getResources().getDrawable(R.drawable.customer_fragment_arrow);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textViewCustomerStatusArrow.setCompoundDrawables(null, null, null, drawable);
				}
		});
		popupWindowCustomer.setFocusable(true);
		popupWindowCustomer.setOutsideTouchable(true);
		// A background drawable is needed so that touches outside the popup and the back key
		// dismiss it.
		popupWindowCustomer.setBackgroundDrawable(new BitmapDrawable());
		popupWindowCustomer.showAsDropDown(parent, 0, 0);
		// The listener is put on the same ListView object each time the popup opens, because the
		// popup content is built only once.
		listViewPopupWindownGroupCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selected label is stored in the shared MainScreen.customerStatus before the
				// reload, so the list fragment and the adapter's highlight both read the new
				// value. It is read from the popup's own list, the one its rows show.
				MainScreen.customerStatus = (String) parent.getItemAtPosition(position);
				textViewCustomerStatus.setText(MainScreen.customerStatus);
				reloadCustomerList();
				popupWindowCustomer.dismiss();
			}
		});
	}

	/**
	 * 时间范围选择
	 * @param parent 弹窗锚点
	 */
	private void showTimeScopSelectWindow(View parent) {
		// Mirrors showCustomerSelectWindow, but the choice is kept as an index instead of a label.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		if (popupWindowTimeScop == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			viewPopup= layoutInflater.inflate(R.layout.popwindow, null);
			listViewPopupWindownGroup= (ListView) viewPopup.findViewById(R.id.lv_pop);
			// The three labels are fixed, so positions 0, 1 and 2 are the only values this popup
			// writes to MainScreen.timeScop.
			listPopupWindowGroups = new ArrayList<String>();
			listPopupWindowGroups.add("本月");
			listPopupWindowGroups.add("下月");
			listPopupWindowGroups.add("两月后");
			GroupAdapter groupAdapter = new GroupAdapter(listPopupWindowGroups);
			listViewPopupWindownGroup.setAdapter(groupAdapter);
			popupWindowTimeScop = new PopupWindow(viewPopup, wm.getDefaultDisplay().getWidth() / 2, LayoutParams.WRAP_CONTENT);
		}
		popupWindowTimeScop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Drawable drawable = getResources().getDrawable(R.drawable.customer_fragment_arrow);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				textViewTimeScopArrow.setCompoundDrawables(null, null, null, drawable);
				}
		});
		popupWindowTimeScop.setFocusable(true);
		popupWindowTimeScop.setOutsideTouchable(true);
		popupWindowTimeScop.setBackgroundDrawable(new BitmapDrawable());
		popupWindowTimeScop.showAsDropDown(parent, 0, 0);

		listViewPopupWindownGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored, not the text, and GroupAdapter highlights a row by
				// comparing this index with the row position.
				MainScreen.timeScop = position;
				textViewTimeScop.setText(listPopupWindowGroups.get(position));
				reloadCustomerList();
				popupWindowTimeScop.dismiss();
			}
		});
	}
	
	/**
	 * Highlights the row whose text equals MainScreen.customerStatus. If the list holds the same
	 * label twice, both rows are highlighted.
	 */
	class CustomerGroupAdapter extends BaseAdapter {

		private List<String> mGroups;// 名称
		
		CustomerGroupAdapter(List<String> group) {
			mGroups = group;
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a row is
		 * first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// Inflating with a null parent drops the item layout's root layout params, so the
				// row takes the ListView's defaults.
				convertView = LayoutInflater.from(CustomerFragment.this.getActivity()).inflate(R.layout.customer_fragment_time_scop_list_item, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.tvContentItem = (TextView) convertView.findViewById(R.id.text_view_customer_fragment_time_scop_list_item);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// equals is called on the list entry, so a null MainScreen.customerStatus matches no
			// row instead of throwing.
			if (mGroups.get(position).equals(MainScreen.customerStatus)) {// 选择状态高亮
				// The label is wrapped in an HTML font tag and shown through Html.fromHtml to
				// color only the selected row.
				String content = "<font color=\"#33b5e5\">" + mGroups.get(position) + "</font>";
				viewHolder.tvContentItem.setText(Html.fromHtml(content));
			} else {
				viewHolder.tvContentItem.setText(mGroups.get(position));
			}
			return convertView;
		}
	}

	/**
	 * Same row binding as CustomerGroupAdapter, but the selection is found by position, so it
	 * needs listPopupWindowGroups to keep its fixed order.
	 */
	class GroupAdapter extends BaseAdapter {

		private List<String> mGroups;// 名称

		GroupAdapter(List<String> group) {
			mGroups = group;
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(CustomerFragment.this.getActivity()).inflate(R.layout.customer_fragment_time_scop_list_item, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.tvContentItem = (TextView) convertView.findViewById(R.id.text_view_customer_fragment_time_scop_list_item);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// If MainScreen.timeScop holds a value outside 0 to 2, no row is highlighted.
			if (position == MainScreen.timeScop) {// 选择状态高亮
				String content = "<font color=\"#33b5e5\">" + mGroups.get(position) + "</font>";
				viewHolder.tvContentItem.setText(Html.fromHtml(content));
			} else {
				viewHolder.tvContentItem.setText(mGroups.get(position));
			}
			return convertView;
		}
	}
	
	/**
	 * Static, so a holder keeps no reference to the fragment. It is shared by both adapters, which
	 * inflate the same item layout.
	 */
	static class ViewHolder {
		TextView tvContentItem;
	}
	
	/**
	 * Called after either popup writes its choice to MainScreen. The loading dialog is shown
	 * before the check, whether or not a reload follows.
	 */
	private void reloadCustomerList(){
		UIUtil.showLoadingDialog(fragmentActivity);
		//重新加载客户
	    if(customerListFragmentExpire!=null&&customerListFragmentExpire.isAdded()){
	    	customerListFragmentExpire.reloadData();
	    }
	}
}
