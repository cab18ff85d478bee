/*
 * Serves as an abstract base for chart views built on TextView. It keeps a Paint that mirrors the
 * view's text color, size and typeface, plus a list of ChartItem entries that setChartItems
 * replaces as a whole. The setter overrides keep the Paint in step with later changes, so
 * subclasses can draw labels that look like the view's own text.
 */
package app.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Chart base view
 */
public abstract class ChartView extends TextView {

    /**
     * A single chart entry: its position, its time value and the label to show. All fields are
     * public and mutable.
     */
    public static class ChartItem {
        public int index;
        public long timestamp;
        public String label;

        public ChartItem(int index, long timestamp, String label) {
            this.index = index;
            this.timestamp = timestamp;
            this.label = label;
        }
    }

    public final Paint textPaint = new Paint();
    public final ArrayList<ChartItem> chartItems = new ArrayList<>();

    public ChartView(Context context) {
        super(context);
        setUp(null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(attrs);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp(attrs);
    }

    /**
     * attrs is not read here. The paint copies whatever the TextView has already set up. Color is
     * taken for the current drawable state, falling back to 0 when no state matches.
     */
    private void setUp(AttributeSet attrs) {
        // set default values
        textPaint.setColor(this.getTextColors().getColorForState(this.getDrawableState(), 0));
        textPaint.setTextSize(this.getTextSize());
        textPaint.setTypeface(this.getTypeface());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Clears the list and then copies the new items in, so passing chartItems itself leaves the
     * chart empty. A null collection throws NullPointerException after the list has already been
     * cleared.
     */
    public void setChartItems(Collection<ChartItem> value) {
        chartItems.clear();
        chartItems.addAll(value);
    }

    // the paint is still null while the super constructor runs
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        if (textPaint != null) {
            // Passes getTextSize() rather than size, because setTextSize(float) takes sp while the
            // Paint needs the converted pixel value that getTextSize returns.
            textPaint.setTextSize(getTextSize());
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
        if (textPaint != null) {
            textPaint.setTypeface(typeface);
        }
    }

}
