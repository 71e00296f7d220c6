/*
 * Binds customer rows for a deal list: name, phone, last car type, insurance end date, insurance
 * company and a history-count badge. Tapping the info area opens the customer screen, and the
 * phone button dials the customer. Item storage and the sort value are handed to
 * CustomerListAdapter, which this class extends and supplies with its Holder type and row layout.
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

public class CustomerDealListAdapter extends CustomerListAdapter<CustomerDealListAdapter.Holder> {
    
    /**
     * Child views of one row, looked up once at inflation.
     */
    static class Holder extends ViewHolder {
        public TextView          textViewName;
        public TextView          textViewPhone;
        public TextView          textViewCarType;
        public TextView          textViewExpireOn;
        public TextView          textViewInsuranceCompany;
        public LinearLayout      linearLayoutInfo;
        public ImageButton       imageButtonPhone;
        public TextView          textViewHistoryCount;
        
        public Holder(View view) {
            super(view);
            this.linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_customer_deal_list_item_info);
            this.textViewName = (TextView) view.findViewById(R.id.text_view_customer_deal_list_item_name);
            this.textViewPhone = (TextView) view.findViewById(R.id.text_view_customer_deal_list_item_phone);
            this.textViewCarType = (TextView) view.findViewById(R.id.text_view_customer_deal_list_item_car_type);
            this.textViewExpireOn = (TextView) view.findViewById(R.id.text_view_customer_deal_list_item_expired_date);
            this.textViewInsuranceCompany = (TextView) view.findViewById(R.id.text_view_customer_deal_list_item_insurance_company);
            this.imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_customer_deal_list_item_phone);
            this.textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_customer_deal_list_item_history_count);
        }
    }
    
    /**
     * The sort value is passed straight to CustomerListAdapter; nothing in this class reads it.
     */
    public CustomerDealListAdapter(Context context, List<Customer> items, String sort){
        super(context, items, sort);
    }
    
    @Override
    protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.customer_deal_list_item, null));
    }
    
    @Override
    protected void onBindViewHolder(Holder holder, int position) {
        final Customer item = getItem(position);
        // Opens the customer screen with request code 0, so context must be a FragmentActivity to
        // receive the result.
        holder.linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, CustomerInfoScreen.class);
                intent.putExtra("key_customer_id", item.getId());
                ((FragmentActivity) context).startActivityForResult(intent, 0);
            }
        });
        holder.textViewName.setText(item.getName());
        holder.textViewPhone.setText(item.getPhone());
        if (item.getCarType() != null) {
            try {
                Gson gson = new Gson();
                // Shows the last entry of the JSON car type array. A parse error or an empty array
                // falls into the catch and blanks the text, but the view stays visible.
                String[] carTypes = gson.fromJson(item.getCarType(), String[].class);
                holder.textViewCarType.setText(StringUtil.stringFilter(carTypes[carTypes.length - 1]));
            } catch (Exception e) {
                holder.textViewCarType.setText("");
            }
        } else {
            holder.textViewCarType.setText("");
        }
        holder.imageButtonPhone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View view) {
                // Blocks repeat taps for 3000 ms before dialing. The Handler posts the re-enable
                // back on the current looper.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 3000);
                UIUtil.call(context, item.getPhone());
            }
        });
        // There is no date condition here, unlike the arrive-task list: any positive count shows,
        // 1 to 99 as digits and 100 or more as "...", so 42 shows "42".
        if(item.getHistoryCount()!=null&&item.getHistoryCount()>0){
            holder.textViewHistoryCount.setVisibility(View.VISIBLE);
            if(item.getHistoryCount()<100){
                holder.textViewHistoryCount.setText(""+item.getHistoryCount());
            }else{
                holder.textViewHistoryCount.setText("...");
            }
        }else{
            holder.textViewHistoryCount.setVisibility(View.GONE);
        }
        holder.textViewExpireOn.setText(Constants.SDF_YMD.format(item.getInsurancePreEndOn()));
        // The insurance company is written when present and cleared when not.
        if (item.getInsuranceCompany() != null) {
            holder.textViewInsuranceCompany.setText(item.getInsuranceCompany());
        } else {
            holder.textViewInsuranceCompany.setText("");
        }
    }
}
