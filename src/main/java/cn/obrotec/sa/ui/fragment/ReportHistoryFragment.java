/*
 * Fetches the user's history report and draws a grouped bar chart comparing the shop average with
 * this consultant for the month and for today, then writes a one-line analysis of the monthly gap.
 * initData sets up a fixed, non-interactive chart and calls showChart. showChart opens a loading
 * dialog and calls ReportRemoteService.history; the callback then either fills the chart and text
 * or shows a "data error" label. Tapping that label hides it and calls showChart again, so it
 * doubles as a retry control. MyFormatter renders chart values and the analysis number with one
 * decimal place.
 */
package cn.obrotec.sa.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.dto.report.HistoryReportDTO;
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

public class ReportHistoryFragment extends StateFragment implements View.OnClickListener {
	@InjectView(R.id.text_view_report_fragment_title)
	private TextView textViewTitle;
	@InjectView(R.id.bar_chart_report)
	private BarChart barChart;
	@InjectView(R.id.text_view_report_fragment_description)
	private TextView textViewDescription;
	@InjectView(R.id.text_view_report_fragment_empty)
	private TextView textViewEmpty;

	@Override
	protected int getContentView() {
		return R.layout.report_fragment;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		textViewEmpty.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		textViewTitle.setText("商谈客户平均数");
		// Both axes animate over 1500 ms; this is set before any data exists.
		barChart.animateXY(1500, 1500);
		barChart.setDrawVerticalGrid(false);
		barChart.setDrawGridBackground(false);
		barChart.setDrawBarShadow(false);
		barChart.setDescriptionTextSize(20.0f);
		barChart.getXLabels().setCenterXLabelText(true);
		barChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
		barChart.setDescription("");
		// The no-data text stays empty while loading and is replaced by a "no statistics" message
		// once data is set.
		barChart.setNoDataText("");
		barChart.setClickable(false);
		barChart.setDragEnabled(false);
		barChart.setFocusable(false);
		barChart.setScaleEnabled(false);
		barChart.setDoubleTapToZoomEnabled(false);
		// Every value label on the bars passes through MyFormatter, so a value of 12 is drawn as
		// "12.0".
		barChart.setValueFormatter(new MyFormatter());
		showChart();
	}

	public void showChart() {
		// Both callbacks dismiss this dialog, on success and on failure.
		UIUtil.showLoadingDialog(getActivity());
		ReportRemoteService.getInstance().history(new AsyncCallBack<Response<HistoryReportDTO>>() {

			@Override
			public void onSuccess(Response<HistoryReportDTO> response) {
				super.onSuccess(response);
				// 保存响应数据
				HistoryReportDTO historyReportDTO = response.getData();

				// Index 0 is "this month" and index 1 is "today"; the second BarEntry argument
				// below is this x index.
				ArrayList<String> xVals = new ArrayList<String>();
				xVals.add("本月");
				xVals.add("本日");

				ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
				ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
				// A missing month or today figure shows as a 0 bar, as in the analysis below.
				yVals1.add(new BarEntry(null == historyReportDTO.getShop_average_month() ? 0f : historyReportDTO.getShop_average_month().floatValue(), 0));
				yVals1.add(new BarEntry(null == historyReportDTO.getShop_average_today() ? 0f : historyReportDTO.getShop_average_today().floatValue(), 1));
				// Consultant figures are cut to whole numbers with intValue, so 4.7 is drawn as 4,
				// while the shop averages keep their fraction.
				yVals2.add(new BarEntry(null == historyReportDTO.getConsultant_month() ? 0 : historyReportDTO.getConsultant_month().intValue(), 0));
				yVals2.add(new BarEntry(null == historyReportDTO.getConsultant_today() ? 0 : historyReportDTO.getConsultant_today().intValue(), 1));

				// The two data sets ("shop average" and "sales consultant") share both x labels,
				// so each period shows one bar from each set side by side.
				BarDataSet set1 = new BarDataSet(yVals1, "店平均");
				set1.setColor(Color.rgb(249, 178, 50));
				BarDataSet set2 = new BarDataSet(yVals2, "销售顾问");
				set2.setColor(Color.rgb(55, 196, 248));
				ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
				dataSets.add(set1);
				dataSets.add(set2);

				BarData barData = new BarData(xVals, dataSets);

				barChart.setData(barData);
				Legend legend = barChart.getLegend();
				legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
				legend.setXEntrySpace(7f);
				legend.setYEntrySpace(5f);

				// Set after the data so the message appears only if the chart later has nothing to
				// draw.
				barChart.setNoDataText("暂无统计数据");
				barChart.invalidate();
				// 图表结束

				// 根据数据给一个说明
				float shopAverage_m = 0f;
				if (null != historyReportDTO.getShop_average_month()) {
					shopAverage_m = historyReportDTO.getShop_average_month();
				}
				float consultant_m = 0f;
				if (null != historyReportDTO.getConsultant_month()) {
					consultant_m = historyReportDTO.getConsultant_month().intValue();
				}
				// Shop monthly average minus consultant monthly count. For shop 5.4 and consultant
				// 3, cha is 2.4 and the text says the user is 2.4 below the average; for
				// consultant 7, cha is -1.6 and -cha prints "1.6 above".
				float cha = shopAverage_m - consultant_m;

				String hint = "";
				if (cha > 0) {
					hint = "分析：您本月比店平均低 " + new MyFormatter().getFormattedValue(cha) + "个商谈客户。";
				} else if (cha == 0) {
					hint = "分析：您本月与店平均保持一致。 ";
				} else if (cha < 0) {
					hint = "分析：您本月已超过店平均 " + new MyFormatter().getFormattedValue(-cha) + "个商谈客户。";
				}
				textViewDescription.setText(hint);

				barChart.setDescription("");
				UIUtil.dismissLoadingDialog();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On failure the chart keeps whatever it last showed; the server message is
				// toasted and the label is shown as a retry target.
				super.onFailure(t, errorNo, strMsg);
				UIUtil.dismissLoadingDialog();
				UIUtil.toastLong(strMsg);
				textViewEmpty.setVisibility(View.VISIBLE);
				textViewEmpty.setText("数据异常");
			}
		});
	}

	@Override
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.text_view_report_fragment_empty:
			textViewEmpty.setVisibility(View.GONE);
			showChart();
			break;

		default:
			break;
		}
	}

	/**
	 * Used both as the chart's value formatter and directly for the analysis text.
	 */
	public class MyFormatter implements ValueFormatter {

		DecimalFormat decimalFormat;

		public MyFormatter() {
			// The "0.0" pattern keeps one decimal place and rounds half-even, so 0.25 becomes
			// "0.2"; the decimal separator follows the default locale.
			decimalFormat = new DecimalFormat("0.0");
		}

		@Override
		public String getFormattedValue(float value) {
			return decimalFormat.format(value);
		}
	}
}
