/*
 * Shows customer contact records, each with a date bubble, customer name, phone, description,
 * contact time, a comma-joined bravo line and a nested list of replies. As in the arrive-task
 * list, initDateTag keeps one label per item so the date bubble appears only on the first record
 * of each day. refreshList rebuilds it whenever items change. Each bind creates a
 * CommentChildListAdapter for the record's replies and sets the nested ListView's height by
 * measuring every reply row itself.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrotec.sa.dto.lead.CommentInfoDTO;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.view.CommentAutoHeightTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CommentListAdapter extends HolderAdapter<CommentInfoDTO, CommentListAdapter.Holder> {    
    private SimpleDateFormat sdf       = new SimpleDateFormat("MM.dd");
    /**
     * Parallel to items: the formatted contact date on the first item of each date, and null on
     * repeats and undated items.
     */
    private List<String>     dateTag   = new ArrayList<>();
    private SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

    public CommentListAdapter(Context context, List<CommentInfoDTO> items) {
        super(context, items);
        initDateTag();
    }
    
    @Override
    public void refreshList(List<CommentInfoDTO> items) {
        super.refreshList(items);
        this.initDateTag();
    }
    
    @Override
    protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.comment_list_item, null));
    }
    
    @Override
    protected void onBindViewHolder(Holder holder, int position) {
        CommentInfoDTO item = getItem(position);
        holder.textViewName.setText(item.getCustomerName());
        holder.textViewPhone.setText(item.getCustomerPhone());
        holder.textViewDescription.setText(item.getDescription());
        
        if(item.getContactOn()!=null){
            holder.textViewHistoryTime.setText(sdfTime.format(item.getContactOn()));
        }else{
            holder.textViewHistoryTime.setText("");
        }
        
        if (item.getContactOn() != null) {
            // Only the first record of each date shows the date and its pointer view. Repeats hide
            // both with INVISIBLE so the columns stay aligned.
            if (dateTag.get(position) != null) {
                holder.textViewDate.setText(sdf.format(item.getContactOn()));
                holder.textViewDate.setVisibility(View.VISIBLE);
                holder.textViewTriggle.setVisibility(View.VISIBLE);
            } else {
                holder.textViewDate.setVisibility(View.INVISIBLE);
                holder.textViewTriggle.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.textViewDate.setVisibility(View.INVISIBLE);
            holder.textViewTriggle.setVisibility(View.INVISIBLE);
        }
        
        if (item.getComment() != null && item.getComment().size() > 0) {
            // A new child adapter is built on every bind.
            CommentChildListAdapter listAdapter = new CommentChildListAdapter(context, item.getComment());
            holder.listViewChild.setAdapter(listAdapter);
            // The nested ListView is given an explicit height here. Each child row is built
            // through getView and measured with measure(0, 0), an UNSPECIFIED spec that lets each
            // view take its natural size.
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, holder.listViewChild);
                CommentAutoHeightTextView textView = (CommentAutoHeightTextView) listItem.findViewById(R.id.text_view_comment_list_item_child_comment);
                TextView textViewDate    = (TextView) listItem.findViewById(R.id.text_view_comment_list_item_child_create_on);
                ImageView imageView = (ImageView) listItem.findViewById(R.id.image_view_comment_list_item_child_superior_avatar);
                textView.measure(0, 0);
                imageView.measure(0, 0);
                textViewDate.measure(0, 0);
                
                int textViewHeight = textView.getMeasuredHeight();
                int imageViewHeight = imageView.getMeasuredHeight();
                
                // Each reply counts the taller of comment text and avatar, plus the time line. For
                // example, text 40, avatar 60 and time 20 give 80 px, and two such replies make
                // 160.
                textViewHeight = textViewHeight < imageViewHeight ? imageViewHeight : textViewHeight;
                
                int textViewDateHeight = textViewDate.getMeasuredHeight();
                
                totalHeight += textViewHeight + textViewDateHeight;
            }
            ViewGroup.LayoutParams params = holder.listViewChild.getLayoutParams();
            params.height = totalHeight;
            holder.listViewChild.setLayoutParams(params);
        }else{
            // Clearing the adapter and the explicit height empties a nested list reused from a row
            // that had replies.
            holder.listViewChild.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.listViewChild.setAdapter(null);
        }
        
        // Joins the names with commas and no spaces, so ["A","B"] becomes "A,B". A null or empty
        // array hides the line.
        if(item.getBravo()!=null&&item.getBravo().length>0){
            String bravo = "";
            for(int i=0;i<item.getBravo().length;i++){
                if(i!=0){
                    bravo += ",";
                }
                bravo += item.getBravo()[i];
            }
            holder.textViewBravo.setText(bravo);
            holder.textViewBravo.setVisibility(View.VISIBLE);
        }else{
            holder.textViewBravo.setVisibility(View.GONE);
        }
    }
    
    /**
     * Child views of one record row, including the nested reply list, looked up once at inflation.
     */
    static class Holder extends ViewHolder {
        public TextView           textViewDate;
        public TextView           textViewName;
        public TextView           textViewTriggle;
        public TextView           textViewPhone;
        public TextView           textViewHistoryTime;
        public TextView           textViewDescription;
        public TextView           textViewBravo;
        public ListView           listViewChild;
        
        public Holder(View view) {
            super(view);
            this.textViewDate = (TextView) view.findViewById(R.id.text_view_comment_list_item_date);
            this.textViewName = (TextView) view.findViewById(R.id.text_view_comment_list_item_name);
            this.textViewTriggle = (TextView) view.findViewById(R.id.text_view_comment_list_item_triggle);
            this.textViewPhone = (TextView) view.findViewById(R.id.text_view_comment_list_item_phone);
            this.textViewHistoryTime = (TextView) view.findViewById(R.id.text_view_comment_list_item_history_time);
            this.textViewDescription = (TextView) view.findViewById(R.id.text_view_comment_list_item_description);
            this.textViewBravo = (TextView) view.findViewById(R.id.text_view_comment_list_item_bravo);
            this.listViewChild = (ListView) view.findViewById(R.id.list_view_comment_list_item_child);
        }
    }
    
    /**
     * Same first-occurrence rule as the arrive-task list, keyed on contactOn: dates 03.07, 03.07,
     * 03.08 give ["03.07", null, "03.08"].
     */
    private void initDateTag() {
        this.dateTag = new ArrayList<>();
        if (this.items != null && this.items.size() > 0) {
            for (CommentInfoDTO item : items) {
                if (item.getContactOn() != null) {
                    String date = sdf.format(item.getContactOn());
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
}
