package fa;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for MPAndroidChart's ChartData, under the name its callers use: it keeps its data sets. */
public class e_2 {
    protected final List<h_2> dataSets;

    protected e_2(h_2... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    /** addEntry(entry, dataSetIndex) */
    public void a(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).entries.add(entry);
    }

    /** getDataSetByIndex(index) */
    public h_2 g(int index) {
        return dataSets.get(index);
    }

    /** removeEntry(entry, dataSetIndex) */
    public boolean u(Entry entry, int dataSetIndex) {
        return dataSets.get(dataSetIndex).entries.remove(entry);
    }

    /** notifyDataChanged(): the entries are counted when asked, so there is nothing to refresh. */
    public void t() {
    }

    /** getEntryCount() */
    public int j() {
        int count = 0;
        for (h_2 set : dataSets) {
            count += set.U();
        }
        return count;
    }
}
