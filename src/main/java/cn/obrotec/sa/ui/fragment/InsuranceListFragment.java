/*
 * Fetches one customer's insurance records from the remote service, stores them locally and lists
 * them. initData loads the customer and starts a TYPE_INIT request through loadData. LoadCallback
 * parses the response's string body as a page of DTOs, saves each converted record with the local
 * id matched by remote id, and sets an adapter over the converted records. Empty and failed
 * initial loads show a footer whose click retries, managed by showResultView and
 * dismissResultView.
 */
package cn.obrotec.sa.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.dto.contact.InsuranceDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.InsuranceRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.contact.InsuranceService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.InsuranceListAdapter;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class InsuranceListFragment extends StateFragment implements XListView.IXListViewListener, View.OnClickListener {
    public static String INSURANCE_INFO_LIST_FRAGMENT_ACTION_UI_REFRESH = "insurance_info_list_fragment_action_ui_refersh";

    /**
     * Set by newInstance; stays 0 on an instance created any other way.
     */
    private long customerId;

    private Customer customer;

    /**
     * Looked up by id in initView rather than injected.
     */
    private XListView listView;

    private TextView textViewFoot;

    /**
     * Filled from the local store in initData and replaced by the converted remote records on a
     * non-empty success, which is when the adapter is set.
     */
    private List<Insurance> insuranceList;

    private InsuranceListAdapter adapter;

    public static InsuranceListFragment newInstance(long custommerId) {
        InsuranceListFragment i = new InsuranceListFragment();
        i.customerId = custommerId;
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentView() {
        return R.layout.insurance_list_fragment;
    }


    @Override
    protected void initView(View view) {
        super.initView(view);
        listView = (XListView) view.findViewById(R.id.list_view_insurance_info_list_fragment);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Posted to run after initData returns; loadData(TYPE_INIT) posts its own dismiss-and-show
        // step as well.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingView();
                showLoadingView();
            }
        });
        insuranceList = InsuranceService.getInstance().listByCustomerId(customerId);
        initAllData();
    }

    /**
     * A missing customer only toasts; no request is made and the loading view posted above stays.
     */
    private void initAllData() {
        customer = CustomerService.getInstance().load(customerId);
        if (customer == null) {
            UIUtil.toastLong("数据加载失败");
        } else {
            showInsuranceList();
        }
    }

    private void showInsuranceList() {
        loadData(TYPE_INIT);
    }

    /**
     * customer must be non-null here because its remote id is read.
     */
    private void loadData(final int type) {
        if (type == TYPE_INIT) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissResultView();
                    showLoadingView();
                }
            });
        }
        InsuranceRemoteService.getInstance().view(2000,
                customer.getRemoteId(),
                new LoadCallback(type));
    }

    /**
     * The response carries the page as a JSON string, parsed here with Constants.GSON_SDF.
     */
    class LoadCallback extends AsyncCallBack<Response<String>> {
        private int type;

        public LoadCallback(int type) {
            this.type = type;
        }

        @Override
        public void onSuccess(Response<String> response) {
            super.onSuccess(response);
            dismissLoadingView();
            // A null body, or a page with no items, shows the "no data" footer only for TYPE_INIT;
            // page.getData() itself is read without a null check.
            if (response.getData() != null) {
                Page<InsuranceDTO> page = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<InsuranceDTO>>() {
                }.getType());
                if (page.getData().size() > 0) {
                    insuranceList = new ArrayList<>();
                    // The displayed list is built from the converted records, not reread from the
                    // store, so only records the server returned are shown.
                    for (InsuranceDTO insuranceDTO : page.getData()) {
                        Insurance insurance = insuranceDTO.toInsurance();
                        insurance.setCustomerId(customerId);
                        insurance.setCustomer(customer);
                        Insurance insuranceLocal = InsuranceService.getInstance().getByRemoteId(insurance.getRemoteId());
                        if (insuranceLocal != null) {
                            insurance.setId(insuranceLocal.getId());
                        }
                        insuranceList.add(insurance);
                        InsuranceService.getInstance().save(insurance);
                    }
                    listView.setAdapter(new InsuranceListAdapter(getActivity(), insuranceList));
                } else if (type == TYPE_INIT) {
                    showResultView(RESULT_NODATA, "无数据", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadData(TYPE_INIT);
                        }
                    });
                }
            } else if (type == TYPE_INIT) {
                showResultView(RESULT_NODATA, "无数据", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(TYPE_INIT);
                    }
                });
            }
            // Called after any footer is shown; this version does not remove the footer, so it
            // stays visible.
            onRefreshComplete();
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            dismissLoadingView();
            try {
                Response response = new Gson().fromJson(strMsg, Response.class);
                UIUtil.toastLong(response.getMessage());
            } catch (Exception e) {
                UIUtil.toastLong("请检查网络连接");
            }
            if (type == TYPE_INIT) {
                showResultView(RESULT_ERROR, "数据异常", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(TYPE_INIT);
                    }
                });
            }
            onRefreshComplete();
        }
    }

    /**
     * Leaves any footer in place, unlike dismissResultView.
     */
    private void onRefreshComplete() {
        listView.stopRefresh();
        listView.stopLoadMore();
        UIUtil.dismissLoadingDialog();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onRefresh() {
        // This and onLoadMore reuse loadData with types that show no loading view and no empty or
        // error footer.
        loadData(TYPE_RELOAD);
    }

    @Override
    public void onLoadMore() {
        loadData(TYPE_NEXT);
    }

    /**
     * Adds the footer once and then only updates its text, click action and drawable.
     */
    @Override
    public void showResultView(int result, String text, View.OnClickListener l) {
        if (textViewFoot == null) {
            textViewFoot = new TextView(getActivity());
            listView.addFooterView(textViewFoot);
        }
        textViewFoot.setOnClickListener(l);
        textViewFoot.setText(text);
        textViewFoot.setGravity(Gravity.CENTER);
        if (result == RESULT_NODATA) {
            textViewFoot.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_reload, 0, 0);
        } else if (result == RESULT_ERROR) {
            textViewFoot.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_reload, 0, 0);
        }
    }

    @Override
    public void dismissResultView() {
        // Nulling lets the next showResultView add a fresh footer.
        if (textViewFoot != null) {
            listView.removeFooterView(textViewFoot);
            textViewFoot = null;
        }
    }

}
