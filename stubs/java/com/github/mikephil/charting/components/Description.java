// Stand-in for MPAndroidChart's Description: the chart's description, which carries no text here.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
