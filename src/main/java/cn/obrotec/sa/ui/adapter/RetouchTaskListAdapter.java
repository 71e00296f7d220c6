/*
 * Binds follow-up call tasks to list rows, showing customer details, a source or countdown tip, a
 * history badge, a status label or cancel button, and a date badge. The constructor fixes today's
 * and tomorrow's midnight once, and every past, today or future check compares schedule dates
 * against those two values. dateTag runs parallel to items and must be rebuilt whenever the list
 * changes, since onBindViewHolder reads it by position. The cancel button opens a reason dialog
 * that calls cancelTask. On success, cancelTask marks the task locally and refreshes the list.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.RetouchTaskRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.ui.CustomerInfoScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * @description : 回访列表适配器
 */
@SuppressLint("SimpleDateFormat")
public class RetouchTaskListAdapter extends HolderAdapter<RetouchTask, RetouchTaskListAdapter.Holder> {

	/* ------------------------------ Inner Class ------------------------------ */

	static class Holder extends ViewHolder {

		/**
		 * Header holding the date badge, made visible only on the first row of each date group.
		 */
		public RelativeLayout relativeLayoutDate;

		public TextView textViewDate;

		public LinearLayout linearLayoutInfo;

		public TextView textViewName;

		public TextView textViewPhone;

		public TextView textViewCustomerLevel;

		public TextView textViewCarType;

		public TextView textViewSource;

		public ImageButton imageButtonPhone;

		public TextView textViewHistoryCount;

		public TextView textViewStatus;

		public TextView textViewCarName;

		public ImageButton imageButtonCancel;

