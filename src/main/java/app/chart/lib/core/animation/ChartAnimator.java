/*
 * Holds the horizontal and vertical animation phases, both starting at 1, exposed through getters,
 * and keeps an update listener when one is passed to the constructor.
 */
package app.chart.lib.core.animation;

import android.animation.ValueAnimator;

/**
 * 自定义 Animator 类
 */
public class ChartAnimator {

    protected float phaseX = 1f;

    protected float phaseY = 1f;


    public ChartAnimator() {

    }

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.updateListener = listener;
    }

    public float getPhaseY() {
        return phaseY;
    }

    public float getPhaseX() {
        return phaseX;
    }

    /**
     * 动画改变监听
     */
    private ValueAnimator.AnimatorUpdateListener updateListener;

}
