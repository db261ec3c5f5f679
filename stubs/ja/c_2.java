package ja;

import com.github.mikephil.charting.data.Entry;

/** Stand-in for MPAndroidChart's ILineDataSet, under the name its callers use. */
public interface c_2 {
    /** getEntryCount() */
    int U();

    /** getEntryForIndex(index) */
    Entry m(int index);
}
