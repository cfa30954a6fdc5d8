package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description: the chart's description text, which the plain chart
 * does not draw.
 */
public class Description {
    public void setEnabled(boolean enabled) {
    }
}
