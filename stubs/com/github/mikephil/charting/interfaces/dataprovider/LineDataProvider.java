package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;

/**
 * Stand-in for MPAndroidChart's LineDataProvider: the chart as a fill formatter sees it.
 */
public interface LineDataProvider {
    YAxis getAxisLeft();
}
