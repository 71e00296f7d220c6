/*
 * Fetches a customer report from the remote service and draws it as a grouped bar chart, with a
 * store-average bar and a sales-consultant bar for "this month" and "today". It also writes an
 * analysis sentence that compares the two monthly figures. initData configures a static,
 * non-interactive chart and calls showChart. showChart shows a loading dialog, and each of its
 * callbacks dismisses it. On failure the empty-text view becomes visible, and tapping it hides it
 * and calls showChart again.
 */
package cn.obrotec.sa.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.dto.report.CustomerReportDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.report.ReportRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;

import java.text.DecimalFormat;
import java.util.ArrayList;

import roboguice.inject.InjectView;

public class ReportWillingFragment extends StateFragment implements View.OnClickListener {

    @InjectView(R.id.bar_chart_report)
    private BarChart barChart;

    @InjectView(R.id.text_view_report_fragment_title)
    private TextView textViewTitle;

    @InjectView(R.id.text_view_report_fragment_empty)
    private TextView textViewEmpty;

    @InjectView(R.id.text_view_report_fragment_description)
    private TextView textViewDescription;

    @Override
    protected int getContentView() {
        return R.layout.report_fragment;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // The empty-text view doubles as a retry button, handled in onClick.
        textViewEmpty.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstance) {
        super.initData(savedInstance);

        textViewTitle.setText("新增客户平均数");

        // Both axes animate over 1500 ms each whenever the chart is drawn with data.
        barChart.animateXY(1500, 1500);
        barChart.setDrawVerticalGrid(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setDescriptionTextSize(20);
        barChart.getXLabels().setCenterXLabelText(true);
        barChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
        barChart.setDescription("");
        // Click, drag, focus, scale and double-tap zoom are all disabled, so the chart is
        // display-only.
        barChart.setClickable(false);
        barChart.setDragEnabled(false);
        barChart.setFocusable(false);
        barChart.setScaleEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);
        // An empty no-data text keeps the chart blank until the response arrives.
        barChart.setNoDataText("");
        // Bar value labels use one decimal place, for example 3 shows as "3.0".
        barChart.setValueFormatter(new MyFormatter());
        showChart();
    }

    public void showChart() {
        // The dialog stays up until onSuccess or onFailure dismisses it.
        UIUtil.showLoadingDialog(getActivity());

        ReportRemoteService.getInstance().customer(new AsyncCallBack<Response<CustomerReportDTO>>() {
            @Override
            public void onSuccess(final Response<CustomerReportDTO> response) {
                super.onSuccess(response);
                CustomerReportDTO data = response.getData();

                // X轴的值
                ArrayList<String> xVals = new ArrayList<String>();
                // Index 0 is the month and index 1 is today; the BarEntry x-indices below must
                // match this order.
                xVals.add("本月");
                xVals.add("本日");

                // Y轴的值
                ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
                ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();

                // The store average keeps its fraction through floatValue, so 3.5 plots as 3.5.
                yVals1.add(new BarEntry(null == data.getShop_average_month() ? 0f : data.getShop_average_month().floatValue(), 0));
                yVals1.add(new BarEntry(null == data.getShop_average_today() ? 0f : data.getShop_average_today().floatValue(), 1));
                // A missing figure shows as a 0 bar, as in the analysis below.
                yVals2.add(new BarEntry(null == data.getConsultant_month() ? 0 : data.getConsultant_month().intValue(), 0));
                // intValue drops any fraction from the consultant figure before it is plotted.
                yVals2.add(new BarEntry(null == data.getConsultant_today() ? 0 : data.getConsultant_today().intValue(), 1));

                BarDataSet set1 = new BarDataSet(yVals1, "店平均");
                set1.setColor(Color.rgb(249, 178, 50)); // 设置BarChart1的颜色
                BarDataSet set2 = new BarDataSet(yVals2, "销售顾问");
                set2.setColor(Color.rgb(55, 196, 248)); // 设置BarChart2的颜色

                ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
                dataSets.add(set1);
                dataSets.add(set2);

                // Two data sets over two x labels give two groups of two bars side by side.
                BarData barData = new BarData(xVals, dataSets);
                barChart.setData(barData);

                Legend l = barChart.getLegend();
                l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
                l.setXEntrySpace(7f);
                l.setYEntrySpace(5f);

                barChart.setNoDataText("");
                // invalidate forces a redraw so the new data and legend settings appear.
                barChart.invalidate();

                // 分析：
                float shopAverageMonth = 0.0f;
                if (null != data.getShop_average_month()) {
                    shopAverageMonth = data.getShop_average_month();
                }
                float consultantMonth = 0.0f;
                if (null != data.getConsultant_month()) {
                    consultantMonth = data.getConsultant_month().intValue();
                }

                // A positive difference means the consultant is below the store average, for
                // example 5.5 minus 3 is 2.5, which gives "低 2.5". A negative one such as 2.0
                // minus 4 is -2.0, which is negated and shown as "2.0" in the "exceeded" sentence.
                float value = shopAverageMonth - consultantMonth;
                String description = "";
                if (value > 0) {
                    description = "分析：您本月比店平均低 " + new MyFormatter().getFormattedValue(value) + "个新建客户。";
                } else if (value == 0.0f) {
                    description = "分析：您本月与店平均保持一致。 ";
                } else if (value < 0) {
                    description = "分析：您本月已超过店平均 " + new MyFormatter().getFormattedValue(-value) + "个新建客户。";
                }

                textViewDescription.setText(description);

                // The dialog is dismissed only after the chart and text are updated.
                UIUtil.dismissLoadingDialog();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                UIUtil.dismissLoadingDialog();
                UIUtil.toastLong(strMsg);
                // The empty view is reused as an error label, and tapping it reloads through
                // onClick.
                textViewEmpty.setVisibility(View.VISIBLE);
                textViewEmpty.setText("数据异常");
            }
        });
    }

    /**
     * Formats with the pattern "0.0" and is shared by the chart labels and the analysis text, for
     * example 2 becomes "2.0".
     */
    public class MyFormatter implements ValueFormatter {

        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        @Override
        public String getFormattedValue(float value) {

            return decimalFormat.format(value);
        }

    }

    @Override
    public void onClick(View view) {
        // The click is reported to the tracing agent before it is handled.
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.text_view_report_fragment_empty:
                // The view is hidden before reloading so it only reappears if the new request also
                // fails.
                textViewEmpty.setVisibility(View.GONE);
                showChart();
                break;
            default:
                break;
        }

    }

}
