/*
 * Gives a bar chart its entries by count and index.
 */
package app.chart.lib.core.source.dataset;

import app.chart.lib.core.data.BarEntry;

/**
 * 柱状图的数据源
 */
public interface BarDataProvider {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);
}
