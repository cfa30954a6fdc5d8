package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stand-in for MPAndroidChart's MarkerView: a view inflated from a layout that shows the value of
 * the highlighted entry of its chart.
 */
public class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) {
    }

    /**
     * Updates the marker's views for a highlighted entry; the plain chart highlights nothing, so
     * only a subclass's override calls this.
     */
    public void refreshContent(Entry e, Highlight highlight) {
    }
}