		public Holder(View view) {
			super(view);
			relativeLayoutDate = (RelativeLayout) view.findViewById(R.id.relative_layout_retouch_task_list_item_date);
			textViewDate = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_date);
			linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linear_layout_retouch_task_list_item_info);
			textViewName = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_name);
			textViewPhone = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_phone);
			textViewCustomerLevel = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_customer_level);
			textViewCarType = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_car_type);
			textViewSource = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_tips);

			imageButtonPhone = (ImageButton) view.findViewById(R.id.image_button_retouch_task_list_item_phone);
			textViewHistoryCount = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_history_count);
			textViewStatus = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_status);
			textViewCarName = (TextView) view.findViewById(R.id.text_view_retouch_task_list_item_car_name);
			imageButtonCancel = (ImageButton) view.findViewById(R.id.image_button_retouch_task_list_item_cancel);
		}

	}

	/* ------------------------------ Properties ------------------------------ */

	private SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");

	/**
	 * Today's label in MM.dd form, taken when the adapter is built; rows whose dateTag equals it
	 * read "今天".
	 */
	private String today = sdf.format(new Date());

	/**
	 * Replaced in the constructor with local midnight at the start of today.
	 */
	private Date todayZero = new Date();

	/**
	 * Replaced in the constructor with the next midnight; schedule dates at or after it count as
	 * future.
	 */
	private Date tomorrowZero = new Date();

	/**
	 * One entry per item, in item order: the MM.dd text for the first item with that date, null
	 * for later items sharing it or items with no schedule date. For example, dates 03.01, 03.01,
	 * 03.02 give ["03.01", null, "03.02"].
	 */
	private List<String> dateTag = new ArrayList<String>();

	/**
	 * Color values resolved once from resources, used for the audit and reject status labels.
	 */
	private int colorAudit;

	private int colorReject;

	/* ------------------------------ Constructors ------------------------------ */

	public RetouchTaskListAdapter(Context context, List<RetouchTask> list) {
		super(context, list);

		// 获取今天0:00:00:00 和明天0:00:00:000
		Calendar c = Calendar.getInstance();
		// Zeroing every time field yields midnight; adding one DATE then gives the next midnight,
		// with Calendar handling month and year rollover.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		todayZero = c.getTime();
		c.add(Calendar.DATE, 1);
		tomorrowZero = c.getTime();

		// 初始化日期标签显示
		initDateTag();

		// 色值
		colorAudit = context.getResources().getColor(R.color.task_audit);
		colorReject = context.getResources().getColor(R.color.task_reject);
	}

	/* ------------------------------ Methods Override ------------------------------ */

	@Override
	public void refreshList(List<RetouchTask> list) {
		super.refreshList(list);

		// dateTag must be rebuilt after the list changes, or onBindViewHolder would read headers
		// by position from the old list.
		initDateTag();
	}

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewtype) {
		return new Holder(inflater.inflate(R.layout.retouch_task_list_item, null));
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected void onBindViewHolder(Holder holder, int position) {
		// Final so the click listeners below can capture this row's task.
		final RetouchTask item = getItem(position);

		// 回访来源
		holder.textViewSource.setBackgroundResource(R.drawable.common_tip_bg);
		holder.textViewSource.setTextColor(R.color.main);

		holder.linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	NBSEventTrace.onClickEvent(view);
	
				// The cast and startActivityForResult with request code 5 require the adapter's
				// context to be a FragmentActivity.
				Intent intent = new Intent(context, CustomerInfoScreen.class);
				intent.putExtra("key_customer_id", item.getCustomerId());
				((FragmentActivity) context).startActivityForResult(intent, MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
			}
		});

		if (item.getCustomer() != null) {
			// 姓名、电话
			holder.textViewName.setText(item.getCustomer().getName());
			holder.textViewPhone.setText(item.getCustomer().getPhone());

			// 车主等级
			if (item.getCustomer().getCustomerLevel() == null || item.getCustomer().getCustomerLevel().equals("未知")) {
				holder.textViewCustomerLevel.setVisibility(View.GONE);
			} else {
				holder.textViewCustomerLevel.setVisibility(View.VISIBLE);
				holder.textViewCustomerLevel.setText(item.getCustomer().getCustomerLevel());
			}

			// 车型车牌
			if (item.getCustomer().getCarType() != null) {
				try {
					// carType holds a JSON array of strings, and its last element becomes the car
					// name. A parse error or an empty array, where index -1 throws, lands in the
					// catch and hides the car type view.
					String[] types = NBSGsonInstrumentation.fromJson(new Gson(), item.getCustomer().getCarType(), String[].class);
					holder.textViewCarType.setVisibility(View.VISIBLE);
					holder.textViewCarType.setText(item.getCustomer().getCarNumber());
					holder.textViewCarName.setText(StringUtil.stringFilter(types[types.length - 1]));
				} catch (Exception e) {
					holder.textViewCarType.setVisibility(View.GONE);
				}
			} else {
				// Without a car type, both the plate view and the level view are hidden, and the
				// car name is cleared.
				holder.textViewCarName.setText("");
				holder.textViewCarType.setVisibility(View.GONE);
				holder.textViewCustomerLevel.setVisibility(View.GONE);
			}
		} else {
			// Rows with no customer show dashes in place of every field.
			holder.textViewName.setText("-");
			holder.textViewPhone.setText("-");
			holder.textViewCustomerLevel.setText("-");
			holder.textViewCustomerLevel.setVisibility(View.VISIBLE);
			holder.textViewCarType.setText("-");
			holder.textViewCarType.setVisibility(View.VISIBLE);
			holder.textViewCarName.setText("");
		}

		// 回访来源提示
		if (item.getSource() != null) {
			holder.textViewSource.setVisibility(View.VISIBLE);
			// "import" and "assuranceCustomerHistory" get fixed labels; any other source builds a
			// countdown tip from taskConfig.
			if (item.getSource().equals("import")) {
				holder.textViewSource.setText("导入");
				holder.textViewSource.setTextColor(context.getResources().getColor(R.color.main));
			} else if (item.getSource().equals("assuranceCustomerHistory")) {
				holder.textViewSource.setText("自建");
				holder.textViewSource.setTextColor(context.getResources().getColor(R.color.main));
			} else {
				String tips = "距到期";
				// taskIndex selects which configured day is highlighted in the tip.
				int index = item.getTaskIndex();

				// 解析任务配置
				// taskConfig is a JSON array of day values, and ".0" is removed so "3.0" shows as
				// "3". For example, ["1.0","3.0","7.0"] with index 1 yields 距到期1、<font
				// color="#33b5e5">3</font>、7天致电.
				String[] task = NBSGsonInstrumentation.fromJson(new Gson(), item.getTaskConfig(), String[].class);

				for (int i = 0; i < task.length; i++) {
					if (index == i) {
						tips += "<font color=\"#33b5e5\">" + task[i].replace(".0", "") + "</font>";
					} else {
						tips += task[i].replace(".0", "");
					}

					if (i != task.length - 1) {
						tips += "、";
					}
				}
				tips += "天致电";

				// Html.fromHtml turns the font tag into colored text.
				holder.textViewSource.setText(Html.fromHtml(tips));
				// Clears the tip background that was set at the top of the method for the
				// countdown form.
				holder.textViewSource.setBackgroundColor(Color.TRANSPARENT);
				holder.textViewSource.setTextColor(R.color.customer_tips_color);
			}
		} else {
			holder.textViewSource.setVisibility(View.GONE);
		}

		// 拨打电话
		holder.imageButtonPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
	NBSEventTrace.onClickEvent(v);
	
				// Disables the button for three seconds so repeated taps don't start several
				// calls; the Handler posts to the thread handling the click.
				v.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 3000);
				// The task id is stored in preferences before dialing, so it is already saved when
				// the dial screen opens.
				PreferencesUtil.putString("sp_retouch_task_id", item.getId());
				UIUtil.call(context, item.getCustomer() != null ? item.getCustomer().getPhone() : null);
			}
		});

		// 回访次数
		if (item.getHistoryCount() != null && item.getHistoryCount() > 0 && (item.getScheduleDate() == null || item.getScheduleDate().before(tomorrowZero))) {
			holder.textViewHistoryCount.setVisibility(View.VISIBLE);
			if (item.getHistoryCount() < 100) {
				holder.textViewHistoryCount.setText("" + item.getHistoryCount());
			} else {
				holder.textViewHistoryCount.setText("...");
			}
		} else {
			holder.textViewHistoryCount.setVisibility(View.GONE);
		}

		// 今天以后的不能拨打电话
		if (item.getScheduleDate() != null && item.getScheduleDate().getTime() >= tomorrowZero.getTime()) {
			holder.imageButtonPhone.setVisibility(View.INVISIBLE);
		} else {
			holder.imageButtonPhone.setVisibility(View.VISIBLE);
		}

		// 按钮状态
		if (item.getStatus().equals("审核中")) {
			holder.imageButtonCancel.setVisibility(View.GONE);
			holder.textViewStatus.setVisibility(View.VISIBLE);

			holder.textViewStatus.setText("审批中");
			holder.textViewStatus.setTextColor(colorAudit);
		} else if (item.getStatus().equals("已驳回")) {
			holder.imageButtonCancel.setVisibility(View.GONE);
			holder.textViewStatus.setVisibility(View.VISIBLE);

			holder.textViewStatus.setText("已驳回");
			holder.textViewStatus.setTextColor(colorReject);
		} else {
			holder.textViewStatus.setVisibility(View.GONE);

			// 今天以后的不能取消
			if (item.getScheduleDate() != null && item.getScheduleDate().getTime() >= tomorrowZero.getTime()) {
				holder.imageButtonCancel.setVisibility(View.INVISIBLE);
			} else {
				holder.imageButtonCancel.setVisibility(View.VISIBLE);
				holder.imageButtonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	NBSEventTrace.onClickEvent(v);
	
						// The dialog's save returns false on an empty reason so it stays open; it
						// returns true once cancelTask has been started.
						UIUtil.input(context, "请填写申请取消任务原因...", "确定", "取消", null, new UIUtil.InputDialogSaveListener() {
							@Override
							public boolean save(EditText editText) {
								if (editText.getText().toString().equals("")) {
									UIUtil.toastLong("请填写申请原因！");
									return false;
								} else {
									cancelTask(item, editText.getText().toString());
									return true;
								}
							}
						});
					}
				});
			}
		}

		// 日期分组
		if (item.getScheduleDate() != null) {
			// Only the first row of each date has a non-null tag, so the header appears once per
			// group; other rows use INVISIBLE to keep their alignment.
			if (dateTag.get(position) != null) {
				if (dateTag.get(position).equals(today)) {
					holder.textViewDate.setText("今天");
				} else {
					holder.textViewDate.setText(dateTag.get(position));
				}

				// 日期徽章颜色
				if (item.getScheduleDate().getTime() >= todayZero.getTime()) {
					holder.textViewDate.setBackgroundResource(R.drawable.common_circle_blue);
				} else {
					holder.textViewDate.setBackgroundResource(R.drawable.common_circle_red);
				}
				holder.relativeLayoutDate.setVisibility(View.VISIBLE);
			} else {
				holder.relativeLayoutDate.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.relativeLayoutDate.setVisibility(View.INVISIBLE);
		}
	}

	/* ------------------------------ Private Methods ------------------------------ */

	/**
	 * @description : 初始化日期标签
	 */
	private void initDateTag() {
		// contains checks the whole list, so each date gets a header only on its first occurrence,
		// even if rows with that date are not adjacent.
		dateTag = new ArrayList<String>();
		if (items != null && items.size() > 0) {
			for (RetouchTask retouchTask : items) {
				if (retouchTask.getScheduleDate() != null) {
					String date = sdf.format(retouchTask.getScheduleDate());
					if (dateTag.contains(date)) {
						dateTag.add(null);
					} else {
						dateTag.add(date);
					}
				} else {
					dateTag.add(null);
				}
			}
		}
	}

	/* ------------------------------ Public Methods ------------------------------ */

	/**
	 * @description : 获取今天所在的位置
	 * @return
	 */
	public int getTodayPosition() {
		// Chooses the first task scheduled today, else the first overdue task, else the last item,
		// and returns that index plus one. For example, items [overdue, today, future] pick index
		// 1 and return 2. An empty list gives 0.
		Integer todayPosition = null;

		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				RetouchTask retouchTask = items.get(i);
				if (retouchTask.getScheduleDate() != null && retouchTask.getScheduleDate().before(tomorrowZero) && retouchTask.getScheduleDate().getTime() >= todayZero.getTime()) {
					todayPosition = i;
					break;
				}
			}

			// 如果没有当天的数据，则获取待跟进数据
			if (todayPosition == null) {
				for (int i = 0; i < items.size(); i++) {
					RetouchTask retouchTask = items.get(i);
					if (retouchTask.getScheduleDate() != null && retouchTask.getScheduleDate().before(todayZero)) {
						todayPosition = i;
						break;
					}
				}
			}

			if (todayPosition == null) {
				todayPosition = items.size() - 1;
			}
			return todayPosition + 1;
		}
		return 0;
	}

	/* ------------------------------ Private Methods ------------------------------ */

	/**
	 * @description : 申请取消任务
	 * @param retouchTask
	 */
	private void cancelTask(final RetouchTask retouchTask, String cancelReason) {
		// The loading dialog opened here is dismissed in both callbacks.
		UIUtil.showLoadingDialog(context);
		RetouchTaskRemoteService.getInstance().cancelTask(retouchTask.getId(), cancelReason, new AsyncCallBack<Response<String>>() {
			@Override
			public void onSuccess(Response<String> response) {
				super.onSuccess(response);

				// Setting "审核中" locally makes the rebound row show the audit label. The task is
				// saved through RetouchTaskService, and refreshList redraws the rows and rebuilds
				// dateTag.
				retouchTask.setStatus("审核中");
				RetouchTaskService.getInstance().save(retouchTask);
				refreshList(items);
				UIUtil.dismissLoadingDialog();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);

				// On failure the server message is shown and the task is left unchanged.
				UIUtil.toastLong(strMsg);
				UIUtil.dismissLoadingDialog();
			}
		});
	}

}
