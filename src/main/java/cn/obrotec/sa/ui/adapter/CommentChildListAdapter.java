/*
 * Binds one reply inside a comment thread: the comment text, its creation time and a circular
 * avatar. CommentListAdapter builds one of these per parent row and measures its rows to size the
 * nested list.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obrotec.sa.dto.lead.CommentDTO;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.view.CircleTransform;
import cn.obrotec.sa.ui.view.CommentAutoHeightTextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CommentChildListAdapter extends HolderAdapter<CommentDTO, CommentChildListAdapter.Holder> {
    /**
     * Two spaces separate the date from the time, the same pattern CommentListAdapter uses for its
     * contact time.
     */
    private SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
    
    public CommentChildListAdapter(Context context, List<CommentDTO> items) {
        super(context, items);
    }
    
    @Override
    protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.comment_list_item_child, null));
    }
    
    @Override
    protected void onBindViewHolder(Holder holder, int position) {
        CommentDTO item = getItem(position);
        holder.textViewComment.setText(item.getComment());
        // With no creation time, the time view is emptied.
        if (item.getCreatedOn() != null) {
            holder.textViewCreatedOn.setText(sdfTime.format(item.getCreatedOn()));
        } else {
            holder.textViewCreatedOn.setText("");
        }
        // Picasso loads the icon asynchronously, crops it to a circle with CircleTransform, and
        // shows the placeholder avatar while loading.
        Picasso.with(context).load(item.getIcon()).transform(new CircleTransform()).placeholder(R.drawable.comment_list_item_superior_avatar)
                .into(holder.imageViewSuperior);
    }
    
    /**
     * Child views of one reply row, looked up once at inflation.
     */
    static class Holder extends ViewHolder {
        public CommentAutoHeightTextView   textViewComment;
        public TextView           textViewCreatedOn;
        public ImageView          imageViewSuperior;
        
        public Holder(View view) {
            super(view);
            this.textViewComment = (CommentAutoHeightTextView) view.findViewById(R.id.text_view_comment_list_item_child_comment);
            this.textViewCreatedOn = (TextView) view.findViewById(R.id.text_view_comment_list_item_child_create_on);
            this.imageViewSuperior = (ImageView) view.findViewById(R.id.image_view_comment_list_item_child_superior_avatar);
        }
    }
}
