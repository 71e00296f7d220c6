/*
 * Shows a list of customers, one row each, with name, phone, the last car-type entry, insurance
 * end date, insurance company and a badge for the history count. Holder finds each row's child
 * views once, so onBindViewHolder only fills in values. Each bind attaches new click listeners
 * that capture that row's customer. Tapping the info area opens CustomerInfoScreen for a result,
 * and tapping the phone button dials the customer's number. Rows are recycled, so each bind sets
 * every text and visibility again and nothing is left over from the previous customer.
 */
package cn.obrotec.sa.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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

public class CustomerWillingListAdapter extends CustomerListAdapter<CustomerWillingListAdapter.Holder> {

	public CustomerWillingListAdapter(Context context, List<Customer> customers, String sort) {
		super(context, customers, sort);
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.customer_willing_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		// Declared final so the two anonymous listeners below can capture it; because they are
		// replaced on every bind, a recycled row always acts on the customer now shown.
		final Customer customer = getItem(position);
		holder.linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast on the following call needs the adapter's context to be a
				// FragmentActivity, and the result for request code 0 goes back to that activity.
				Intent intent = new Intent(context, CustomerInfoScreen.class);
				intent.putExtra("key_customer_id", customer.getId());
				((FragmentActivity)context).startActivityForResult(intent, 0);
			}
		});

		holder.textViewName.setText(customer.getName());
		holder.textViewPhone.setText(customer.getPhone());

		if (customer.getCarType()!= null) {
			try {
				// The car type is stored as a JSON string array, and only its last element is
				// shown, so ["A","B","C"] displays StringUtil.stringFilter("C"); malformed JSON,
				// an empty array (index -1) or a null result all land in the catch and clear the
				// text.
				String[] carType = new Gson().fromJson(customer.getCarType(), String[].class);
				holder.textViewCarType.setText(StringUtil.stringFilter(carType[carType.length-1]));
			} catch (Exception e) {
				holder.textViewCarType.setText("");
			}
		}else {
			holder.textViewCarType.setText("");
		}
		holder.imageButtonPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The button stays disabled for 3000 ms, so repeated taps within three seconds
				// start only one call; the Handler re-enables the same view afterwards.
				view.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						view.setEnabled(true);
					}
				}, 3000);
				UIUtil.call(context, customer.getPhone());
			}
		});

		// Badge rule: null or 0 hides it, 1 to 99 shows the number (42 shows "42"), and 100 or
		// more shows "..." so the badge stays short.
		if (customer.getHistoryCount() != null && customer.getHistoryCount() > 0) {
			holder.textViewHistoryCount.setVisibility(View.VISIBLE);
			if (customer.getHistoryCount() < 100) {
				holder.textViewHistoryCount.setText(customer.getHistoryCount() + "");
			}
			else {
				holder.textViewHistoryCount.setText("...");
			}
		}
		else {
			holder.textViewHistoryCount.setVisibility(View.GONE);
		}
		// With no end date the text is cleared, so a recycled row shows no previous customer's date.
		if (customer.getInsuranceEndOn() != null) {
			holder.textViewExpireOn.setText(Constants.SDF_YMD.format(customer.getInsuranceEndOn()));//过期时间
		} else {
			holder.textViewExpireOn.setText("");
		}

		holder.textViewInsuranceCompany.setText(customer.getInsuranceCompany());

	}
	
	/**
	 * Caches the row's child views, looked up once by id when the view is created.
	 */
	static class Holder extends ViewHolder {

		public LinearLayout linearLayoutInfo;
		public TextView textViewName;
		public TextView textViewPhone;
		public TextView textViewCarType;//车型
		public TextView textViewExpireOn;//过期时间
		public TextView textViewInsuranceCompany;//保险公司
		public ImageButton imageButtonPhone;
		public TextView textViewHistoryCount;

		public Holder(View view) {
			super(view);

			linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_customer_willing_list_item_info);
			textViewName = (TextView) view.findViewById(R.id.text_view_customer_willing_list_item_name);
			textViewPhone = (TextView) view.findViewById(R.id.text_view_customer_willing_list_item_phone);
			textViewCarType = (TextView) view.findViewById(R.id.text_view_customer_willing_list_item_car_type);
			textViewExpireOn = (TextView) view.findViewById(R.id.text_view_customer_willing_list_item_willing_date);
			textViewInsuranceCompany = (TextView) view.findViewById(R.id.text_view_customer_willing_list_item_insurance_company);
			imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_customer_willing_list_item_phone);
			textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_customer_willing_list_item_history_count);
		}
	}
}
