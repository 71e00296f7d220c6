// Stand-in for MPAndroidChart's (old API) BarDataSet: a labelled list of bar entries. Nothing is drawn, so the
// look settings are accepted and ignored.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> yVals;
    private final String label;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public void setColor(int color) {
    }

    public void setColors(int[] colors) {
    }

    public void setStackLabels(String[] labels) {
    }

    public void setBarSpacePercent(float percent) {
    }
}
