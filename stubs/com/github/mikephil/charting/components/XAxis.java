package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's XAxis. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        /**
         * Only BOTTOM here; the library has four more positions.
         */
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }
}
