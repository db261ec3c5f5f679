package ea;

/** Stand-in for MPAndroidChart's AxisBase, under the name its callers use; drawing is not rebuilt. */
public class a_2 extends b_2 {
    protected int textColor;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean drawLabels = true;
    protected float axisMinimum;

    /** setTextColor(color) */
    public void h(int color) {
        textColor = color;
    }

    /** setDrawGridLines(enabled) */
    public void F(boolean enabled) {
        drawGridLines = enabled;
    }

    /** setDrawAxisLine(enabled) */
    public void E(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** setDrawLabels(enabled) */
    public void G(boolean enabled) {
        drawLabels = enabled;
    }

    /** setAxisMinimum(minimum) */
    public void D(float minimum) {
        axisMinimum = minimum;
    }
}
