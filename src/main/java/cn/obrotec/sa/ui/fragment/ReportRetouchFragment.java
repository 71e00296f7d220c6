/*
 * Fetches the phone-task report, charts planned tasks against tasks actually done as two bars in
 * one data set, and states the completion rate as a percentage. initData sets up a fixed,
 * non-interactive chart and calls showChart. showChart opens a loading dialog and calls
 * ReportRemoteService.retouch. On success it derives the numbers, fills the chart and text, and
 * hides the error label; on failure it shows that label, and tapping it hides the label and calls
 * showChart again.
 */
package cn.obrotec.sa.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.dto.report.RetouchReportDTO;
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
import com.github.mikephil.charting.utils.XLabels;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;

import java.text.DecimalFormat;
import java.util.ArrayList;

import roboguice.inject.InjectView;

public class ReportRetouchFragment extends StateFragment implements View.OnClickListener {

	/**
	 * Both colours go to the single data set, so the planned and actual bars can be told apart
	 * without a second set.
	 */
	public static final int[] COLORS = new int[] { Color.rgb(249, 178, 50), Color.rgb(55, 196, 248) };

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
		textViewTitle.setText("电话任务记录数量");
		barChart.animateXY(1500, 1500);
		barChart.setDrawVerticalGrid(false);
		barChart.setDrawGridBackground(false);
		barChart.setDrawBarShadow(false);
		// Values are drawn above the bars with the chart's default formatting, since no custom
		// formatter is set here.
		barChart.setDrawYValues(true);
		barChart.setDescriptionTextSize(20.0f);
		barChart.getXLabels().setCenterXLabelText(true);
		barChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
		barChart.setDescription("");
		barChart.setClickable(false);
		barChart.setDragEnabled(false);
		barChart.setFocusable(false);
		barChart.setScaleEnabled(false);
		barChart.setDoubleTapToZoomEnabled(false);
		barChart.setNoDataText("");
		showChart();
	}

	public void showChart() {
		UIUtil.showLoadingDialog(getActivity());
		ReportRemoteService.getInstance().retouch(new AsyncCallBack<Response<RetouchReportDTO>>() {

			@Override
			public void onSuccess(Response<RetouchReportDTO> response) {
				super.onSuccess(response);
				RetouchReportDTO retouchReportDTO = response.getData();

				// A missing planned count gives 0; otherwise the count is cut to an int.
				float planNumber = 0;
				if (null != retouchReportDTO.getRetouchPlanCount()) {
					planNumber = retouchReportDTO.getRetouchPlanCount().intValue();
				}

				// Actual equals planned minus the not-done count, so plan 10 and not-done 3 give
				// 7; a missing not-done count treats every planned task as done.
				float actualNumber = planNumber;
				if (null != retouchReportDTO.getRetouchNotCount()) {
					actualNumber = planNumber - retouchReportDTO.getRetouchNotCount();
				}

				// A server-supplied not-done rate takes priority, so 0.3 gives 0.7. Without it the
				// rate is actual/planned (7/10 = 0.7), and a plan of 0 leaves the rate at 0
				// instead of dividing by zero.
				float completeRate = 0;
				if (null != retouchReportDTO.getRetouchNotRate()) {
					completeRate = 1 - retouchReportDTO.getRetouchNotRate();
				} else {
					if (planNumber != 0) {
						completeRate = actualNumber / planNumber;
					}
				}

				ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
				// Bar heights are truncated toward zero, so a fractional actual count such as 6.5
				// is drawn as 6.
				yVals1.add(new BarEntry(Float.valueOf(planNumber).intValue(), 0));
				yVals1.add(new BarEntry(Float.valueOf(actualNumber).intValue(), 1));

				// The data set's own label is empty; the names come from the stack labels here and
				// the legend labels set below.
				BarDataSet set1 = new BarDataSet(yVals1, "");
				set1.setColors(COLORS);
				set1.setStackLabels(new String[] { "计划任务", "实际任务" });
				// A 75% bar space makes the two bars narrow within their slots.
				set1.setBarSpacePercent(75f);

				ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
				dataSets.add(set1);

				ArrayList<String> xVals = new ArrayList<String>();
				xVals.add("计划任务");
				xVals.add("实际任务");

				BarData barData = new BarData(xVals, dataSets);

				barChart.setData(barData);
				Legend legend = barChart.getLegend();
				legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
				legend.setXEntrySpace(7f);
				legend.setYEntrySpace(5f);
				legend.setLegendLabels(new String[] { "计划任务", "实际任务" });

				barChart.invalidate();
				// 图表结束

				DecimalFormat percentDf = new DecimalFormat("0.0%");
				textViewDescription.setText("您现在的任务完成率为" + percentDf.format(completeRate));
				// Success hides the error label, so a retry that succeeds clears it even if it was
				// shown again.
				textViewEmpty.setVisibility(View.GONE);
				UIUtil.dismissLoadingDialog();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The loading dialog is closed before the server message is toasted and the "data
				// error" label is shown as a retry target.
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

}
