package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's ComponentBase (also the legend). */
public class ComponentBase {
    /** Drawing is not rebuilt. */
    public void setEnabled(boolean enabled) {
    }
}
