/*
 * A custom TextView that draws a circular progress ring with the whole-number percentage of
 * currentValue over goal centred inside it. Every constructor runs applyAttributes, which sets the
 * paints' colours and stroke width from XML attributes or defaults. onDraw then reads goal,
 * currentValue, ringWidth and the three paints on each pass, so changes made through the setters
 * or the public fields show at the next redraw.
 */
package com.hp.ringpiechart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.wearable.ferrari.R;

public class RingPieChart extends TextView {

    /**
     * Parsed values below zero are ignored, so a goal of zero is allowed; onDraw then shows 0%.
     */
    public int goal = 100;
    public int currentValue = 0;
    public int ringWidth = 10;

    public Paint ringBackgroundPaint = new Paint();
    public Paint ringForegroundPaint = new Paint();
    public Paint textPaint = new Paint();

    public RingPieChart(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public RingPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public RingPieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    public RingPieChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    /**
     * Colours and styles are set before the attribute loop so that the XML values can override
     * them. Stroke widths and text paint are set after it, so they use the parsed ringWidth and
     * the TextView's own size and colour.
     */
    public final void applyAttributes(Context context, AttributeSet attrs) {
        ringBackgroundPaint.setColor(Color.WHITE);
        ringBackgroundPaint.setStyle(Paint.Style.STROKE);

        ringForegroundPaint.setColor(Color.BLACK);
        ringForegroundPaint.setStyle(Paint.Style.STROKE);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RingPieChart);
            int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);
                // Attributes are handled in the order the TypedArray lists them. The currentValue
                // check compares against whatever goal holds at that moment, either the default of
                // 100 or a goal already read.
                if (attr == R.styleable.RingPieChart_goalValue) {
                    int input = a.getInt(attr, 100);
                    if (input >= 0)
                        goal = input;
                } else if (attr == R.styleable.RingPieChart_currentValue) {
                    int input = a.getInt(attr, 0);
                    // A value above the goal or below zero resets currentValue to 0 rather than
                    // keeping the previous value.
                    if (input >= 0 && input <= goal)
                        currentValue = input;
                    else
                        currentValue = 0;
                } else if (attr == R.styleable.RingPieChart_ringBackground) {
                    ringBackgroundPaint.setColor(a.getColor(attr, Color.WHITE));
                } else if (attr == R.styleable.RingPieChart_ringForeground) {
                    ringForegroundPaint.setColor(a.getColor(attr, Color.BLACK));
                } else if (attr == R.styleable.RingPieChart_ringWidth) {
                    ringWidth = a.getDimensionPixelSize(attr, 10);
                } else if (attr == R.styleable.RingPieChart_pieFontStyle) {
                    // The attribute holds an asset path. The font is applied both to the TextView
                    // and to textPaint, which draws the percentage.
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), a.getString(attr));
                    setTypeface(typeface);
                    textPaint.setTypeface(typeface);
                }
            }
            a.recycle();
        }

        textPaint.setTextSize(getTextSize());
        textPaint.setColor(getCurrentTextColor());

        ringBackgroundPaint.setStrokeWidth(ringWidth);
        ringForegroundPaint.setStrokeWidth(ringWidth);
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int currentValue) {
        if (currentValue >= 0)
            this.currentValue = currentValue;
    }

    public int getGoal() {
        return goal;
    }

    public void setGoal(int goal) {
        if (goal >= 0)
            this.goal = goal;
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();

        // drawerLeft and drawerTop are the view's centre. Integer division rounds odd sizes down.
        int drawerLeft = getWidth() / 2;
        int drawerTop = getHeight() / 2;

        // The ring fits the shorter side. For a 200x150 view, size is 150 and r is 75.
        int size = getWidth() < getHeight() ? getWidth() : getHeight();
        float r = size / 2;

        int percentage = goal != 0 ? (100 * currentValue / goal) : 0;
        // The oval is inset by half the stroke width so the stroke stays inside the view. With
        // ringWidth 10 and the 200x150 example, the oval runs from (30,5) to (170,145).
        RectF oval = new RectF(drawerLeft - r + ringWidth / 2,
                drawerTop - r + ringWidth / 2,
                drawerLeft + r - ringWidth / 2,
                drawerTop + r - ringWidth / 2);

        // The full background circle is drawn first, and the foreground arc is drawn over it. Both
        // start at -90 degrees, which is twelve o'clock.
        canvas.drawArc(oval, -90, 360, false, ringBackgroundPaint);
        // Example: currentValue 30 and goal 120 give an integer percentage of 25, so the arc
        // sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, percentage * 360.0F / 100.0F, false, ringForegroundPaint);

        String percentageText = String.format("%d%%", percentage < 0 ? 0 : percentage);
        Rect bounds = new Rect();
        textPaint.getTextBounds(percentageText, 0, percentageText.length(), bounds);
        // Subtracting the text bounds' centre from the view's centre places the glyphs' visual
        // centre, not their baseline, at the middle of the ring.
        canvas.drawText(percentageText, getWidth() / 2 - bounds.centerX(), getHeight() / 2 - bounds.centerY(), textPaint);

        canvas.restore();
    }
}
