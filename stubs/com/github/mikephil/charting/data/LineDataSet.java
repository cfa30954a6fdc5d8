package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: the entries of one line with its colour and width,
 * which the plain LineChart stand-in draws; the app's other look settings are taken and not kept.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 2.5f;

    /**
     * The label is dropped here; MPAndroidChart keeps it for the legend.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    /**
     * This setter and the look setters below store nothing in this stub, so the drawn line never
     * shows circles, fills or dashes; MPAndroidChart keeps each value for its renderer.
     */
    public void setCircleColor(int color) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setFillColor(int color) {
    }

    public void setFillDrawable(Drawable drawable) {
    }

    public void setFillFormatter(IFillFormatter formatter) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setFormLineDashEffect(DashPathEffect effect) {
    }

    public void setFormLineWidth(float width) {
    }

    public void setFormSize(float size) {
    }
}
