package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ea.b_2;
import ea.c_2;
import ea.h_2;
import fa.e_2;

/**
 * Stand-in for MPAndroidChart's LineChart, which no registry serves: a view that keeps its data.
 * Drawing the chart is not rebuilt, so its style and viewport setters change nothing.
 */
public class LineChart extends View {
    private final b_2 legend = new b_2();
    private final ea.g_2 xAxis = new ea.g_2();
    private final h_2 axisLeft = new h_2();
    private final h_2 axisRight = new h_2();
    private fa.g_2 data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDescription(c_2 description) {
    }

    public b_2 getLegend() {
        return legend;
    }

    public ea.g_2 getXAxis() {
        return xAxis;
    }

    public h_2 getAxisLeft() {
        return axisLeft;
    }

    public h_2 getAxisRight() {
        return axisRight;
    }

    public void setData(fa.g_2 data) {
        this.data = data;
    }

    public e_2 getData() {
        return data;
    }

    public void setVisibleXRangeMaximum(float maximum) {
    }

    /** notifyDataSetChanged() */
    public void n() {
        invalidate();
    }

    /** moveViewToX(x) */
    public void K(float x) {
    }
}
