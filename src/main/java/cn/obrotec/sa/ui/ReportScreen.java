package cn.obrotec.sa.ui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.adapter.FragmentTabAdapter;
import cn.obrotec.sa.ui.fragment.ReportHistoryFragment;
import cn.obrotec.sa.ui.fragment.ReportRetouchFragment;
import cn.obrotec.sa.ui.fragment.ReportWillingFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Personal report screen with three chart tabs and a refresh button.
 */
public class ReportScreen extends Screen implements View.OnClickListener {

    @InjectView(R.id.radio_group_report_screen)
    private RadioGroup radioGroup;

    @InjectView(R.id.image_view_report_screen_refresh)
    private ImageView imageViewRefresh;

    private FragmentTabAdapter fragmentTabAdapter;

    private ReportWillingFragment reportWillingFragment;

    private ReportHistoryFragment reportHistoryFragment;

    private ReportRetouchFragment reportRetouchFragment;

    @Override
    protected void initView() {
        setContentView(R.layout.report_screen);
        setScreenTitle("个人速报");
        registerTitleBack();
        reportWillingFragment = new ReportWillingFragment();
        reportHistoryFragment = new ReportHistoryFragment();
        reportRetouchFragment = new ReportRetouchFragment();
        // The list order defines the tab indices that onClick switches on: 0 willing, 1 history, 2
        // retouch.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(reportWillingFragment);
        fragments.add(reportHistoryFragment);
        fragments.add(reportRetouchFragment);

        fragmentTabAdapter = new FragmentTabAdapter(this, fragments, R.id.frame_layout_report_screen, radioGroup);
    }

    @Override
    protected void initData() {

        imageViewRefresh.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        NBSEventTrace.onClickEvent(view);

        switch (view.getId()) {
            case R.id.image_view_report_screen_refresh:
                // Refresh redraws only the chart of the currently selected tab. Other indices do
                // nothing.
                switch (fragmentTabAdapter.getCurrentTab()) {
                    case 0:
                        reportWillingFragment.showChart();
                        break;
                    case 1:
                        reportHistoryFragment.showChart();
                        break;
                    case 2:
                        reportRetouchFragment.showChart();
                        break;
                }
                break;
            default:
                break;
        }
    }
}
