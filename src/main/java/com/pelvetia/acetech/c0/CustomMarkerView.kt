/*
 * Chart marker that shows the highlighted entry's y value as text.
 */
package com.pelvetia.acetech.c0

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.pelvetia.acesoft.R

/**
 * The chart marker of RecordFragment: shows the highlighted entry's value.
 */
class CustomMarkerView(context: Context?, layoutResource: Int) : MarkerView(context, layoutResource) {
    private val content: TextView = findViewById(R.id.tvContent)

    /**
     * Text is set before calling super, which measures and lays out the marker, so its size fits
     * the new value.
     */
    override fun refreshContent(e: Entry, highlight: Highlight?) {
        content.text = e.y.toString()
        super.refreshContent(e, highlight)
    }
}
