// Stand-in for MPAndroidChart's (old API) BarEntry: one bar's value at an x index.
package com.github.mikephil.charting.data;

public class BarEntry {

    private final float val;
    private final int xIndex;

    public BarEntry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }
}
