// Stand-in for MPAndroidChart's (old API) ValueFormatter: turns a chart value into its label text.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
