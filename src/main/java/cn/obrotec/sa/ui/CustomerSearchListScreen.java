/*
 * Lists the user's own customers whose data matches the search box and, when none match, looks a
 * typed phone number up on the server. initData first searches with empty text, then each edit
 * reruns the local search in a background task whose onSuccess stores the hits in items and feeds
 * them to one shared adapter, created on the first result and refreshed after that. The search
 * button reads items: only when it is null or empty does it turn the typed text into a phone
 * number and query the remote service. A found customer is saved locally and shown alone;
 * otherwise the user is offered the customer form prefilled with that phone.
 */
package cn.obrotec.sa.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.CustomerSearchListAdapter;
import cn.obrotec.sa.util.RegExUtil;
import cn.obrotec.sa.util.SafeAsyncTask;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class CustomerSearchListScreen extends Screen implements XListView.IXListViewListener{

    @InjectView(R.id.button_customer_search_list_screen_search)
    private Button buttonSearch;

    @InjectView(R.id.edit_text_customer_search_list_screen_search_data)
    private EditText editTextSearchData;

    @InjectView(R.id.list_view_customer_search_list_screen)
    private XListView listView;

    private CustomerSearchListAdapter adapter;
    /**
     * Latest local hits or the single customer from the server; null until the first search
     * returns, and the search button treats null and empty the same way.
     */
    private List<Customer> items;

    @Override
    protected void initView() {
        setContentView(R.layout.customer_search_list_screen);
        registerTitleBack();
        // Pull refresh and pull load-more are both switched off; the listener set next has only
        // empty callbacks.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);
        super.initView();
    }

    @Override
    protected void initData() {
        super.initData();
        registerTitleBack();
        // The dialog shown for the initial empty-text search is closed by that task's onFinally.
        UIUtil.showLoadingDialog(this);
        showDataAsyncTask("").execute();
        editTextSearchData.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Created inside afterTextChanged on the UI thread, so the handler posts back to
                // that thread, where the task is started.
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Every edit schedules its own search 200 ms later; earlier ones are not
                        // cancelled, so a fast typist starts one task per keystroke, and only a task
                        // whose text is still the one in the box shows its result.
                        showDataAsyncTask(editable.toString()).execute();
                    }
                },200);

            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * A new task is built for each search, and searchData is captured so onSuccess can compare it
     * with the text now in the box.
     */
    private SafeAsyncTask<List<Customer>> showDataAsyncTask(final String searchData) {
        return new SafeAsyncTask<List<Customer>>() {
            @Override
            public List<Customer> call() throws Exception {
                // Runs on the background thread and only returns its hits; onSuccess puts them in
                // the items field on the UI thread, where the search button reads it.
                return CustomerService.getInstance().searchOwn(searchData);
            }

            @Override
            protected void onSuccess(List<Customer> found) throws Exception {
                super.onSuccess(found);
                // A search for text the user has since changed is outdated: the later one shows.
                if (!searchData.equals(editTextSearchData.getText().toString())) {
                    return;
                }
                items=found;
                // The adapter is created only once; later results, local or remote, reuse it
                // through refreshList and notifyDataSetChanged.
                if (adapter==null){
                    adapter=new CustomerSearchListAdapter(CustomerSearchListScreen.this,items);
                    listView.setAdapter(adapter);
                }else {
                    adapter.refreshList(items);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                UIUtil.toastLong("数据获取失败");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success, failure and outdated results alike, so a loading dialog left
                // open by an earlier step is closed here too.
                UIUtil.dismissLoadingDialog();
            }
        };
    }

    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()){
            case R.id.button_customer_search_list_screen_search:
                // Query the server only when no local customer matches
                if (items!=null&&items.size()>0){
                    return;
                }
                // The trimmed text goes through stringFilter first and phoneNumber second, and
                // only the result of both is validated and sent.
                final String phone= StringUtil.phoneNumber(StringUtil.stringFilter(editTextSearchData.getText().toString().trim()));
                // Text that fails the phone check gets a centered toast and makes no network call.
                if (!RegExUtil.isSimplePhone(phone)){
                    UIUtil.toastCenter("请输入正确手机号码");
                    return;
                }
                UIUtil.showLoadingDialog(this);
                // Both callbacks close the loading dialog opened just above.
                CustomerRemoteService.getInstance().query(phone,new AsyncCallBack<Response<CustomerDTO>>(){
                    @Override
                    public void onSuccess(Response<CustomerDTO> response) {
                        super.onSuccess(response);
                        UIUtil.dismissLoadingDialog();
                        if (response!=null&&response.getData()!=null){
                            Customer customer=response.getData().toCustomer();
                            // Saving locally lets later local searches find this customer without
                            // asking the server again.
                            CustomerService.getInstance().save(customer);
                            // items now holds exactly one customer, so pressing search again
                            // returns at the guard above without a new query.
                            items=new ArrayList<Customer>();
                            items.add(customer);
                            if (adapter==null){
                                adapter=new CustomerSearchListAdapter(CustomerSearchListScreen.this,items);
                                listView.setAdapter(adapter);
                            }else {
                                adapter.refreshList(items);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            // A null response or one without data counts as not found. Confirming
                            // opens CustomerFormScreen with the phone under key_customer_phone and
                            // request code 1, and cancelling only closes the dialog.
                            UIUtil.confirm(CustomerSearchListScreen.this,null,"客户不存在，您可以创建此客户", "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent=new Intent(CustomerSearchListScreen.this,CustomerFormScreen.class);
                                    intent.putExtra("key_customer_phone", phone);
                                    startActivityForResult(intent,1);
                                }
                            }, "取消", null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        UIUtil.toastCenter("搜索失败");
                        UIUtil.dismissLoadingDialog();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd in onPause so the analytics start
        // and end events pair up.
        MobclickAgent.onPageStart("CustomerListScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CustomerListScreen");
        MobclickAgent.onPause(this);
    }

}
