// Stand-in for MPAndroidChart's LineData: the chart's data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();

    /** Values are not drawn. */
    public void setValueTextColor(int color) {
    }

    /** Null when there is no data set at index. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(entry);
    }

    /** Nothing is derived from the entries ahead of drawing, so there is nothing to update. */
    public void notifyDataChanged() {
    }

    /** The number of entries in all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
