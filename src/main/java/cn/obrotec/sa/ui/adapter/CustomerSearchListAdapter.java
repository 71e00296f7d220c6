/*
 * Lists customer search results in the order given, with no sorting or letter headers, binding
 * name, phone, last car type and history count per row. A tap on the info area starts
 * CustomerInfoScreen with a plain startActivity, so any context works and no result comes back.
 * The phone button dials with a 3000 ms lockout. The constructor also computes the start of the
 * next day into tomorrowZero.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.CustomerInfoScreen;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CustomerSearchListAdapter extends HolderAdapter<Customer, CustomerSearchListAdapter.Holder> {

	/**
	 * Holds midnight at the start of the next day in the default time zone; the constructor
	 * replaces the initial value.
	 */
	private Date tomorrowZero = new Date();

	public CustomerSearchListAdapter(Context context, List<Customer> list) {
		super(context, list);
		// Clearing the hour through millisecond fields gives today's midnight, and adding one day
		// gives the next midnight, so 15:30 on day 10 becomes 00:00 on day 11. Calendar rolls the
		// month and year over when needed.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, 1);
		tomorrowZero = c.getTime();
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewtype) {
		return new Holder(this.inflater.inflate(R.layout.customer_search_list_item, null));
	}

	/**
	 * Only delegates to HolderAdapter, so results keep the order they are given in.
	 */
	@Override
	public void refreshList(List<Customer> list) {
		super.refreshList(list);
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		final Customer item = getItem(position);
		holder.textViewName.setText(item.getName());
		holder.textViewPhone.setText(item.getPhone());
		// Shows the last entry of the JSON string array. Any parse failure, a JSON null or an
		// empty array leaves the text empty.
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
		holder.imageButtonPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Block repeated taps for a few seconds while the call starts
				v.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 3000);
				UIUtil.call(context, item.getPhone());
			}
		});
		// Uses startActivity without a request code, so the caller receives no result for this
		// customer.
		holder.linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CustomerInfoScreen.class);
				intent.putExtra("key_customer_id", item.getId());
				context.startActivity(intent);
			}
		});
		// Counts over 99 show "..."; counts 1 to 99 show the number, so 7 shows "7".
		if (item.getHistoryCount() != null && item.getHistoryCount() > 0) {
			holder.textViewHistoryCount.setVisibility(View.VISIBLE);
			if (item.getHistoryCount() > 99) {
				holder.textViewHistoryCount.setText("...");
			} else {
				holder.textViewHistoryCount.setText("" + item.getHistoryCount());
			}
		} else {
			holder.textViewHistoryCount.setVisibility(View.GONE);
		}
		// A count of 0 or none stays hidden; the phone button ends every bind as VISIBLE.
		holder.imageButtonPhone.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches the row views. linearLayoutInfo is the LinearLayout info area of
	 * customer_search_list_item.
	 */
	static class Holder extends ViewHolder {
		public TextView textViewDate;
		public LinearLayout linearLayoutInfo;
		public TextView textViewName;
		public TextView textViewPhone;
		public TextView textViewWillingLevel;
		public TextView textViewCarType;
		public TextView textViewCreatingReason;
		public ImageButton imageButtonPhone;
		public TextView textViewHistoryCount;

		public Holder(View view) {
			super(view);
			linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_customer_search_list_item_info);
			textViewName = (TextView) view.findViewById(R.id.text_view_customer_search_list_item_name);
			textViewPhone = (TextView) view.findViewById(R.id.text_view_customer_search_list_item_phone);
			textViewWillingLevel = (TextView) view.findViewById(R.id.text_view_customer_search_list_item_willing_level);
			textViewCarType = (TextView) view.findViewById(R.id.text_view_customer_search_list_item_car_type);
			textViewCreatingReason = (TextView) view.findViewById(R.id.text_view_customer_search_list_item_create_reason);
			imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_customer_search_list_item_phone);
			textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_customer_search_list_item_history_count);
		}
	}

}
