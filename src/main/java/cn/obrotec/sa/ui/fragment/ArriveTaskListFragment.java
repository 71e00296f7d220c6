/*
 * Lists the current user's arrival tasks in a pull-to-refresh list, reading them from a local
 * store and refreshing that store from a remote service. initData first shows local data through
 * showDataAsyncTask(TYPE_INIT), and its onFinally starts the remote sync. LoadCallback parses the
 * result on a background thread, stores new customers, replaces the user's own tasks locally and
 * then sends a broadcast. uiRefreshReceiver, registered in initData and unregistered in onDestroy,
 * answers that broadcast by rereading local data as TYPE_SYNC. The type value passes through
 * loadData, LoadCallback and showDataAsyncTask and decides which empty or error views appear;
 * items and textViewCount are shared across these steps.
 */
package cn.obrotec.sa.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dto.contact.ArriveTaskDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.ArriveTaskRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.ArriveTaskListAdapter;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;
import cn.obrotec.sa.util.xlist.XListView.IXListViewListener;

import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArriveTaskListFragment extends StateFragment implements IXListViewListener, OnClickListener {

	private XListView listView;
	private ArriveTaskListAdapter adapter;
	/**
	 * Replaced both by the local read in showDataAsyncTask and by the sync thread; the adapter is
	 * fed from this field.
	 */
	private List<ArriveTask> items = new ArrayList<ArriveTask>();
	/**
	 * Badge owned by the caller and handed in through newInstance; showDataAsyncTask writes to it,
	 * so it must be set before data loads.
	 */
	private TextView textViewCount;

	/**
	 * Used both to send the sync result and to register the receiver; an extra "key_state" of
	 * "value_state_error" marks a failed sync.
	 */
	public static String ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH = "arrive_task_list_fragment_action_ui_refresh";

	public static ArriveTaskListFragment newInstance(TextView textViewCount) {
		ArriveTaskListFragment f = new ArriveTaskListFragment();
		f.setTextViewCount(textViewCount);
		return f;
	}

	public List<ArriveTask> getItems() {
		return items;
	}

	/**
	 * Serves as both the remote page size and the local read limit, and only page 0 is ever
	 * requested.
	 */
	private int PAGE_SIZE = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getContentView() {
		return R.layout.arrive_task_list_fragment;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		listView = (XListView) view.findViewById(R.id.list_view_arrive_task_list_fragment);
		listView.setXListViewListener(this);
		// With pull-up loading off, only pull-down refresh (onRefresh, TYPE_RELOAD) is reachable
		// from the list gestures.
		listView.setPullLoadEnable(false);

		view.findViewById(R.id.text_view_arrive_task_list_fragment_today).setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		// Posting defers these view swaps until the current main-thread message, including this
		// setup, has finished.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				dismissResultView();
				showLoadingView();
			}
		});
		// Local data is shown first; the remote sync starts from this task's onFinally.
		showDataAsyncTask(TYPE_INIT).execute();

		IntentFilter uiRefreshIntent = new IntentFilter();
		uiRefreshIntent.addAction(ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH);
		// Registered on the host activity and removed in onDestroy; the two calls must stay
		// paired.
		getActivity().registerReceiver(uiRefreshReceiver, uiRefreshIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(uiRefreshReceiver);
	}

	private BroadcastReceiver uiRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After every sync attempt, whether or not it succeeded, local data is reread as
			// TYPE_SYNC, so a failed sync still shows what is stored and can bring up the empty
			// view.
			dismissLoadingView();
			String state = intent.getStringExtra("key_state");
			if ("value_state_error".equals(state)) {
				UIUtil.toastLong("请检查网络连接");
			}
			showDataAsyncTask(TYPE_SYNC).execute();
			onRefreshComplete();
		}
	};

	/**
	 * Only TYPE_INIT swaps in the loading view; every type sends the same request, and the type
	 * travels in LoadCallback to steer the later UI.
	 */
	private void loadData(int type) {
		if (type == TYPE_INIT) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					dismissResultView();
					showLoadingView();
					UIUtil.dismissLoadingDialog();
				}
			});
		}
		ArriveTaskRemoteService.getInstance().arriveTasks(0, PAGE_SIZE, 2, new LoadCallback(type));
	}

	public void syncData() {
		loadData(TYPE_SYNC);
	}

	/**
	 * Rereads local data without touching the network; TYPE_RELOAD_LOCAL shows neither the empty
	 * nor the error view and starts no sync.
	 */
	public void refreshLocal() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				dismissResultView();
				showLoadingView();
			}
		});
		showDataAsyncTask(TYPE_RELOAD_LOCAL).execute();
	}

	@Override
	public void onRefresh() {
		loadData(TYPE_RELOAD);
	}

	@Override
	public void onLoadMore() {
		loadData(TYPE_NEXT);
	}

	/**
	 * Stops both list spinners and any loading dialog, so it is safe to call after any outcome.
	 */
	private void onRefreshComplete() {
		UIUtil.dismissLoadingDialog();
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	public TextView getTextViewCount() {
		return textViewCount;
	}

	public void setTextViewCount(TextView textViewCount) {
		this.textViewCount = textViewCount;
	}

	/**
	 * Builds a fresh task on each call, and the caller must execute it. call() loads the list and
	 * the overdue count, and the hooks then update the list, badge and result views according to
	 * type.
	 */
	private SafeAsyncTask<String> showDataAsyncTask(final int type) {
		SafeAsyncTask<String> showDataAsyncTask = new SafeAsyncTask<String>() {
			private long taskCountBeforeTodayOwn;

			@Override
			public String call() throws Exception {
				items = ArriveTaskService.getInstance().listOwn(0, PAGE_SIZE).getData();

				taskCountBeforeTodayOwn = ArriveTaskService.getInstance().countBeforeTodayOwn();
				return "";
			}

			protected void onSuccess(String t) throws Exception {
				super.onSuccess(t);
				// Only TYPE_SYNC shows the empty view, because after TYPE_INIT a sync is still
				// pending; its retry button restarts with TYPE_INIT.
				if (items == null || items.size() == 0) {
					textViewCount.setText("0");
					textViewCount.setVisibility(View.GONE);
					if (type == TYPE_SYNC) {
						showNoDataView(new OnClickListener() {
							@Override
							public void onClick(View view) {
								NBSEventTrace.onClickEvent(view);
								loadData(TYPE_INIT);
							}
						});
					}
				} else {
					dismissResultView();
				}

				// The adapter is created on the first successful load and refreshed in place
				// afterwards.
				if (adapter == null) {
					adapter = new ArriveTaskListAdapter(getActivity(), items);
					listView.setAdapter(adapter);
				} else {
					adapter.refreshList(items);
					adapter.notifyDataSetChanged();
				}

				// The badge is decided after the list branch, so a positive count shows it even
				// when the list is empty. Examples: 150 shows "...", 5 shows "5" and 0 hides the
				// badge.
				if (taskCountBeforeTodayOwn > 99) {
					textViewCount.setText("...");
					textViewCount.setVisibility(View.VISIBLE);
				} else if (taskCountBeforeTodayOwn > 0) {
					textViewCount.setText(taskCountBeforeTodayOwn + "");
					textViewCount.setVisibility(View.VISIBLE);
				} else {
					textViewCount.setVisibility(View.GONE);
				}
			}

			protected void onException(Exception e) throws RuntimeException {
				super.onException(e);
				// As with the empty view, the error view and its retry appear only for TYPE_SYNC.
				if (type == TYPE_SYNC) {
					showErrorView(new OnClickListener() {
						@Override
						public void onClick(View view) {
							NBSEventTrace.onClickEvent(view);
							loadData(TYPE_INIT);
						}
					});
				}
			}

			// Runs after success or failure. For TYPE_INIT it starts the remote sync, and with no
			// local data it shows a loading message while that sync runs.
			protected void onFinally() throws RuntimeException {

				UIUtil.dismissLoadingDialog();
				dismissLoadingView();

				if (type == TYPE_INIT) {
					loadData(TYPE_SYNC);
					if (items == null || items.size() == 0) {
						showLoadingView("本地数据为空，从服务器同步中");
					}
				}

				if (items != null && items.size() > 0)
					listView.setSelection(adapter.getTodayPosition());

			}
		};
		return showDataAsyncTask;
	}

	/**
	 * Carries the request type so a failed request can reread local data with the same type.
	 */
	class LoadCallback extends AsyncCallBack<Response<String>> {
		private int type;

		public LoadCallback(int type) {
			this.type = type;
		}

		@Override
		public void onSuccess(final Response<String> response) {
			super.onSuccess(response);
			// Parsing and database writes run on a new background-priority thread; results reach
			// the UI only through the broadcast, never by touching views here.
			new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					try {

						Page<ArriveTaskDTO> page = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<ArriveTaskDTO>>() {
						}.getType());

						List<ArriveTask> itemsNew = new ArrayList<>();
						List<Customer> customerNewList = new ArrayList<>();
						Map<String, Customer> customerNewMap = new HashMap<String, Customer>();

						if (page != null && page.getData() != null && page.getData().size() > 0) {

							Customer customer = null;

							for (ArriveTaskDTO arriveTaskDTO : page.getData()) {

								// Tasks whose customer is missing or has a null or empty id are
								// dropped and never saved.
								if (arriveTaskDTO.getCustomer() != null && arriveTaskDTO.getCustomer().getId() != null && !"".equals(arriveTaskDTO.getCustomer().getId())) {
									ArriveTask arriveTask = arriveTaskDTO.toArriveTask();
									itemsNew.add(arriveTask);

									// Customer lookup order: the local store by remote id, then
									// customers created earlier from this same page, then a new
									// one built from the DTO. Example: two tasks for the same
									// unknown customer X create X once, and the second task takes
									// it from the map.
									customer = CustomerService.getInstance().getByRemoteIdOwn(arriveTaskDTO.getCustomer().getId());

									if (customer == null) {
										customer = customerNewMap.get(arriveTask.getRemoteCustomerId());
									}

									if (customer == null) {
										customer = arriveTaskDTO.getCustomer().toCustomer();
										// A new customer without a consultant is assigned to the
										// current user.
										if (StringUtil.isEmpty(customer.getConsultantId())) {
											customer.setConsultantId(App.getCurrentUser().getId());
											customer.setConsultant(App.getCurrentUser().getName());
										}
										customerNewList.add(customer);
										customerNewMap.put(customer.getRemoteId(), customer);
									}

									arriveTask.setCustomer(customer);
								}
							}

							// New customers are saved before the tasks, and the next loop sets the
							// customer again on tasks whose customer id is still null.
							if (customerNewList != null && customerNewList.size() > 0) {
								CustomerService.getInstance().saveLists(customerNewList);
							}

							for (ArriveTask arriveTask : itemsNew) {
								if (arriveTask.getCustomerId() == null) {
									arriveTask.setCustomer(customerNewMap.get(arriveTask.getRemoteCustomerId()));
								}
							}

							// The user's own tasks are replaced as a whole, deleted then saved; an
							// empty or missing page also deletes them, leaving the local list
							// empty.
							ArriveTaskService.getInstance().deleteOwn();
							ArriveTaskService.getInstance().saveLists(itemsNew);

						} else {
							ArriveTaskService.getInstance().deleteOwn();
						}

						items = itemsNew;

						Intent intentRefresh = new Intent();
						intentRefresh.setAction(ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH);
						App.getApp().sendBroadcast(intentRefresh);

					} catch (Exception e) {
						Intent intentRefresh = new Intent();
						intentRefresh.putExtra("key_state", "value_state_error");
						intentRefresh.setAction(ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH);
						App.getApp().sendBroadcast(intentRefresh);
					}
				}
			}).start();
		}

		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			super.onFailure(t, errorNo, strMsg);
			dismissLoadingView();
			UIUtil.toastLong(strMsg);
			showDataAsyncTask(type).execute();
			onRefreshComplete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause; the two calls must use the same name.
		MobclickAgent.onPageStart("ArriveTaskListFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ArriveTaskListFragment");
	}

	/**
	 * Tapping the "today" label scrolls the list to the adapter's position for today, and only
	 * when the list has data.
	 */
	@Override
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.text_view_arrive_task_list_fragment_today:
			if (adapter != null && items != null && items.size() > 0)
				listView.setSelection(adapter.getTodayPosition());
			break;
		default:
			break;
		}
	}

}
