/*
 * Builds the same value ranges as BarRenderer but turned sideways: the value range goes on the
 * horizontal axis and the entry's x band on the vertical one. Each rectangle is written as
 * (bottom, right, top, left), so slots one and three hold the value ends and slots two and four
 * the position band.
 */
package app.chart.lib.core.buffer;

import app.chart.lib.core.data.BarEntry;
import app.chart.lib.core.source.dataset.BarDataProvider;

/**
 * 和BarRenderer 对比整体思路是一致的，但是表示的意义不同
 */
public class HorizontalBarRenderer extends BarRenderer {

    /**
     * Stores the same settings as BarRenderer; only generateBuffer differs.
     */
    public HorizontalBarRenderer(int bufferSize, int bars, boolean combined) {
        super(bufferSize, bars, combined);
    }

    @Override
    public void generateBuffer(BarDataProvider dataProvider) {
        // Same animated limit as BarRenderer: only indices below entryCount × phaseX are drawn.
        float phasedDataSetCount = dataProvider.getEntryCount() * phaseX;
        float halfBarWidth = borderWidth / 2.f;

        for(int i = 0; i < phasedDataSetCount; i++) {
            BarEntry barEntry = dataProvider.getEntryForIndex(i);

            if(barEntry != null) {
                float currentX = barEntry.getX();
                float currentY = barEntry.getY();
                float[] vals = barEntry.getStackValues();

                if(!this.stacked || vals == null) {
                    /**
                     * 计算左右坐标
                     */
                    float left = currentX - halfBarWidth;
                    float right = currentX + halfBarWidth;
                    float top, bottom;

                    //表示 y轴向下扩大值增加，x轴向右扩大值增加
                    if(this.inverted) {
                        bottom = currentY >= 0.f ? currentY : 0.f;
                        top = currentY <= 0f ? currentY : 0.f;
                    } else {
                        top = currentY >= 0.f ? currentY : 0.f;
                        //y轴数据扩大方向(currentY > 0就是向上扩大)
                        bottom = currentY <= 0f ? currentY : 0.f;
                    }

                    //按动画进度缩放非零的一端
                    if(top > 0.f) {
                        // Only the nonzero end is scaled, so bars grow sideways from zero.
                        top *= phaseY;
                    } else {
                        bottom *= phaseY;
                    }

                    //水平方向：数值放在x轴，位置放在y轴
                    addBarVertices(bottom, right, top, left);
                } else {
                    //堆叠的柱子：正值累加，负值从负数总和处开始累加
                    float negY = -barEntry.getNegativeSum();
                    float posY = 0.f;

                    for(int k = 0; k < vals.length; k++) {
                        float value = vals[k];
                        float y, yStart;

                        // Values {2, −1, 5} with a negative sum of 1 give value ranges 0..2, −1..0
                        // and 2..7.
                        if(value >= 0.f) {
                            y = posY;
                            yStart = posY + value;
                            posY = yStart;
                        } else {
                            y = negY;
                            yStart = negY + Math.abs(value);
                            negY += Math.abs(value);
                        }

                        /**
                         * 计算左右坐标
                         */
                        float left = currentX - halfBarWidth;
                        float right = currentX + halfBarWidth;
                        float top, bottom;

                        //表示 y轴向下扩大值增加，x轴向右扩大值增加
                        if(this.inverted) {
                            // Inverted swaps the ends, so the larger value goes to the first slot
                            // and the smaller to the third.
                            bottom = y >= yStart ? y : yStart;
                            top = y <= yStart ? y : yStart;
                        } else {
                            top = y >= yStart ? y : yStart;
                            bottom = y <= yStart ? y : yStart;
                        }

                        //水平方向：数值放在x轴，位置放在y轴
                        addBarVertices(bottom * phaseY, right, top * phaseY, left);
                    }
                }
            }
        }
        // Rewinds the buffer position after the pass, as in BarRenderer.
        reset();
    }
}
