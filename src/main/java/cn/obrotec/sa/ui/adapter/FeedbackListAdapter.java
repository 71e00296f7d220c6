/*
 * Shows a feedback conversation as chat rows. An item whose isOpinion is true is drawn on the
 * right with the current user's avatar, name and time. Every other item is drawn on the left with
 * its time and a fixed label. Each row layout holds both halves, and onBindViewHolder shows one
 * half and hides the other. For items of type "image", Picasso loads the icon from a local file
 * when one exists at that path, and otherwise loads the path string itself, with an error drawable
 * as fallback; tapping the icon opens ImageViewScreen. One date formatter is shared by all binds.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dto.support.FeedbackDTO;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.ImageViewScreen;
import cn.obrotec.sa.ui.view.CircleTransform;
import cn.obrotec.sa.ui.view.FeedbackTransform;
import cn.obrotec.sa.util.StringUtil;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class FeedbackListAdapter extends HolderAdapter<FeedbackDTO, FeedbackListAdapter.Holder> {

	/**
	 * One formatter is reused for every row; a time of 14 March 14:05 prints as "03-14 14:05".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

	public FeedbackListAdapter(Context context, List<FeedbackDTO> messages) {
		super(context, messages);
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.feedback_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		final FeedbackDTO feedback = getItem(position);

		// A null isOpinion counts as false, so such items go to the left side.
		if (feedback.getIsOpinion() != null && feedback.getIsOpinion()) {
			holder.linearLayoutRight.setVisibility(View.VISIBLE);
			holder.linearLayoutLeft.setVisibility(View.GONE);
			// The avatar is loaded only when the current user has a non-blank image value, and it
			// is cropped by CircleTransform.
			if (StringUtil.isNotBlank(App.getCurrentUser().getImage())) {
				Picasso.with(context)
					.load(App.getCurrentUser().getImage())
					.transform(new CircleTransform())
					.into(holder.imageViewAvatar);
			}
			if (feedback.getCreatedOn() != null) {
				// The right label puts the name first and then the time, for example "Name 03-14
				// 14:05"; without a creation time only the name is shown.
				holder.textViewNameAndCreatedTimeRight.setText("" + App.getCurrentUser().getName() + " " + sdf.format(feedback.getCreatedOn()));
			}else {
				holder.textViewNameAndCreatedTimeRight.setText(App.getCurrentUser().getName());
			}
			
			/*显示顾问右边的图片*/
			if (feedback.getType().equals("image")) {
				// Only items of type "image" show the icon view; for any other type it is hidden
				// below.
				holder.imageViewIconRight.setVisibility(View.VISIBLE);
				// With no icon, the error drawable is loaded directly. It still goes through
				// FeedbackTransform(false), so it is shaped like a real right-side image.
				if (feedback.getIcon() == null) {
					Picasso.with(context)
						.load(R.drawable.feedback_list_screen_error_image)
						.transform(new FeedbackTransform(false))
						.into(holder.imageViewIconRight);
				}else {
					// An icon string that names an existing file is loaded as that file. Otherwise
					// the same string goes to Picasso.load(String), which treats it as a URI. Both
					// paths fall back to the error drawable if loading fails.
					File file = new File(feedback.getIcon());
					if (file.exists()) {
						Picasso.with(context)
							.load(file)
							.error(R.drawable.feedback_list_screen_error_image)
							.transform(new FeedbackTransform(false))
							.into(holder.imageViewIconRight);
					}else {
						Picasso.with(context)
							.load(feedback.getIcon())
							.error(R.drawable.feedback_list_screen_error_image)
							.transform(new FeedbackTransform(false))
							.into(holder.imageViewIconRight);
					}
				}
			}else {
				holder.imageViewIconRight.setVisibility(View.GONE);
			}
			
			// Empty content hides the text view, so an image-only item shows just the picture.
			if (StringUtil.isNotEmpty(feedback.getContent())) {
				holder.textViewContentRight.setVisibility(View.VISIBLE);
				holder.textViewContentRight.setText(feedback.getContent());
			}else {
				holder.textViewContentRight.setVisibility(View.GONE);
			}
			// The listener is only set when an icon exists; without one it is cleared, so a
			// recycled row keeps no listener from an earlier item.
			if (feedback.getIcon() != null)
				holder.imageViewIconRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImageViewScreen.class);
						// The viewer receives the item's image value under the extra "image_path".
						intent.putExtra("image_path", feedback.getImage());
						context.startActivity(intent);
					}
				});
			else
				holder.imageViewIconRight.setOnClickListener(null);
		}else {
			// Left side for every item not marked as the user's own: the right half is hidden and
			// the left half shown.
			holder.linearLayoutRight.setVisibility(View.GONE);
			holder.linearLayoutLeft.setVisibility(View.VISIBLE);
			if (feedback.getCreatedOn() != null) {
				// The left label puts the time first and then the fixed label; without a creation
				// time only the label is shown.
				holder.textViewNameAndCreatedTimeLeft.setText(sdf.format(feedback.getCreatedOn()) + " 客服");
			}else {
				holder.textViewNameAndCreatedTimeLeft.setText("客服");
			}
			
			/*显示客服左边的图片*/
			if (feedback.getType().equals("image")) {
				holder.imageViewIconLeft.setVisibility(View.VISIBLE);
				if (feedback.getIcon() == null) {
					Picasso.with(context)
						.load(R.drawable.feedback_list_screen_error_image)
						.transform(new FeedbackTransform(true))
						.into(holder.imageViewIconLeft);
				}else {
					File file = new File(feedback.getIcon());
					if (file.exists()) {
						Picasso.with(context)
						.load(file)
						.error(R.drawable.feedback_list_screen_error_image)
						.transform(new FeedbackTransform(true))
						.into(holder.imageViewIconLeft);
					}else {
						Picasso.with(context)
						.load(feedback.getIcon())
						.error(R.drawable.feedback_list_screen_error_image)
						.transform(new FeedbackTransform(true))
						.into(holder.imageViewIconLeft);
					}
				}
			}else {
				holder.imageViewIconLeft.setVisibility(View.GONE);
			}
			if (StringUtil.isNotEmpty(feedback.getContent())) {
				holder.textViewContentLeft.setVisibility(View.VISIBLE);
				holder.textViewContentLeft.setText(feedback.getContent());
			}else {
				holder.textViewContentLeft.setVisibility(View.GONE);
			}
			// As on the right, the listener is set only when an icon exists and is cleared
			// otherwise, so a recycled left icon does not open an earlier item's image.
			if (feedback.getIcon() != null)
				holder.imageViewIconLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImageViewScreen.class);
						intent.putExtra("image_path", feedback.getImage());
						context.startActivity(intent);
					}
				});
			else
				holder.imageViewIconLeft.setOnClickListener(null);
		}
	}
	
	/**
	 * Holds both halves of a chat row: the right half with its avatar and the left half, each with
	 * its own label, content text and icon.
	 */
	static class Holder extends ViewHolder {
		public TextView textViewNameAndCreatedTimeRight;
		public TextView textViewNameAndCreatedTimeLeft;
		public TextView textViewContentRight;
		public TextView textViewContentLeft;
		public ImageView imageViewAvatar;
		public LinearLayout linearLayoutRight;
		public LinearLayout linearLayoutLeft;
		public ImageView imageViewIconRight;
		public ImageView imageViewIconLeft;

		public Holder(View itemView) {
			super(itemView);

			textViewNameAndCreatedTimeRight = (TextView) itemView.findViewById(R.id.text_view_feedback_list_item_name_and_create_time_right);
			textViewNameAndCreatedTimeLeft = (TextView) itemView.findViewById(R.id.text_view_feedback_list_item_name_and_create_time_left);
			textViewContentRight = (TextView) itemView.findViewById(R.id.text_view_feedback_list_item_content_right);
			textViewContentLeft = (TextView) itemView.findViewById(R.id.text_view_feedback_list_item_content_left);
			imageViewAvatar = (ImageView) itemView.findViewById(R.id.image_view_feedback_list_item_avatar);
			linearLayoutRight = (LinearLayout) itemView.findViewById(R.id.linear_layout_feedback_list_item_right);
			linearLayoutLeft = (LinearLayout) itemView.findViewById(R.id.linear_layout_feedback_list_item_left);
			imageViewIconRight = (ImageView) itemView.findViewById(R.id.image_view_feedback_list_item_icon_right);
			imageViewIconLeft = (ImageView) itemView.findViewById(R.id.image_view_feedback_list_item_icon_left);
		}
	}
}
