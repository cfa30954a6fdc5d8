package app.chart.lib.core.buffer;

import static org.junit.Assert.assertArrayEquals;

import app.chart.lib.core.data.BarEntry;
import app.chart.lib.core.source.dataset.BarDataProvider;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class BarRendererTest {
    private static BarDataProvider data(BarEntry... entries) {
        List<BarEntry> list = Arrays.asList(entries);
        return new BarDataProvider() {
            @Override public int getEntryCount() { return list.size(); }
            @Override public BarEntry getEntryForIndex(int index) { return list.get(index); }
        };
    }

    private static float[] run(BarRenderer r, float phaseX, float phaseY, BarDataProvider data) {
        r.phaseX = phaseX;
        r.phaseY = phaseY;
        r.setBorderWidth(0.8f);
        r.generateBuffer(data);
        return r.buffer;
    }

    @Test
    public void plainBarsGrowFromTheAxisUnderPhaseY() {
        float[] b = run(new BarRenderer(8, 2, false), 1f, 0.5f, data(new BarEntry(1f, 4f), new BarEntry(2f, -4f)));
        assertArrayEquals(new float[]{0.6f, 2f, 1.4f, 0f, 1.6f, 0f, 2.4f, -2f}, b, 1e-5f);
    }

    @Test
    public void phaseXTrimsTheEntriesDrawn() {
        float[] b = run(new BarRenderer(12, 3, false), 0.5f, 1f,
                data(new BarEntry(0f, 1f), new BarEntry(1f, 2f), new BarEntry(2f, 3f)));
        // 3 * 0.5 = 1.5: entries 0 and 1 are drawn, the third slot stays empty
        assertArrayEquals(new float[]{-0.4f, 1f, 0.4f, 0f, 0.6f, 2f, 1.4f, 0f, 0f, 0f, 0f, 0f}, b, 1e-5f);
    }

    @Test
    public void stackedEntriesStackUpAndDownAndShrinkUnderPhaseY() {
        float[] b = run(new BarRenderer(12, 1, true), 1f, 0.5f, data(new BarEntry(0f, new float[]{2f, -2f, 4f})));
        assertArrayEquals(new float[]{-0.4f, 1f, 0.4f, 0f, -0.4f, 0f, 0.4f, -1f, -0.4f, 3f, 0.4f, 1f}, b, 1e-5f);
    }

    @Test
    public void invertedSwapsTopAndBottom() {
        BarRenderer r = new BarRenderer(4, 1, false);
        r.setInverted(true);
        assertArrayEquals(new float[]{-0.4f, 0f, 0.4f, 3f}, run(r, 1f, 1f, data(new BarEntry(0f, 3f))), 1e-5f);
    }

    @Test
    public void horizontalBarsPutTheValueOnTheXAxis() {
        HorizontalBarRenderer h = new HorizontalBarRenderer(8, 2, false);
        float[] b = run(h, 1f, 0.5f, data(new BarEntry(1f, 4f), new BarEntry(2f, -4f)));
        assertArrayEquals(new float[]{0f, 1.4f, 2f, 0.6f, -2f, 2.4f, 0f, 1.6f}, b, 1e-5f);
    }

    @Test
    public void horizontalStackedAndInverted() {
        HorizontalBarRenderer h = new HorizontalBarRenderer(8, 1, true);
        h.setInverted(true);
        float[] b = run(h, 1f, 1f, data(new BarEntry(0f, new float[]{1f, -3f})));
        assertArrayEquals(new float[]{1f, 0.4f, 0f, -0.4f, 0f, 0.4f, -3f, -0.4f}, b, 1e-5f);
    }
}
