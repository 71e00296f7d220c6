/*
 * Shows the contact history of a customer, one History record per row. A row shows the other
 * user's name when the record belongs to someone other than the current user, the contact date and
 * time, a voice icon and duration, and an action icon. An action icon is first chosen from the
 * reason or, failing that, from retouchOn, and then a known tracking state may replace it. The
 * tracking state also decides whether a changes line is shown and when an empty description is
 * hidden. Because rows are recycled, visibilities are reset on each bind.
 */
package cn.obrotec.sa.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.StringUtil;

import java.util.List;

public class HistoryListAdapter extends HolderAdapter<History, HistoryListAdapter.Holder> {

	public HistoryListAdapter(Context context, List<History> histories) {
		super(context, histories);
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.history_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		History history = getItem(position);
		// The name is shown only for records with a user whose name differs from the current
		// user's; the user's own records hide it.
		if (history.getUser() != null && !history.getUser().getName().equals(App.getCurrentUser().getName())) {
			holder.textViewName.setText(history.getUser().getName());
			holder.textViewName.setVisibility(View.VISIBLE);
		} else
			holder.textViewName.setVisibility(View.GONE);
		// Date and time are formatted separately with Constants.SDF_MD and SDF_HM. With no contact
		// time both texts are cleared, and the views are made visible again.
		if (history.getContactOn() != null) {
			holder.textViewCreateOnDate.setText(Constants.SDF_MD.format(history.getContactOn()));
			holder.textViewCreateOnTime.setText(Constants.SDF_HM.format(history.getContactOn()));
		}
		else {
			holder.textViewCreateOnDate.setText("");
			holder.textViewCreateOnTime.setText("");
			holder.textViewCreateOnDate.setVisibility(View.VISIBLE);
			holder.textViewCreateOnTime.setVisibility(View.VISIBLE);
		}
		// The voice section needs a record with a name and a duration. The play icon also needs
		// the uploaded flag set to true and a non-empty play URL, so a record that is not uploaded
		// shows its duration but no icon.
		if (history.getVoiceRecord() != null && history.getVoiceRecord().getName() != null && history.getVoiceRecord().getDuration() != null) {
			if (history.getVoiceRecord().getIsUploaded() != null && history.getVoiceRecord().getIsUploaded() && StringUtil.isNotEmpty(history.getVoiceRecord().getPlayUrl()))
				holder.imageViewVoice.setVisibility(View.VISIBLE);
			else
				holder.imageViewVoice.setVisibility(View.GONE);
			String time = "";
			// Duration is in seconds split into minutes and seconds, e.g. 125 gives "2' 5''", 60
			// gives "1' " without seconds, and 0 gives an empty string.
			if (history.getVoiceRecord().getDuration()/60 > 0)
				time = time + history.getVoiceRecord().getDuration() / 60 +"' ";
			if (history.getVoiceRecord().getDuration()%60 > 0)
				time = time + history.getVoiceRecord().getDuration() % 60 +"''";
			holder.textViewDuration.setText(time);
			holder.textViewDuration.setVisibility(View.VISIBLE);
		}
		else {
			holder.imageViewVoice.setVisibility(View.GONE);
			holder.textViewDuration.setVisibility(View.GONE);
		}
		// Each known reason string maps to a drawable, and two of them share contact_list_create.
		// A null or unknown reason falls back to retouchOn: non-null gives the outgoing icon and
		// null gives the arrival icon.
		if (history.getReason() != null && history.getReason().equals("自建"))
			holder.imageViewAct.setImageResource(R.drawable.contact_list_create);
		else if(history.getReason() != null && history.getReason().equals("到店")) 
			holder.imageViewAct.setImageResource(R.drawable.contact_list_arrive);
		else if(history.getReason() != null && history.getReason().equals("来电")) 
			holder.imageViewAct.setImageResource(R.drawable.contact_list_in);
		else if(history.getReason() != null && history.getReason().equals("去电")) 
			holder.imageViewAct.setImageResource(R.drawable.contact_list_out);
		else if(history.getReason() != null && history.getReason().equals("备注")) 
			holder.imageViewAct.setImageResource(R.drawable.contact_list_create);
		else if(history.getRetouchOn() != null) 
			holder.imageViewAct.setImageResource(R.drawable.contact_list_out);
		else 
			holder.imageViewAct.setImageResource(R.drawable.contact_list_arrive);
			
		
		// A recycled row may have hidden the description; it shows again unless a branch below hides it.
		holder.textViewDescription.setVisibility(View.VISIBLE);
		// A non-empty tracking state shows the changes line and may replace the action icon chosen
		// above.
		if (history.getTrackState() != null && StringUtil.isNotEmpty(history.getTrackState()) && !"".equals(history.getTrackState())) {
			String status = history.getTrackState();
			holder.textViewChanges.setVisibility(View.VISIBLE);
			// For this state the changes line shows the lose reason, followed by the remark in
			// parentheses when one exists: reason "X" with remark "Y" gives "X(Y)".
			if ("申请战败".equals(status)) {
				if (history.getLoseReasonRemark() != null && !"".equals(history.getLoseReasonRemark()))
					holder.textViewChanges.setText(history.getLoseReason() + "(" + history.getLoseReasonRemark() + ")");
				else 
					holder.textViewChanges.setText(history.getLoseReason());
			}else {
				holder.textViewChanges.setText(status);
			}
			// Only these three states replace the icon; any other state keeps the one picked from
			// the reason.
			if ("已续保".equals(status))
				holder.imageViewAct.setImageResource(R.drawable.contact_list_deal);
			else if ("意向成交".equals(status))
				holder.imageViewAct.setImageResource(R.drawable.contact_list_willing);
			else if ("申请战败".equals(status))
				holder.imageViewAct.setImageResource(R.drawable.contact_list_lose);
			// With a tracking state, an empty or null description hides the description line.
			if (history.getDescription() != null && !"".equals(history.getDescription()))
				holder.textViewDescription.setText(history.getDescription());
			else
				holder.textViewDescription.setVisibility(View.GONE);
		}else {
			// Without a tracking state, a voice record hides an empty description. Otherwise the
			// description is set as it is, and a null value leaves the TextView empty but still
			// visible.
			holder.textViewChanges.setVisibility(View.GONE);
			if (history.getVoiceRecord() != null && history.getVoiceRecord().getName() != null && history.getVoiceRecord().getDuration() != null) {
				if (history.getDescription() != null && !"".equals(history.getDescription()))
					holder.textViewDescription.setText(history.getDescription());
				else
					holder.textViewDescription.setVisibility(View.GONE);
			}else {
				holder.textViewDescription.setText(history.getDescription());
			}
		}
	}

