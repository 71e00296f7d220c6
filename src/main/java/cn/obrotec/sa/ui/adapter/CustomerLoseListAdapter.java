/*
 * Binds lost customers to rows of the lose list, using the ordering of CustomerListAdapter; no
 * letter header is drawn here. Each bind replaces the row's listeners with ones that capture the
 * current item. A tap on the info area then opens CustomerInfoScreen for that customer, and the
 * phone button dials its number. The date field shows the insurance end date formatted through
 * Constants.SDF_YMD.
 */
package cn.obrotec.sa.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.CustomerInfoScreen;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;

import com.google.gson.Gson;

import java.util.List;

public class CustomerLoseListAdapter extends CustomerListAdapter<CustomerLoseListAdapter.Holder> {

	public CustomerLoseListAdapter(Context context, List<Customer> list, String sort) {
		super(context, list, sort);
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewtype) {
		return new Holder(this.inflater.inflate(R.layout.customer_lose_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		final Customer item = getItem(position);
		// Uses request code 0. The cast requires a FragmentActivity context; otherwise the tap
		// throws ClassCastException.
		holder.linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CustomerInfoScreen.class);
				intent.putExtra("key_customer_id", item.getId());
				((FragmentActivity) context).startActivityForResult(intent, 0);
			}
		});
		holder.textViewName.setText(item.getName());
		holder.textViewPhone.setText(item.getPhone());
		// Shows the last element of the JSON string array after StringUtil.stringFilter. Bad JSON,
		// a JSON null or an empty array throw inside the try and leave the field blank.
		if (item.getCarType() != null) {
			try {
				String[] carType = new Gson().fromJson(item.getCarType(), String[].class);
				holder.textViewCarType.setText(StringUtil.stringFilter(carType[carType.length - 1]));
			} catch (Exception e) {
				holder.textViewCarType.setText("");
			}
		} else {
			holder.textViewCarType.setText("");
		}
		// This button is not disabled after a tap, so each tap calls UIUtil.call again.
		holder.imageButtonPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				UIUtil.call(context, item.getPhone());
			}
		});
		// Counts 1 to 99 show the number, so 42 shows "42". A count of 100 or more shows "...",
		// and a null or 0 count hides the badge.
		if (item.getHistoryCount() != null && item.getHistoryCount() > 0) {
			holder.textViewHistoryCount.setVisibility(View.VISIBLE);
			if (item.getHistoryCount() < 100) {
				holder.textViewHistoryCount.setText("" + item.getHistoryCount());
			} else {
				holder.textViewHistoryCount.setText("...");
			}
		} else {
			holder.textViewHistoryCount.setVisibility(View.GONE);
		}
		// A null end date clears the text.
		if (null != item.getInsuranceEndOn()) {
			holder.textViewExpireOn.setText(Constants.SDF_YMD.format(item.getInsuranceEndOn()));
		} else {
			holder.textViewExpireOn.setText("");
		}
		holder.textViewInsuranceCompany.setText(item.getInsuranceCompany());
		if (item.getLatestTrackState() != null && !"".equals(item.getLatestTrackState())) {
			holder.textViewTrackStatus.setText(item.getLatestTrackState());
			holder.textViewTrackStatus.setVisibility(View.VISIBLE);
		} else {
			holder.textViewTrackStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the views of one lose-list row. textViewExpireOn is bound to the lose_date view of the
	 * layout.
	 */
	static class Holder extends ViewHolder {
		public LinearLayout linearLayoutInfo;
		public TextView textViewName;
		public TextView textViewPhone;
		public TextView textViewCarType;
		public TextView textViewExpireOn;
		public TextView textViewInsuranceCompany;
		public ImageButton imageButtonPhone;
		public TextView textViewHistoryCount;
		public TextView textViewTrackStatus;

		public Holder(View view) {
			super(view);
			linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_customer_lose_list_item_info);
			textViewName = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_name);
			textViewPhone = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_phone);
			textViewCarType = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_car_type);
			textViewExpireOn = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_lose_date);
			textViewInsuranceCompany = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_insurance_company);
			imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_customer_lose_list_item_phone);
			textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_history_count);
			textViewTrackStatus = (TextView) view.findViewById(R.id.text_view_customer_lose_list_item_track_status);
		}
	}

}
