package fa;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** Stand-in for MPAndroidChart's LineDataSet, under the name its callers use: it keeps its entries. */
public class h_2 implements ja.c_2 {
    /** Mode */
    public enum a_2 {
        CUBIC_BEZIER
    }

    final List<Entry> entries;
    private final String label;
    private int color;
    private float lineWidth;
    private float circleRadius;
    private int circleColor;
    private int valueTextColor;
    private float valueTextSize;
    private a_2 mode;
    private boolean drawValues = true;
    private boolean drawFilled;
    private Drawable fillDrawable;

    public h_2(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public int U() {
        return entries.size();
    }

    public Entry m(int index) {
        return entries.get(index);
    }

    /** setColor(color) */
    public void c0(int color) {
        this.color = color;
    }

    /** setLineWidth(width) */
    public void p0(float width) {
        lineWidth = width;
    }

    /** setCircleRadius(radius) */
    public void s0(float radius) {
        circleRadius = radius;
    }

    /** setCircleColor(color) */
    public void r0(int color) {
        circleColor = color;
    }

    /** setValueTextColor(color) */
    public void e0(int color) {
        valueTextColor = color;
    }

    /** setValueTextSize(size) */
    public void f0(float size) {
        valueTextSize = size;
    }

    /** setMode(mode) */
    public void t0(a_2 mode) {
        this.mode = mode;
    }

    /** setDrawValues(enabled) */
    public void d0(boolean enabled) {
        drawValues = enabled;
    }

    /** setDrawFilled(filled) */
    public void n0(boolean filled) {
        drawFilled = filled;
    }

    /** setFillDrawable(drawable) */
    public void o0(Drawable drawable) {
        fillDrawable = drawable;
    }
}
