// Stand-in for MPAndroidChart's (old API) BarChart: a plain View that layouts can hold and that keeps the data it
// is given. No chart renderer is rebuilt, so the look settings below are accepted and draw nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;

public class BarChart extends View {

    private final Legend legend = new Legend();
    private final XLabels xLabels = new XLabels();
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setDescriptionTextSize(float size) {
    }

    public void setNoDataText(String text) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }
}
