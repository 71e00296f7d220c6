/*
 * Feeds a list of ArriveTask rows, each with a date bubble, customer name, phone, car type,
 * insurance end date and history count, plus buttons to call the customer or open a history form.
 * The constructor computes midnight today and midnight tomorrow once, and initDateTag builds a
 * per-position list of date labels that lines up with items. onBindViewHolder reads both to choose
 * the bubble's text, colour and visibility and to decide which buttons appear. refreshList must
 * rebuild dateTag after replacing items, because binding indexes dateTag by the same position.
 * getTodayPosition uses the same midnight bounds to pick a scroll target.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.CustomerInfoScreen;
import cn.obrotec.sa.ui.HistoryFormScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class ArriveTaskListAdapter extends HolderAdapter<ArriveTask, ArriveTaskListAdapter.Holder> {
    // Month.day pattern shared by initDateTag and the today check, so both compare identical
    // strings such as "03.07".
    private SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
    // Midnight at the start of the day the adapter was built. The constructor replaces the initial
    // new Date(), and refreshList does not recompute it.
    private Date             todayZero = new Date();
    // Midnight of the following day. Tasks at or after it count as future, which hides the call
    // and confirm buttons.
    private Date             tomorrowZero = new Date();
    // Holds one entry per item in items: the formatted date for the first item of each distinct
    // date, and null for later items of that date and for items without a schedule date.
    private List<String>     dateTag   = new ArrayList<>();
    
    // Caches the row's child views, looked up once when a row is inflated and reused on every
    // bind.
    static class Holder extends ViewHolder {
        public RelativeLayout     relativeLayoutDate;
        public TextView           textViewDate;
        public TextView           textViewName;
        public TextView           textViewPhone;
        public TextView           textViewCarType;
        public TextView           textViewExpireOn;
        public LinearLayout       linearLayoutInfo;
        public ImageButton        imageButtonPhone;
        public TextView           textViewHistoryCount;
        public ImageButton        imageButtonConfirm;
        
        public Holder(View view) {
            super(view);
            this.relativeLayoutDate = (RelativeLayout) view.findViewById(R.id.relative_layout_arrive_task_list_item_date);
            this.textViewDate = (TextView) view.findViewById(R.id.text_view_arrive_task_list_item_date);
            this.linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_arrive_task_list_item_info);
            this.textViewName = (TextView) view.findViewById(R.id.text_view_arrive_task_list_item_name);
            this.textViewPhone = (TextView) view.findViewById(R.id.text_view_arrive_task_list_item_phone);
            this.textViewCarType = (TextView) view.findViewById(R.id.text_view_arrive_task_list_item_car_type);
            this.textViewExpireOn = (TextView) view.findViewById(R.id.text_view_arrive_task_list_item_expiration_date);
            this.imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_arrive_task_list_item_phone);
            this.textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_arrive_task_list_item_history_count);
            this.imageButtonConfirm = (ImageButton) view.findViewById(R.id.image_button_arrive_task_list_item_confirm);
        }
    }
    
    public ArriveTaskListAdapter(Context context, List<ArriveTask> items) {
        super(context, items);
        // Clearing hour, minute, second and millisecond turns now into today's midnight, and
        // adding one day gives the next midnight. For example, 14:35 on the 7th yields 00:00 on
        // the 7th and 00:00 on the 8th.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        todayZero = c.getTime();
        c.add(Calendar.DATE, 1);
        tomorrowZero = c.getTime();
        // dateTag must exist before the first bind, because onBindViewHolder indexes it by
        // position.
        initDateTag();
    }
    
    @Override
    public void refreshList(List<ArriveTask> items) {
        super.refreshList(items);
        // Rebuilt after super replaces items so dateTag again has one entry per item. Without
        // this, binding would read labels of the old list or index past its end.
        initDateTag();
    }
    
    @Override
    protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.arrive_task_list_item, null));
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onBindViewHolder(Holder holder, final int position) {
        final ArriveTask item = getItem(position);
        if (item.getScheduleDate() != null) {
            // Only the first row of each date carries a tag, so the date bubble shows once per
            // date group. Later rows keep its space as INVISIBLE.
            if (dateTag.get(position) != null) {
                // Compared against the clock at bind time rather than todayZero, so the label
                // follows the current day. A tag equal to it shows 今天 (today) instead of the date.
                String today = sdf.format(new Date());
                if(dateTag.get(position).equals(today)){
                	holder.textViewDate.setText("今天");
                }else{
                	holder.textViewDate.setText(dateTag.get(position));
                }
                
                // setBackground exists from API 16 (JELLY_BEAN). At or below that level the older
                // setBackgroundDrawable is used with the same drawables.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    // Blue for schedule dates strictly after today's midnight, red otherwise. A
                    // task at exactly 00:00 today, or on any earlier day, is red.
                    if (item.getScheduleDate().after(todayZero)) {
                        holder.textViewDate.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.common_circle_blue));
                    } else {
                        holder.textViewDate.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.common_circle_red));
                    }
                } else {
                    if (item.getScheduleDate().after(todayZero)) {
                        holder.textViewDate.setBackground(context.getResources().getDrawable(R.drawable.common_circle_blue));
                    } else {
                        holder.textViewDate.setBackground(context.getResources().getDrawable(R.drawable.common_circle_red));
                    }
                }
                holder.relativeLayoutDate.setVisibility(View.VISIBLE);
            } else {
                holder.relativeLayoutDate.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.relativeLayoutDate.setVisibility(View.INVISIBLE);
        }
        
        // Opens the customer screen for this task's customer with request code 5, so the hosting
        // FragmentActivity receives the result. context must be such an activity or the cast
        // fails.
        holder.linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, CustomerInfoScreen.class);
                intent.putExtra("key_customer_id", item.getCustomerId());
                ((FragmentActivity) context).startActivityForResult(intent, MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
            }
        });
        
        if (item.getCustomer() != null) {
            holder.textViewName.setText(item.getCustomer().getName());
            holder.textViewPhone.setText(item.getCustomer().getPhone());
            if (item.getCustomer().getCarType() != null) {
                try {
                    Gson gson = new Gson();
                    // The car type is stored as a JSON string array and only its last element is
                    // shown, so ["A","B","C"] shows "C". A parse failure or an empty array (index
                    // -1) lands in the catch and hides the field.
                    String[] carTypes = gson.fromJson(item.getCustomer().getCarType(), String[].class);
                    holder.textViewCarType.setText(StringUtil.stringFilter(carTypes[carTypes.length - 1]));
                    holder.textViewCarType.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    holder.textViewCarType.setText("");
                    holder.textViewCarType.setVisibility(View.GONE);
                }
            } else {
                holder.textViewCarType.setText("");
                holder.textViewCarType.setVisibility(View.GONE);
            }
        } else {
            // Without a customer, name and phone show a dash placeholder.
            holder.textViewName.setText("-");
            holder.textViewPhone.setText("-");
            holder.textViewCarType.setText("");
        }
        if (item.getCustomer() != null && item.getCustomer().getInsuranceEndOn() != null) {
            holder.textViewExpireOn.setText(Constants.SDF_YMD.format(item.getCustomer().getInsuranceEndOn()));
        } else {
            holder.textViewExpireOn.setText("");
        }
        
        holder.imageButtonPhone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View view) {
                // Disabling the button for 3000 ms ignores repeat taps while the dialer starts.
                // The Handler re-enables it on the calling thread's looper.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 3000);
                // Records this task's id under sp_arrive_task_id before the call starts. Each call
                // tap overwrites the value.
                PreferencesUtil.putString("sp_arrive_task_id", item.getId());
                UIUtil.call(context, item.getCustomer() != null ? item.getCustomer().getPhone() : null);
            }
        });
        // The badge shows only for a positive count on tasks due before tomorrow or without a date.
        // Counts 1 to 99 print as digits and 100 or more as "...", so 7 shows "7" and 150 shows "...".
        if(item.getHistoryCount()!=null&&item.getHistoryCount()>0&&(item.getScheduleDate()==null||item.getScheduleDate().before(tomorrowZero))){
        	holder.textViewHistoryCount.setVisibility(View.VISIBLE);
            if(item.getHistoryCount()<100){
            	holder.textViewHistoryCount.setText(""+item.getHistoryCount());
            }else{
            	holder.textViewHistoryCount.setText("...");
            }
        }else{
        	holder.textViewHistoryCount.setVisibility(View.GONE);
        }
        
        // Tasks scheduled at or after tomorrow's midnight hide both action buttons with INVISIBLE,
        // which keeps their space so the rows stay aligned.
        if(item.getScheduleDate()!=null&&item.getScheduleDate().getTime()>=tomorrowZero.getTime()){
        	holder.imageButtonPhone.setVisibility(View.INVISIBLE);
        	holder.imageButtonConfirm.setVisibility(View.INVISIBLE);
        }else{
        	holder.imageButtonPhone.setVisibility(View.VISIBLE);
        	holder.imageButtonConfirm.setVisibility(View.VISIBLE);
        }
        
        holder.imageButtonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the history form tagged with the arrive reason and this task's id, again
				// with request code 5 on the hosting activity.
				Intent intent = new Intent(context, HistoryFormScreen.class);
				intent.putExtra("key_customer_id", item.getCustomerId());
				intent.putExtra("key_reason", "value_reason_arrive");
				intent.putExtra("key_arrive_task_id", item.getId());
				((FragmentActivity) context).startActivityForResult(intent, MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
			}
		});
    }
    
    // Walks items in order and records each formatted date only the first time it appears, so
    // dates 03.07, 03.07, 03.08 give ["03.07", null, "03.08"]. A null or empty items list leaves
    // dateTag empty.
    private void initDateTag() {
        this.dateTag = new ArrayList<>();
        if (this.items != null && this.items.size() > 0) {
            for (ArriveTask item : items) {
                if (item.getScheduleDate() != null) {
                    String date = sdf.format(item.getScheduleDate());
                    if (this.dateTag.contains(date)) {
                        this.dateTag.add(null);
                    } else {
                        this.dateTag.add(date);
                    }
                } else {
                    this.dateTag.add(null);
                }
            }
        }
    }

    // Picks the first item scheduled strictly between today's and tomorrow's midnight, else the
    // first item before today, else the last item, and returns that index plus one. For [tomorrow,
    // today 10:00, yesterday] it picks index 1 and returns 2. For three future tasks it picks
    // index 2 and returns 3. An empty list gives 0.
    public int getTodayPosition() {
        Integer todayPosition = null;
        if(this.items!=null&&this.items.size()>0){
            for(int i=0;i<items.size();i++){
                ArriveTask item = items.get(i);
                if(item.getScheduleDate()!=null 
                		&& item.getScheduleDate().before(tomorrowZero) 
                		&& item.getScheduleDate().after(todayZero)){
                    todayPosition = i;
                    break;
                }
            }
            if(todayPosition == null){                
                for(int i=0;i<items.size();i++){
                    ArriveTask item = items.get(i);
                    if(item.getScheduleDate()!=null 
                        && item.getScheduleDate().before(todayZero)){
                        todayPosition = i;
                        break;
                    }
                }
            
                if(todayPosition == null){
                    todayPosition = (items.size()-1);
                }
            }
            todayPosition = todayPosition + 1;
        }
        return todayPosition == null ? 0 : todayPosition;
    }
}
