// Stand-in for MPAndroidChart's Legend. The chart's only data set has no label, so no legend is
// drawn and the form is not kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm {
        LINE
    }

    public void setForm(LegendForm form) {
    }
}
