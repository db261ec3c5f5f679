package fa;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet, under the name its callers use: it keeps its entries.
 * Drawing is not rebuilt, so its style setters change nothing.
 */
public class h_2 implements ja.c_2 {
    /** Mode */
    public enum a_2 {
        CUBIC_BEZIER
    }

    final List<Entry> entries;

    public h_2(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public int U() {
        return entries.size();
    }

    public Entry m(int index) {
        return entries.get(index);
    }

    /** setColor(color) */
    public void c0(int color) {
    }

    /** setLineWidth(width) */
    public void p0(float width) {
    }

    /** setCircleRadius(radius) */
    public void s0(float radius) {
    }

    /** setCircleColor(color) */
    public void r0(int color) {
    }

    /** setValueTextColor(color) */
    public void e0(int color) {
    }

    /** setValueTextSize(size) */
    public void f0(float size) {
    }

    /** setMode(mode) */
    public void t0(a_2 mode) {
    }

    /** setDrawValues(enabled) */
    public void d0(boolean enabled) {
    }

    /** setDrawFilled(filled) */
    public void n0(boolean filled) {
    }

    /** setFillDrawable(drawable) */
    public void o0(Drawable drawable) {
    }
}
