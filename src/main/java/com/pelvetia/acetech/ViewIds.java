package com.pelvetia.acetech;

import com.pelvetia.acesoft.R;

/**
 * View ids under the names the screens use; each equals the R.id of the same view, so clicks can
 * be compared against either.
 */
public final class ViewIds {
    public static final int CHART = R.id.chart;
    public static final int calculation = R.id.calculation;
    public static final int calculation2 = R.id.calculation2;
    public static final int caliber_et = R.id.caliber_et;
    public static final int clear = R.id.clear;
    public static final int clear2 = R.id.clear2;
    public static final int energy_density_result = R.id.energy_density_result;
    public static final int energy_et = R.id.energy_et;
    public static final int energy_result = R.id.energy_result;
    public static final int ft_sec = R.id.ft_sec;
    public static final int ft_sec_2 = R.id.ft_sec_2;
    public static final int m_sec = R.id.m_sec;
    public static final int m_sec_2 = R.id.m_sec_2;
    public static final int speed_et = R.id.speed_et;
    public static final int speed_result = R.id.speed_result;
    public static final int weight2_et = R.id.weight2_et;
    public static final int weight_et = R.id.weight_et;

    private ViewIds() {
    }
}
