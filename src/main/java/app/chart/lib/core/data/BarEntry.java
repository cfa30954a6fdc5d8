/*
 * Holds one bar's x and y; for a stacked bar, y is the sum of its segments, so positive and
 * negative segments offset each other.
 */
package app.chart.lib.core.data;

/**
 * 一根柱子的数据：位置 x、数值 y，堆叠时还有各段的数值
 */
public class BarEntry {

    private final float x;

    private final float y;

    private final float[] stackValues;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
        this.stackValues = null;
    }

    public BarEntry(float x, float[] stackValues) {
        this.x = x;
        this.stackValues = stackValues;
        // Example: segments {3, -1, 2} give y = 4; an empty array gives y = 0.
        float sum = 0f;
        for (float v : stackValues) {
            sum += v;
        }
        this.y = sum;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float[] getStackValues() {
        return stackValues;
    }

    /**
     * 负值各段的绝对值之和
     */
    public float getNegativeSum() {
        // Example: segments {3, -1, -2} give 3; a bar built without segments gives 0.
        float sum = 0f;
        if (stackValues != null) {
            for (float v : stackValues) {
                if (v < 0f) {
                    sum += -v;
                }
            }
        }
        return sum;
    }
}
