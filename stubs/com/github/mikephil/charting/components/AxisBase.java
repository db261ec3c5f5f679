package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's AxisBase. Drawing is not rebuilt, so its style setters change nothing. */
public class AxisBase extends ComponentBase {
    public void setTextColor(int color) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    /**
     * The minimum is dropped too; the library starts the axis at it.
     */
    public void setAxisMinimum(float minimum) {
    }
}
