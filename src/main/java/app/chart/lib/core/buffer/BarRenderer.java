/*
 * Fills the inherited float buffer with rectangles read from a BarDataProvider, four floats per
 * plain bar or per stack segment. generateBuffer visits the first entryCount × phaseX entries,
 * skips null entries, scales bar lengths by phaseY and calls reset() when done, so borderWidth and
 * inverted must be set before a pass.
 */
package app.chart.lib.core.buffer;

import app.chart.lib.core.data.BarEntry;
import app.chart.lib.core.source.dataset.BarDataProvider;

public class BarRenderer extends AbstractBuffer<BarDataProvider> {
    public BarRenderer(int bufferSize, int bars, boolean combined) {
        super(bufferSize);
        this.barCount = bars;
        this.stacked = combined;
    }

    protected int dataSetIndex = 0;
    protected int barCount = 1;
    protected boolean stacked = false;

    /**
     * 是否反转y轴 (y轴大致可理解为数值轴，向下扩大数值增加)
     */
    protected boolean inverted = false;

    /**
     * Full bar width: a bar at x spans x ± borderWidth/2, so the default 1 gives x−0.5 to x+0.5.
     */
    protected float borderWidth = 1.f;

    /**
     * 将bar的数据填充到 float[] buffer 里面去
     */
    protected void addBarVertices(float x1, float y1, float x2, float y2) {
        // Writes four floats at the shared index and advances it past them; reset() rewinds index
        // after a pass.
        buffer[index++]=x1;
        buffer[index++]=y1;

        buffer[index++]=x2;
        buffer[index++]=y2;
    }

    /**
     * 生成buffer
     */
    @Override
    public void generateBuffer(BarDataProvider dataProvider) {
        // 10 entries at phaseX 0.55 give a limit of 5.5, so indices 0 to 5 are drawn.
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
                        // Inverted puts the value on bottom: y = 5 gives bottom 5, top 0; y = −3
                        // gives top −3, bottom 0.
                        bottom = currentY >= 0.f ? currentY : 0.f;
                        top = currentY <= 0f ? currentY : 0.f;
                    } else {
                        //上面的点(数值大的点)，如果 currentY 大于或者等于0，则y轴坐标（数值大）为currentY，否则为0
                        top = currentY >= 0.f ? currentY : 0.f;
                        //y轴数据扩大方向(currentY > 0就是向上扩大)
                        bottom = currentY <= 0f ? currentY : 0.f;
                    }

                    //按动画进度缩放非零的一端
                    if(top > 0.f) {
                        // Only the end away from zero is scaled, so top 8 at phaseY 0.5 becomes 4;
                        // when top is 0 the bottom end is scaled instead.
                        top *= phaseY;
                    } else {
                        bottom *= phaseY;
                    }

                    addBarVertices(left, top, right, bottom);
                } else {
                    //堆叠的柱子：正值向上累加，负值从负数总和处开始累加
                    float negY = -barEntry.getNegativeSum();
                    float posY = 0.f;

                    for(int k = 0; k < vals.length; k++) {
                        float value = vals[k];
                        float y, yStart;

                        // A zero while posY or negY is still 0 gives a flat 0..0 segment; any
                        // other zero takes the positive branch and gives a flat segment at posY.
                        if(value == 0.f && (posY == 0.f || negY == 0.f)) {
                            //数值为0且与非零的柱子重叠时
                            y = value;
                            yStart = y;
                        } else if(value >= 0.f) {
                            y = posY;
                            yStart = posY + value;
                            posY = yStart;
                        } else {
                            y = negY;
                            yStart = negY + Math.abs(value);
                            negY += Math.abs(value);
                        }

                        float left = currentX - halfBarWidth;
                        float right = currentX + halfBarWidth;
                        float top, bottom;

                        if(this.inverted) {
                            bottom = y >= yStart ? y : yStart;
                            top = y <= yStart ? y : yStart;
                        } else {
                            top = y >= yStart ? y : yStart;
                            bottom = y <= yStart ? y : yStart;
                        }

                        // Both ends are scaled, so a stacked entry shrinks toward 0 and uses 4 ×
                        // vals.length slots.
                        addBarVertices(left, top * phaseY, right, bottom * phaseY);
                    }
                }
            }
        }
        //重置 buffer 的位置
        reset();
    }
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setDataSetIndex(int index) {
        this.dataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
