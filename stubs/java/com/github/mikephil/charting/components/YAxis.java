// Stand-in for MPAndroidChart's YAxis: a fixed value range, with labels and grid lines.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float minimum = 0f;
    private float maximum = 100f;

    public enum AxisDependency {
        LEFT
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    /** No zero line is drawn. */
    public void setDrawZeroLine(boolean enabled) {
    }

    /** No limit lines are drawn. */
    public void setDrawLimitLinesBehindData(boolean enabled) {
    }
}
