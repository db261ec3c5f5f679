package ea;

/**
 * Stand-in for MPAndroidChart's AxisBase, under the name its callers use. Drawing is not rebuilt,
 * so its style setters change nothing.
 */
public class a_2 extends b_2 {
    /** setTextColor(color) */
    public void h(int color) {
    }

    /** setDrawGridLines(enabled) */
    public void F(boolean enabled) {
    }

    /** setDrawAxisLine(enabled) */
    public void E(boolean enabled) {
    }

    /** setDrawLabels(enabled) */
    public void G(boolean enabled) {
    }

    /** setAxisMinimum(minimum) */
    public void D(float minimum) {
    }
}
