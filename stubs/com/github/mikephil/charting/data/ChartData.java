package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for MPAndroidChart's ChartData: it keeps its data sets. */
public class ChartData {
    protected final List<LineDataSet> dataSets;

    protected ChartData(LineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        // An index out of range throws here; the library logs an error and adds nothing.
        dataSets.get(dataSetIndex).entries.add(entry);
    }

    public ILineDataSet getDataSetByIndex(int index) {
        // Out of range throws here; the library returns null.
        return dataSets.get(index);
    }

    public boolean removeEntry(Entry entry, int dataSetIndex) {
        return dataSets.get(dataSetIndex).entries.remove(entry);
    }

    /** The entries are counted when asked, so there is nothing to refresh. */
    public void notifyDataChanged() {
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
