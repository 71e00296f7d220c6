/*
 * Shows one tab of the customer list, filled first from the local store and then refreshed from
 * the server. initData runs a local load task; when that initial load finishes it starts a server
 * request chosen by MainScreen.customerStatus. That request's callback parses the page on a new
 * thread, writes it into the local store through CustomerService.sync and broadcasts an action
 * tied to this tab's type. The broadcast receiver then rebuilds the adapter on the shared items
 * field and updates the count badge. The receiver must be registered in initData before any result
 * can arrive, and it is removed in onDestroy.
 */
package cn.obrotec.sa.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.ui.adapter.CustomerDealListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerExpireListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerLoseListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerWillingListAdapter;
import cn.obrotec.sa.ui.view.SideBar;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own pull-to-refresh listener and sort-button click handler; both lead back to
 * loadData or showDataAsyncTask.
 */
public class CustomerListFragment extends StateFragment implements XListView.IXListViewListener, View.OnClickListener {

    private XListView listView;
    private TextView textViewSort;
    private SideBar sideBar;

    /**
     * Either 按建卡时间 (card-creation time) or 按字母 (by letter), and passed to every adapter. Any other
     * value is shown as alphabetical in initView, and the first click then sets it to 按字母.
     */
    private String currentSort;
    /**
     * Picks the adapter in showDataAsyncTask and onRefreshComplete: 1 willing, 2 deal, 3 lose, 4
     * expire. Any other value leaves showDataAsyncTask's adapter unchanged; onRefreshComplete then
     * uses the expire one.
     */
    private int currentFragmentType;    //1 意向成交 2已续保 3已战败 4到期
    /**
     * Badge view owned by the host and not part of this fragment's layout, so it is only set
     * through newInstance or setTextViewCount; it must be non-null before any load completes.
     */
    private TextView textViewCount;


    /**
     * Every request asks for page 0 with this size, so one response carries up to 2000 records and
     * no later page is ever requested.
     */
    private int PAGE_SIZE = 2000;
    /**
     * Rebuilt after each load around the current items list; the side bar reads it to find section
     * positions.
     */
    private CustomerListAdapter<?> adapter;


    /**
     * Base broadcast action. The tab type is appended both when registering and when sending, so
     * each tab's receiver only hears the results of its own sync callbacks.
     */
    public static String CUSTOMER_LIST_FRAGMENT_ACTION_UI_REFRESH = "customer_list_fragment_action_ui_refresh";
    /**
     * Replaced wholesale rather than edited, by the local load task and by the sync thread, and
     * read on the UI thread; getItems returns whichever list is current at that moment.
     */
    private List<Customer> items = new ArrayList<Customer>();

    /**
     * Callers should use this factory; a plain constructor leaves the type at 0 and the badge view
     * null.
     */
    public static CustomerListFragment newInstance(int fragmentType, TextView textViewCount, String sort) {
        CustomerListFragment f = new CustomerListFragment();
        f.setTextViewCount(textViewCount);
        f.currentFragmentType = fragmentType;
        f.currentSort = sort;
        return f;
    }

    public List<Customer> getItems() {
        return items;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentView() {
        return R.layout.customer_list_fragment;
    }

    @Override
    protected void initView(final View view) {
        super.initView(view);
        listView = (XListView) view.findViewById(R.id.list_view_customer_list_fragment);
        listView.setXListViewListener(this);
        // Loading more is off because a single page of PAGE_SIZE records is fetched, so only
        // pull-to-refresh reaches onRefresh.
        listView.setPullLoadEnable(false);

        textViewSort = (TextView) view.findViewById(R.id.text_view_customer_list_fragment_sort);
        sideBar = (SideBar) view.findViewById(R.id.side_bar_customer_list_fragment);
        sideBar.setTextView((TextView) view.findViewById(R.id.text_view_customer_list_fragment_letter));
        sideBar.setOnTouchingLetterChangedListener(
                new SideBar.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // The adapter is null until the first non-empty local load or sync.
                        if (adapter != null) {
                            int position = adapter.getPositionForSection(s);
                            if (position != -1) {
                                // Header rows come before data rows in the list view, so the
                                // adapter position is shifted by their count.
                                listView.setSelection(position + listView.getHeaderViewsCount());
                            }
                        }
                    }
                });

