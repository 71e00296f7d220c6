// Stand-in for MPAndroidChart's (old API) Legend: nothing is drawn, so its settings are accepted and ignored.
package com.github.mikephil.charting.utils;

public class Legend {

    public enum LegendPosition {
        RIGHT_OF_CHART
    }

    public void setPosition(LegendPosition position) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public void setLegendLabels(String[] labels) {
    }
}
