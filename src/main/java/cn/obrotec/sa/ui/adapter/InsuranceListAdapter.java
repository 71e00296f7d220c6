/*
 * Shows one Insurance record per row: company, premium, insurance end date and car number.
 * onBindViewHolder puts "-" into any field whose value is null, so a recycled row never keeps an
 * earlier record's value. Holder looks up the four text views once when the row is created.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.service.R;

import java.util.List;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class InsuranceListAdapter extends HolderAdapter<Insurance, InsuranceListAdapter.Holder> {

	public InsuranceListAdapter(Context context, List<Insurance> insurances) {
		super(context, insurances);
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.insurance_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		Insurance insurance = getItem(position);
		if (insurance.getInsuranceCompany() != null)
			holder.textViewInsuranceCompany.setText(insurance.getInsuranceCompany());
		else
			holder.textViewInsuranceCompany.setText("-");
		if (insurance.getPremium() != null)
			holder.textViewCostMoney.setText(insurance.getPremium());
		else
			holder.textViewCostMoney.setText("-");
		// The end date uses the shared Constants.SDF_YMD format, and a null date shows "-" like
		// the other fields.
		if (insurance.getInsuranceEndOn()  != null) 
			holder.textViewDeadlineDay.setText(Constants.SDF_YMD.format(insurance.getInsuranceEndOn() ));//到期时间
		else
		holder.textViewDeadlineDay.setText("-");
		if (insurance.getCarNo()  != null) 
			holder.textViewCarNO.setText(insurance.getCarNo());
		else
			holder.textViewCarNO.setText("-");
	}

	// Caches the four text views of an insurance row, found once by id.
	static class Holder extends ViewHolder {
		public TextView textViewInsuranceCompany;
		public TextView textViewCostMoney;
		public TextView textViewDeadlineDay;
		public TextView textViewCarNO;
		public Holder(View view) {
			super(view);
			textViewInsuranceCompany = (TextView) view.findViewById(R.id.text_view_insurance_list_item_company);
			textViewCostMoney = (TextView) view.findViewById(R.id.text_view_insurance_list_item_cost);
			textViewDeadlineDay = (TextView) view.findViewById(R.id.text_view_insurance_list_item_expire);
			textViewCarNO = (TextView) view.findViewById(R.id.text_view_insurance_list_item_carNo);
		}
	}
}
