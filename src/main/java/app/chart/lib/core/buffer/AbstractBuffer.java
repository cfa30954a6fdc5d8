/*
 * Fixed-size float array that subclasses fill from their data through generateBuffer, advancing
 * index; reset rewinds index before the next fill.
 */
package app.chart.lib.core.buffer;

/**
 * 存放绘制用坐标的 float[] buffer，由子类按数据源填充
 */
public abstract class AbstractBuffer<T> {

    protected int index = 0;

    public final float[] buffer;

    protected float phaseX = 1f;

    protected float phaseY = 1f;

    public AbstractBuffer(int size) {
        index = 0;
        buffer = new float[size];
    }

    public abstract void generateBuffer(T data);

    /**
     * 重置 buffer 的位置
     */
    public void reset() {
        index = 0;
    }
}
