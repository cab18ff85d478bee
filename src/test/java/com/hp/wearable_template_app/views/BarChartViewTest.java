/*
 * Checks what BarChartView draws by handing its onDraw a recording canvas. Drawn overrides
 * rectangle, text, line and bitmap drawing, so each call notes the bar, text position, line colour
 * or bitmap count instead of painting. laidOut gives each chart a fixed 300 by 200 size, and
 * assertInside checks the recorded bars and text positions against it.
 */
package com.hp.wearable_template_app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.hp.wearable.ferrari.R;

/** The step charts' bar chart, as the steps screen draws it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BarChartViewTest {

    /** A canvas that notes what a view draws on it. */
    public static class Drawn extends Canvas {
        /**
         * Bars are kept as the rectangles passed in, and text as x,y pairs without the string.
         */
        public final List<RectF> bars = new ArrayList<>();
        public final List<float[]> texts = new ArrayList<>();
        public final List<Integer> lineColors = new ArrayList<>();
        public int bitmaps;

        /**
         * Calls onDraw directly, with no window involved. The test can reach it because it sits in
         * the view's package.
         */
        public static Drawn of(BarChartView chart) {
            Drawn canvas = new Drawn();
            chart.onDraw(canvas);
            return canvas;
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            bars.add(rect);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new float[]{x, y});
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lineColors.add(paint.getColor());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps++;
        }

        /** Every bar and text lies inside the view. */
        public void assertInside(View view) {
            for (RectF bar : bars) {
                // Bounds are local to the view. For laidOut's 300 by 200 chart, a bar must start
                // at x ≥ 0, end at x ≤ 300 and reach no lower than y = 200; its top is not
                // checked.
                assertTrue(bar.toShortString(), bar.left >= 0 && bar.right <= view.getWidth() && bar.bottom <= view.getHeight());
            }
            for (float[] text : texts) {
                // Text is checked only for x ≥ 0 and y ≤ height.
                assertTrue(text[0] + "," + text[1], text[0] >= 0 && text[1] <= view.getHeight());
            }
        }
    }

    private static BarChartView laidOut() {
        Context context = RuntimeEnvironment.getApplication();
        BarChartView chart = new BarChartView(context);
        // Left 40, top 60, right 340 and bottom 260 give a width of 300 and a height of 200.
        chart.layout(40, 60, 340, 260);
        return chart;
    }

    @Test
    public void beforeItsDataTheChartDrawsItsPlaceholderLinesInTheirColoursWithTheGoalIcon() {
        BarChartView chart = laidOut();

        Drawn drawn = Drawn.of(chart);

        int inactive = chart.getResources().getColor(R.color.ui_graph_inactive);
        int accent = chart.getResources().getColor(R.color.ui_accent);
        assertEquals(inactive, (int) drawn.lineColors.get(0));
        // The accent colour must be on the third line from the end.
        assertEquals(accent, (int) drawn.lineColors.get(drawn.lineColors.size() - 3));
        // Exactly one bitmap, the goal icon, is drawn before any data arrives.
        assertEquals(1, drawn.bitmaps);
        drawn.assertInside(chart);
    }

    @Test
    public void emptyItemsAndLinesClearTheChart() {
        BarChartView chart = laidOut();

        // Both setters receive empty lists, after which neither bars nor the goal icon are drawn.
        chart.setChartItems(new ArrayList<>());
        chart.setLines(new ArrayList<>());

        Drawn drawn = Drawn.of(chart);
        assertEquals(0, drawn.bars.size());
        assertEquals(0, drawn.bitmaps);
    }
}
