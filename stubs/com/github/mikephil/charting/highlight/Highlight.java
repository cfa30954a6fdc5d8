package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight: the highlighted point, as the marker's refreshContent takes it.
 */
public class Highlight {
}
