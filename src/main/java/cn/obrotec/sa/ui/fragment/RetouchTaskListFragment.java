/*
 * Shows the current user's own retouch tasks from the local database in a pull-to-refresh list and
 * syncs them from the server page by page. showDataAsyncTask reads up to 500 own tasks and the
 * count of tasks before today, then binds the adapter and updates the count badge. loadData
 * requests one page, and LoadCallback parses it on a new background thread. On the first page it
 * deletes the own local tasks, saves the page's tasks and any new customers, then requests the
 * next page. After the last page or an error, a broadcast reaches uiRefreshReceiver, which rereads
 * the local data. On start, the local read with the INIT type finishes by starting a sync, and the
 * receiver is registered in initData and unregistered in onDestroy.
 */
package cn.obrotec.sa.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.dto.contact.RetouchTaskDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.RetouchTaskRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.RetouchTaskListAdapter;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetouchTaskListFragment extends StateFragment implements XListView.IXListViewListener,
        View.OnClickListener {

    /**
     * One action serves both outcomes; error broadcasts also carry key_state set to
     * "value_state_error".
     */
    public static String RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH = "retouch_task_list_fragment_action_ui_refresh";

    /**
     * Each local read replaces this list as a whole rather than appending to it.
     */
    private List<RetouchTask> items = new ArrayList<RetouchTask>();

    private XListView listView;

    private RetouchTaskListAdapter adapter;

    /**
     * PAGE_CURRENT and PAGE_COUNT are written by the sync worker thread and reset to 1 once all
     * pages are loaded or a page fails. syncing keeps a second sync from starting while one runs,
     * since the two would share them.
     */
    private int PAGE_SIZE = 50;

    private int PAGE_COUNT = 1;

    private int PAGE_CURRENT = 1;

    /**
     * Volatile because the sync worker thread clears it while the UI thread reads it in loadData.
     */
    private volatile boolean syncing;

    /**
     * Must be set, through newInstance, before a local read finishes, because onSuccess writes to
     * it.
     */
    private TextView textViewCount;

    /**
     * The count view is stored directly on the new instance and not in an arguments bundle.
     */
    public static RetouchTaskListFragment newInstance(TextView textViewCount) {
        RetouchTaskListFragment f = new RetouchTaskListFragment();
        f.setTextViewCount(textViewCount);
        return f;
    }

    /**
     * Returns the live list the adapter was last given, not a copy.
     */
    public List<RetouchTask> getItems() {
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentView() {
        return R.layout.retouch_task_list_fragment;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        listView = (XListView)view.findViewById(R.id.list_view_retouch_task_list_fragment);
        listView.setXListViewListener(this);
        // Only pull-down refresh is offered in the UI; loading more by pulling up is switched off.
        listView.setPullLoadEnable(false);

        view.findViewById(R.id.text_view_retouch_task_list_fragment_today).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstance) {
        super.initData(savedInstance);
        // Posted so the view switch runs on a later turn of the main looper.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                RetouchTaskListFragment.this.dismissResultView();
                RetouchTaskListFragment.this.showLoadingView();
            }
        });

        // A local read runs first so cached tasks show at once; its onFinally with the INIT type
        // then starts the server sync.
        showDataAsyncTask(TYPE_INIT).execute();

        IntentFilter uiRefreshIntent = new IntentFilter();
        uiRefreshIntent.addAction(RetouchTaskListFragment.RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH);
        // Registered on the activity, so it must stay paired with the unregister in onDestroy.
        getActivity().registerReceiver(uiRefreshReceiver, uiRefreshIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(uiRefreshReceiver);
    }

    private void loadData(final int type) {

        // A running sync ends with the broadcast or onFailure, which also ends this refresh.
        if (syncing) {
            return;
        }
        // Set before the request, so a pull refresh during the initial sync returns early instead
        // of sharing the page counters.
        syncing = true;

        // load and show loading view
        if (type == TYPE_INIT) {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    RetouchTaskListFragment.this.dismissResultView();
                    RetouchTaskListFragment.this.showLoadingView();
                    UIUtil.dismissLoadingDialog();
                }
            });
        }

        // Always starts at PAGE_CURRENT, which is 1 between syncs, and passes the constant 2
        // through as it is.
        RetouchTaskRemoteService.getInstance().retouchTasks(this.PAGE_CURRENT,
                this.PAGE_SIZE, 2, new LoadCallback(type));
    }

    /**
     * Starts a server sync of the SYNC type, whose empty and error views are the ones shown after
     * the server round trip.
     */
    public void syncData() {
        loadData(TYPE_SYNC);
    }

    /**
     * 刷新数据
     */
    public void refreshLocal() {
        // Rereads the local database only, without contacting the server.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                RetouchTaskListFragment.this.dismissResultView();
                RetouchTaskListFragment.this.showLoadingView();
            }
        });

        // update ui
        showDataAsyncTask(TYPE_RELOAD_LOCAL).execute();
    }

    public void onRefresh() {
        loadData(TYPE_RELOAD);
    }

    @Override
    public void onLoadMore() {
        loadData(TYPE_NEXT);
    }

    /**
     * Ends both the header and footer animations, and closes any loading dialog.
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

    private SafeAsyncTask<String> showDataAsyncTask(
            final int type) {

        SafeAsyncTask<String> showDataAsyncTask = new SafeAsyncTask<String>() {

            private long taskCountBeforeTodayOwn;

            @Override
            public String call() throws Exception {
                // Only the first 500 own tasks are read, so any beyond that are not listed.
                items = RetouchTaskService.getInstance().listOwn(0, 500).getData();
                taskCountBeforeTodayOwn = RetouchTaskService.getInstance().countBeforeTodayOwn();
                return "";
            }

            @Override
            protected void onSuccess(final String t) throws Exception {
                super.onSuccess(t);

                // The empty view is shown only after a sync; for the INIT type, onFinally shows a
                // "syncing from server" message instead.
                if ((items == null || items.size() == 0) && type == TYPE_SYNC) {
                    RetouchTaskListFragment.this.showNoDataView(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            // Retrying goes through the INIT path, which shows the full loading
                            // view again.
                            loadData(TYPE_INIT);
                        }
                    });
                }

                // update ui
                if (adapter == null) {
                    adapter = new RetouchTaskListAdapter(RetouchTaskListFragment.this
                            .getActivity(), items);
                    listView.setAdapter(adapter);
                } else {
                    adapter.refreshList(items);
                    adapter.notifyDataSetChanged();
                }

                // The badge shows "..." above 99, the number from 1 to 99, and is hidden at 0, for
                // example 120 shows "..." and 7 shows "7".
                if (taskCountBeforeTodayOwn > 99) {
                    textViewCount.setText("...");
                } else if (taskCountBeforeTodayOwn > 0) {
                    textViewCount.setText(taskCountBeforeTodayOwn + "");
                } else {
                    textViewCount.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // An error view is shown only for a sync; other types keep whatever the list
                // already shows.
                if (type == TYPE_SYNC) {
                    RetouchTaskListFragment.this.showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            loadData(TYPE_INIT);
                        }
                    });
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                UIUtil.dismissLoadingDialog();

                RetouchTaskListFragment.this.dismissLoadingView();

                // Chains the initial local display into a server sync; if nothing is cached, the
                // loading view stays up with a message saying the data is syncing.
                if (type == TYPE_INIT) {
                    loadData(TYPE_SYNC);
                    if (items == null || items.size() == 0) {
                        RetouchTaskListFragment.this
                                .showLoadingView("本地数据为空，从服务器同步中");
                    }
                }

                // Scrolls to the position the adapter reports for today.
                if (items != null && items.size() > 0) {
                    RetouchTaskListFragment.this.listView.setSelection(adapter
                            .getTodayPosition());
                }
            }
        };

        return showDataAsyncTask;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call is paired with onPageEnd in onPause so the analytics SDK records time spent on
        // this page.
        MobclickAgent.onPageStart("RetouchTaskListFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RetouchTaskListFragment");
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.text_view_retouch_task_list_fragment_today:
                // The jump to today works only once the list is bound and not empty.
                if (adapter != null && items != null && items.size() > 0) {
                    RetouchTaskListFragment.this.listView.setSelection(adapter.getTodayPosition());
                }
                break;
        }
    }

    /**
     * Carries the caller's type through every page of a sync, so each chained request reports with
     * the same type.
     */
    class LoadCallback
            extends AsyncCallBack<Response<String>> {
        private int type;

        public LoadCallback(int type) {
            this.type = type;
        }

        @Override
        public void onSuccess(final Response<String> response) {
            super.onSuccess(response);

            // Parsing and database writes run on a new background-priority thread, away from the
            // main thread.
            new Thread(new Runnable() {

                public void run() {

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        // convert response
                        Page<RetouchTaskDTO> page = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<RetouchTaskDTO>>() {
                        }.getType());
                        // This is recomputed on every page, for example 120 total tasks with 50
                        // per page gives ceil(2.4), which is 3 pages. A total of 0 gives 0 pages,
                        // so the check below ends the sync after the first page.
                        PAGE_COUNT = (int)Math.ceil((double)page.getTotalCount() / (double)PAGE_SIZE);
                        // Own tasks are deleted only once the first page has arrived, so a
                        // failed request keeps the local copy.
                        if (PAGE_CURRENT == 1) {
                            RetouchTaskService.getInstance().deleteOwn();
                        }

                        List<RetouchTask> itemsNew = new ArrayList<RetouchTask>();
                        // An empty page saves nothing, but the paging and ending steps below still
                        // run.
                        if (page != null && page.getData() != null && page.getData().size() > 0) {

                            // Customer remoteId unique
                            List<Customer> customerNewList = new ArrayList<Customer>();
                            Map<String, Customer> customerNewMap = new HashMap<String, Customer>();

                            for (RetouchTaskDTO retouchTaskDTO : page.getData()) {
                                // remote customer id not null
                                if (retouchTaskDTO.getCustomer() == null
                                        || retouchTaskDTO.getCustomer().getId() == null
                                        || "".equals(retouchTaskDTO.getCustomer().getId())) {
                                    continue;
                                }

                                RetouchTask retouchTask = retouchTaskDTO.toRetouchTask();
                                itemsNew.add(retouchTask);

                                // find customer in local db
                                Customer customer = CustomerService.getInstance()
                                        .getByRemoteIdOwn(retouchTaskDTO.getCustomer().getId());

                                // find customer in new list
                                if (customer == null) {
                                    customer = customerNewMap.get(retouchTask.getRemoteCustomerId());
                                }

                                if (customer == null) {
                                    // not found, create it
                                    customer = retouchTaskDTO.getCustomer()
                                            .toCustomer();

                                    // A new customer with no consultant is assigned to the current
                                    // user.
                                    if (StringUtil.isEmpty(customer.getConsultantId())) {
                                        customer.setConsultantId(App.getCurrentUser().getId());
                                        customer.setConsultant(App.getCurrentUser().getName());
                                    }

                                    customerNewList.add(customer);

                                    // temporary use in task
                                    customerNewMap
                                            .put(customer.getRemoteId(), customer);
                                }

                                retouchTask.setCustomer(customer);
                            }

                            // save customer
                            if (customerNewList != null && customerNewList.size() > 0) {
                                CustomerService.getInstance().saveLists(customerNewList);
                            }

                            // set task's local customer id
                            for (RetouchTask retouchTask : itemsNew) {
                                // A task whose customer id is still null is linked again to the
                                // map's customer for its remote id after that customer went
                                // through saveLists.
                                if (retouchTask.getCustomerId() == null) {// 临时客户Id
                                    // set from
                                    // temporary
                                    // customer
                                    retouchTask.setCustomer(customerNewMap.get(retouchTask.getRemoteCustomerId()));
                                }
                            }

                            // save task
                            RetouchTaskService.getInstance().saveLists(itemsNew);
                        }

                        // The next request is issued from this worker thread, so pages are fetched
                        // one after another and never in parallel.
                        if (PAGE_CURRENT < PAGE_COUNT) {
                            PAGE_CURRENT++;
                            // load next page
                            RetouchTaskRemoteService.getInstance().retouchTasks(
                                    PAGE_CURRENT, PAGE_SIZE, 2, new LoadCallback(type));
                        } else {
                            // Counters and the syncing flag are reset before the broadcast, so a
                            // refresh triggered after it may start a new sync.
                            PAGE_CURRENT = 1;
                            PAGE_COUNT = 1;
                            syncing = false;
                            Intent intentRefresh = new Intent();
                            intentRefresh.setAction(RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH);
                            App.getApp().sendBroadcast(intentRefresh);
                        }

                    } catch (Exception e) {
                        // Any parse or database exception ends the sync the same way but flags the
                        // broadcast as an error, and the receiver then toasts a network message.
                        PAGE_CURRENT = 1;
                        PAGE_COUNT = 1;
                        syncing = false;
                        Intent intentRefresh = new Intent();
                        intentRefresh
                                .putExtra("key_state", "value_state_error");
                        intentRefresh.setAction(RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH);
                        App.getApp().sendBroadcast(intentRefresh);
                    }
                }
            }).start();

        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);

            // A request failure ends the sync, shows the server message and rereads the local data
            // with the same type. With the INIT type, that reread's onFinally starts a sync
            // request again.
            RetouchTaskListFragment.this.dismissLoadingView();
            PAGE_CURRENT = 1;
            PAGE_COUNT = 1;
            syncing = false;

            UIUtil.toastLong(strMsg);

            showDataAsyncTask(type).execute();

            onRefreshComplete();
        }
    }

    /**
     * Runs on the main thread after each sync ends and rereads the local data with the SYNC type
     * so the empty or error views can appear.
     */
    private BroadcastReceiver uiRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            RetouchTaskListFragment.this.dismissLoadingView();

            if ("value_state_error".equals(intent.getStringExtra("key_state"))) {
                UIUtil.toastLong("请检查网络连接");
            }
            showDataAsyncTask(TYPE_SYNC).execute();
            onRefreshComplete();
        }
    };
}
