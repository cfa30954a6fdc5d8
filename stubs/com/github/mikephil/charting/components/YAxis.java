package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis: the value range the chart computes from its data.
 */
public class YAxis {
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Called by the chart when its data changes. */
    public void calculate(float dataMin, float dataMax) {
        axisMinimum = dataMin;
        axisMaximum = dataMax;
    }
}