        textViewSort.setOnClickListener(this);
        textViewSort.setVisibility(View.VISIBLE);
        // The button label names the other order, the one a tap switches to; the letter side bar
        // is only shown for alphabetical order.
        if ("按建卡时间".equals(currentSort)) {
            textViewSort.setText("按字母");
            sideBar.setVisibility(View.GONE);
        } else {
            textViewSort.setText("按建卡时间");
            sideBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void initData(final Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Posted to the main thread's queue, so the swap to the loading view happens after
        // initData has returned.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                dismissResultView();
                showLoadingView();
            }
        });
        // Local load first; because the type is TYPE_INIT, its onFinally then starts the server
        // sync.
        showDataAsyncTask(TYPE_INIT).execute();
        final IntentFilter uiRefreshIntent = new IntentFilter();
        // Registered here, before any sync can finish; the action matches the one LoadCallback
        // sends for this tab's type.
        uiRefreshIntent.addAction(CUSTOMER_LIST_FRAGMENT_ACTION_UI_REFRESH + currentFragmentType);
        getActivity().registerReceiver(uiRefreshReceiver, uiRefreshIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(uiRefreshReceiver);
    }

    private BroadcastReceiver uiRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Runs on the main thread after the sync thread has replaced items. On error, items
            // still holds the old list if parsing failed, or an empty list if the sync call itself
            // threw.
            dismissLoadingView();
            String state = intent.getStringExtra("key_state");
            if ("value_state_error".equals(state)) {
                UIUtil.toastLong("请检查网络连接");
            }
            onRefreshComplete();
        }

    };

    @Override
    public void onRefresh() {
        loadData(TYPE_RELOAD);
    }

    @Override
    public void onLoadMore() {
        loadData(TYPE_NEXT);
    }

    /**
     * Rebuilds the adapter from items and sets the badge: over 99 shows "...", 1 to 99 shows the
     * number, and 0 hides it. For example, 150 items show "..." and 42 items show "42".
     */
    private void onRefreshComplete() {
        UIUtil.dismissLoadingDialog();
        // The adapter follows the tab type, as in showDataAsyncTask, and is kept for the side bar.
        switch (currentFragmentType) {
            case Constants.Customer.FRAGMENT_TYPE_WILLING:
                adapter = new CustomerWillingListAdapter(getActivity(), items, currentSort);
                break;
            case Constants.Customer.FRAGMENT_TYPE_DEAL:
                adapter = new CustomerDealListAdapter(getActivity(), items, currentSort);
                break;
            case Constants.Customer.FRAGMENT_TYPE_LOSE:
                adapter = new CustomerLoseListAdapter(getActivity(), items, currentSort);
                break;
            default:
                adapter = new CustomerExpireListAdapter(getActivity(), items, currentSort);
                break;
        }
        listView.setAdapter(adapter);
        listView.stopRefresh();
        listView.stopLoadMore();
        if (items.size() > 99) {
            textViewCount.setText("...");
            textViewCount.setVisibility(View.VISIBLE);
        } else if (items.size() <= 99 && items.size() > 0) {
            textViewCount.setText(items.size() + "");
            textViewCount.setVisibility(View.VISIBLE);
        } else {
            textViewCount.setVisibility(View.GONE);
        }
    }

    public TextView getTextViewCount() {
        return textViewCount;
    }

    public void setTextViewCount(final TextView textViewCount) {
        this.textViewCount = textViewCount;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_view_customer_list_fragment_sort:
                // The dialog stays up until the local reload's callbacks dismiss it. The button
                // stays disabled until onSuccess re-enables it, so taps cannot start overlapping
                // reloads.
                UIUtil.showLoadingDialog(getActivity());
                if ("按字母".equals(currentSort)) {
                    sideBar.setVisibility(View.GONE);
                    currentSort = "按建卡时间";
                    textViewSort.setText("按字母");
                } else {
                    sideBar.setVisibility(View.VISIBLE);
                    currentSort = "按字母";
                    textViewSort.setText("按建卡时间");
                }
                textViewSort.setEnabled(false);
                // Only the local store is read again; the server is not queried when the order
                // changes.
                showDataAsyncTask(TYPE_RELOAD).execute();
                break;
            default:
                break;
        }
    }

    private void loadData(final int type) {
        // Only an initial load resets the screen to the loading view; refresh, next and sync keep
        // the current list visible while the request runs.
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
        // The query follows the status chosen on MainScreen, not this tab's type. timeScop is sent
        // one higher than the value listAll reads locally.
        if ("到期".equals(MainScreen.customerStatus)) {
            CustomerRemoteService.getInstance().queryTotal(0, PAGE_SIZE, MainScreen.timeScop + 1, new LoadCallback(type));
        } else if ("意向成交".equals(MainScreen.customerStatus)) {
            CustomerRemoteService.getInstance().queryWilling(0, PAGE_SIZE, MainScreen.timeScop + 1, new LoadCallback(type));
        } else if ("已续保".equals(MainScreen.customerStatus)) {
            CustomerRemoteService.getInstance().queryDeal(0, PAGE_SIZE, MainScreen.timeScop + 1, new LoadCallback(type));
        } else if ("已战败".equals(MainScreen.customerStatus)) {
            CustomerRemoteService.getInstance().queryLose(0, PAGE_SIZE, MainScreen.timeScop + 1, new LoadCallback(type));
        } else {
            CustomerRemoteService.getInstance().queryOther(0, PAGE_SIZE, MainScreen.timeScop + 1, new LoadCallback(type));
        }
    }

    /**
     * Remembers the load type so that a failure can reload local data with the same type.
     */
    class LoadCallback extends AsyncCallBack<Response<String>> {
        private int type;

        public LoadCallback(final int type) {
            this.type = type;
        }

        @Override
        public void onSuccess(final Response<String> response) {
            super.onSuccess(response);
            XLog.d("customer list->" + response);
            try {
                // Parsing and the database sync run on a new low-priority thread. Results return
                // to the views only through the broadcast, which the receiver handles on the main
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        try {
                            // The TypeToken keeps the generic Page<CustomerDTO> type so Gson can
                            // build the list of DTOs.
                            Page<CustomerDTO> page = Constants.GSON_SDF.fromJson(response.getData(),
                                    new TypeToken<Page<CustomerDTO>>() {
                                    }.getType());
                            items = new ArrayList<Customer>();

                            // The second argument to sync is a per-status code: 0 all, 1
                            // willing, 2 deal, 3 lose, 5 other.
                            if ("到期".equals(MainScreen.customerStatus)) {
                                items = CustomerService.getInstance().sync(page.getData(), Constants.Customer.FRAGMENT_TYPE_ALL);
                            } else if ("意向成交".equals(MainScreen.customerStatus)) {
                                items = CustomerService.getInstance().sync(page.getData(), Constants.Customer.FRAGMENT_TYPE_WILLING);
                            } else if ("已续保".equals(MainScreen.customerStatus)) {
                                items = CustomerService.getInstance().sync(page.getData(), Constants.Customer.FRAGMENT_TYPE_DEAL);
                            } else if ("已战败".equals(MainScreen.customerStatus)) {
                                items = CustomerService.getInstance().sync(page.getData(), Constants.Customer.FRAGMENT_TYPE_LOSE);
                            } else {
                                items = CustomerService.getInstance().sync(page.getData(), Constants.Customer.FRAGMENT_TYPE_OTHER);
                            }
                            // The success broadcast carries no key_state extra; the receiver
                            // treats only value_state_error as a failure.
                            Intent intentRefresh = new Intent();
                            intentRefresh.setAction(CUSTOMER_LIST_FRAGMENT_ACTION_UI_REFRESH + currentFragmentType);
                            App.getApp().sendBroadcast(intentRefresh);
                        } catch (Exception e) {
                            // Any parse or sync exception is reported with the error extra, which
                            // the receiver turns into a network-connection toast.
                            Intent intentRefresh = new Intent();
                            intentRefresh.putExtra("key_state", "value_state_error");
                            intentRefresh.setAction(CUSTOMER_LIST_FRAGMENT_ACTION_UI_REFRESH + currentFragmentType);
                            App.getApp().sendBroadcast(intentRefresh);
                        }
                    }

                }).start();
            } catch (Exception e) {
                // Only failures in creating or starting the thread land here; errors inside the
                // thread are handled by its own catch.
                UIUtil.toastLong("请检查网络连接");
            }
        }

        @Override
        public void onFailure(final Throwable t, final int errorNo, final String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            // Shows the server's message, then reloads the local store with this type, while
            // onRefreshComplete redraws from whatever items currently holds.
            dismissLoadingView();
            UIUtil.toastLong(strMsg);
            // If the failed type was TYPE_SYNC and the local store is empty, the reload shows the
            // no-data view with a retry.
            showDataAsyncTask(type).execute();
            onRefreshComplete();
        }

    }

    /**
     * Builds, but does not start, a task that reads the local store for MainScreen.timeScop and
     * shows the result. The type decides which extra views appear: TYPE_SYNC adds the no-data or
     * error view, and TYPE_INIT chains a server sync.
     */
    private SafeAsyncTask<String> showDataAsyncTask(final int type) {
        SafeAsyncTask<String> showDataAsyncTask = new SafeAsyncTask<String>() {

            @Override
            public String call() throws Exception {
                items = new ArrayList<Customer>();
                items = CustomerService.getInstance().listAll(MainScreen.timeScop);
                return "";
            }

            @Override
            protected void onSuccess(final String t) throws Exception {
                super.onSuccess(t);
                UIUtil.dismissLoadingDialog();
                dismissLoadingView();
                textViewSort.setEnabled(true);
                // An empty result leaves the previous adapter in place. Only after a sync does it
                // show the no-data view, whose retry runs a full initial load.
                if (items == null || items.size() == 0) {
                    if (type == TYPE_SYNC) {
                        showNoDataView(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadData(TYPE_INIT);
                            }
                        });
                    }
                } else {
                    switch (currentFragmentType) {
                        case Constants.Customer.FRAGMENT_TYPE_WILLING:
                            adapter = new CustomerWillingListAdapter(getActivity(), items, currentSort);
                            break;
                        case Constants.Customer.FRAGMENT_TYPE_DEAL:
                            adapter = new CustomerDealListAdapter(getActivity(), items, currentSort);
                            break;
                        case Constants.Customer.FRAGMENT_TYPE_LOSE:
                            adapter = new CustomerLoseListAdapter(getActivity(), items, currentSort);
                            break;
                        case Constants.Customer.FRAGMENT_TYPE_EXPIRE:
                            adapter = new CustomerExpireListAdapter(getActivity(), items, currentSort);
                            break;
                        default:
                            break;
                    }
                    listView.setAdapter(adapter);
                    if (items.size() > 99) {
                        textViewCount.setText("...");
                        textViewCount.setVisibility(View.VISIBLE);
                    } else if (items.size() <= 99 && items.size() > 0) {
                        textViewCount.setText(items.size() + "");
                        textViewCount.setVisibility(View.VISIBLE);
                    } else {
                        textViewCount.setVisibility(View.GONE);
                    }
                }
                // The badge is set again for every outcome, so an empty local result hides it even
                // when the adapter branch above was skipped.
                if (items.size() > 99) {
                    textViewCount.setText("...");
                    textViewCount.setVisibility(View.VISIBLE);
                } else if (items.size() <= 99 && items.size() > 0) {
                    textViewCount.setText(items.size() + "");
                    textViewCount.setVisibility(View.VISIBLE);
                } else {
                    textViewCount.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                super.onException(e);
                // Errors reading the local store show the error view only for TYPE_SYNC; other
                // types show nothing here.
                if (type == TYPE_SYNC) {
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadData(TYPE_INIT);
                        }
                    });
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                UIUtil.dismissLoadingDialog();
                dismissLoadingView();
                if (type == TYPE_INIT) {
                    if (items == null || items.size() == 0) {
                        showLoadingView("本地数据为空，从服务器同步中");
                    }
                    loadData(TYPE_SYNC);
                }
            }
        };
        return showDataAsyncTask;
    }

    /**
     * Public entry for a server sync that keeps the current list visible until the broadcast
     * arrives.
     */
    public void syncData() {
        loadData(TYPE_SYNC);
    }

    /**
     * Clears any no-data or error view and repeats the initial sequence: local load, then server
     * sync.
     */
    public void reloadData() {
        dismissResultView();
        showDataAsyncTask(TYPE_INIT).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
