/*
 * Binds customers to rows of the expired-customer list, using the sort order and letter tags that
 * CustomerListAdapter prepares. The base constructor sorts the items before any row is bound, so
 * onBindViewHolder reads the sorted item and its letterTag entry at the same position. Each row
 * shows name, phone, last car type, history count, insurance end date, insurer and latest track
 * state. A tap on the info area opens CustomerInfoScreen, and the phone button dials the customer.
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

public class CustomerExpireListAdapter extends CustomerListAdapter<CustomerExpireListAdapter.Holder> {

	public CustomerExpireListAdapter(Context context, List<Customer> list, String sort) {
		super(context, list, sort);
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewtype) {
		// The row is inflated without a parent, so the layout params on the root of
		// customer_expired_list_item are not applied from a list parent.
		return new Holder(this.inflater.inflate(R.layout.customer_expired_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		final Customer item = getItem(position);
		// Letter headers appear only in the "按字母" sort. letterTag holds the letter on the first
		// row of each letter group and null on the rest, so tags ["A", null, "B"] show a header on
		// rows 0 and 2 only.
		if (this.sort != null && sort.equals("按字母")) {
			if (letterTag != null && letterTag.size() > 0 && letterTag.get(position) != null) {
				holder.textViewLetter.setText(letterTag.get(position));
				holder.textViewLetter.setVisibility(View.VISIBLE);
			} else {
				holder.textViewLetter.setVisibility(View.GONE);
			}
		} else {
			holder.textViewLetter.setVisibility(View.GONE);
		}
		// The listener captures this row's item, and a recycled row gets a fresh listener on every
		// bind. The cast requires a FragmentActivity context; any other context throws
		// ClassCastException on tap.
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
		// CarType holds a JSON array of strings, and only its last element is shown. Malformed
		// JSON, a JSON null or an empty array (index -1) all throw inside the try and fall back to
		// empty text.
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
				// The Handler posts to the looper of the binding thread, so the button is
				// re-enabled on that thread after 3000 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 3000);
				UIUtil.call(context, item.getPhone());
			}
		});
		// Counts 1 to 99 show as numbers, and 100 or more show as "...", so 150 shows "...". A
		// null or 0 count hides the badge.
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
		if (null != item.getInsuranceEndOn()) {
			holder.textViewExpireOn.setText(Constants.SDF_YMD.format(item.getInsuranceEndOn()));
		} else {
			holder.textViewExpireOn.setText("");
		}
		holder.textViewInsuranceCompany.setText(item.getInsuranceCompany());
		// A null or empty track state hides the view instead of showing a blank line.
		if (item.getLatestTrackState() != null && !"".equals(item.getLatestTrackState())) {
			holder.textViewTrackStatus.setText(item.getLatestTrackState());
			holder.textViewTrackStatus.setVisibility(View.VISIBLE);
		} else {
			holder.textViewTrackStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the views of one expired-list row, so binding needs no further lookups.
	 */
	static class Holder extends ViewHolder {
		public TextView textViewLetter;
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
			textViewLetter = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_letter);
			linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_customer_expired_list_item_info);
			textViewName = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_name);
			textViewPhone = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_phone);
			textViewCarType = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_car_type);
			textViewExpireOn = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_expired_date);
			textViewInsuranceCompany = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_insurance_company);
			imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_customer_expired_list_item_phone);
			textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_history_count);
			textViewTrackStatus = (TextView) view.findViewById(R.id.text_view_customer_expired_list_item_track_status);
		}
	}

}
