// Stand-in for MPAndroidChart's XAxis: drawn as a line under the data, without labels.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /** No x labels are drawn, so there is nothing to keep from clipping. */
    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