	/**
	 * Caches the history row's child views, found once by id.
	 */
	static class Holder extends ViewHolder {

		public TextView textViewName;
		public TextView textViewCreateOnDate;
		public TextView textViewCreateOnTime;
		public ImageView imageViewAct;
		public ImageView imageViewVoice;
		public TextView textViewDuration;
		public TextView textViewDescription;
		public TextView textViewChanges;

		public Holder(View itemView) {
			super(itemView);

			textViewName = (TextView) itemView.findViewById(R.id.text_view_history_list_item_name);
			textViewCreateOnDate = (TextView) itemView.findViewById(R.id.text_view_history_list_item_create_on_date);
			textViewCreateOnTime = (TextView) itemView.findViewById(R.id.text_view_history_list_item_create_on_time);
			imageViewAct = (ImageView) itemView.findViewById(R.id.image_view_history_list_item_reason);
			imageViewVoice = (ImageView) itemView.findViewById(R.id.image_view_history_list_item_voice);
			textViewDuration = (TextView) itemView.findViewById(R.id.text_view_history_list_item_duration);
			textViewDescription = (TextView) itemView.findViewById(R.id.text_view_history_list_item_description);
			textViewChanges = (TextView) itemView.findViewById(R.id.text_view_history_list_item_changes);
		}
	}
}
