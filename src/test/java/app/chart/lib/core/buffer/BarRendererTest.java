/*
 * Checks the floats that BarRenderer and HorizontalBarRenderer write into their public buffer for
 * a list of bar entries, under the two phase factors, stacking and inversion. Each test builds a
 * renderer whose first constructor argument equals the expected buffer's length, then run sets the
 * phases and width and calls generateBuffer, and the whole buffer is compared within 1e-5, four
 * floats per bar or stack segment.
 */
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

    private static float[] run(BarRenderer renderer, float phaseX, float phaseY, BarDataProvider data) {
        renderer.phaseX = phaseX;
        renderer.phaseY = phaseY;
        // The 0.8 set here is the width of every bar in the expected buffers: a bar at x spans x -
        // 0.4 to x + 0.4.
        renderer.setBorderWidth(0.8f);
        renderer.generateBuffer(data);
        return renderer.buffer;
    }

    @Test
    public void plainBarsGrowFromTheAxisUnderPhaseY() {
        // Each bar is left, top, right, bottom: (1, 4) at phaseY 0.5 gives 0.6, 2, 1.4, 0, and the
        // negative (2, -4) keeps its top at 0 and puts its bottom at -2.
        float[] buffer = run(new BarRenderer(8, 2, false), 1f, 0.5f, data(new BarEntry(1f, 4f), new BarEntry(2f, -4f)));
        assertArrayEquals(new float[]{0.6f, 2f, 1.4f, 0f, 1.6f, 0f, 2.4f, -2f}, buffer, 1e-5f);
    }

    @Test
    public void phaseXTrimsTheEntriesDrawn() {
        float[] buffer = run(new BarRenderer(12, 3, false), 0.5f, 1f,
                data(new BarEntry(0f, 1f), new BarEntry(1f, 2f), new BarEntry(2f, 3f)));
        // 3 * 0.5 = 1.5: entries 0 and 1 are drawn, the third slot stays empty
        assertArrayEquals(new float[]{-0.4f, 1f, 0.4f, 0f, 0.6f, 2f, 1.4f, 0f, 0f, 0f, 0f, 0f}, buffer, 1e-5f);
    }

    @Test
    public void stackedEntriesStackUpAndDownAndShrinkUnderPhaseY() {
        // Positive values stack on each other and negatives separately: 2 spans 0 to 2, 4 spans 2
        // to 6, and -2 spans 0 to -2, and phaseY 0.5 halves each edge, giving 1/0, 0/-1 and 3/1.
        float[] buffer = run(new BarRenderer(12, 1, true), 1f, 0.5f, data(new BarEntry(0f, new float[]{2f, -2f, 4f})));
        assertArrayEquals(new float[]{-0.4f, 1f, 0.4f, 0f, -0.4f, 0f, 0.4f, -1f, -0.4f, 3f, 0.4f, 1f}, buffer, 1e-5f);
    }

    @Test
    public void invertedSwapsTopAndBottom() {
        BarRenderer renderer = new BarRenderer(4, 1, false);
        renderer.setInverted(true);
        assertArrayEquals(new float[]{-0.4f, 0f, 0.4f, 3f}, run(renderer, 1f, 1f, data(new BarEntry(0f, 3f))), 1e-5f);
    }

    @Test
    public void horizontalBarsPutTheValueOnTheXAxis() {
        HorizontalBarRenderer renderer = new HorizontalBarRenderer(8, 2, false);
        float[] buffer = run(renderer, 1f, 0.5f, data(new BarEntry(1f, 4f), new BarEntry(2f, -4f)));
        // The value runs along x here, 0 to 2 for (1, 4) and -2 to 0 for (2, -4), and the entry's
        // x gives the vertical span, 1.4 over 0.6.
        assertArrayEquals(new float[]{0f, 1.4f, 2f, 0.6f, -2f, 2.4f, 0f, 1.6f}, buffer, 1e-5f);
    }

    @Test
    public void horizontalStackedAndInverted() {
        HorizontalBarRenderer renderer = new HorizontalBarRenderer(8, 1, true);
        renderer.setInverted(true);
        float[] buffer = run(renderer, 1f, 1f, data(new BarEntry(0f, new float[]{1f, -3f})));
        assertArrayEquals(new float[]{1f, 0.4f, 0f, -0.4f, 0f, 0.4f, -3f, -0.4f}, buffer, 1e-5f);
    }
}
