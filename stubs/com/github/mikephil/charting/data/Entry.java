package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's Entry: one point of a data set. */
public class Entry {
    /**
     * No getX or getY here, unlike the library's Entry.
     */
    final float x;
    final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
