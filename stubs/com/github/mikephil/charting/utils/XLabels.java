// Stand-in for MPAndroidChart's (old API) XLabels: nothing is drawn, so its settings are accepted and ignored.
package com.github.mikephil.charting.utils;

public class XLabels {

    public enum XLabelPosition {
        BOTTOM
    }

    public void setCenterXLabelText(boolean center) {
    }

    public void setPosition(XLabelPosition position) {
    }
}
