package com.hp.wearable_template_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import app.ui.views.ChartView;

import app.core.ui.Styleable;

import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A chart view which displays a list of bars.
 */
public class BarChartView extends ChartView
{
    /**
     * Holds a single line entry data
     */
    public static class LineEntry
    {
        /** Color of the line */
        public int color;
        /** Specifies whether line is dashed or not */
        public boolean dashed;
        /** Text label of the line */
        public String label;
        /** Gravity of the label */
        public int gravity;
        /** Icon resource for label */
        public int iconRes;
        /** Line vertical position */
        public float value;

        /**
         * Constructs a LineEntry item
         * @param color line color
         * @param dashed whether line is dashed or not
         * @param label text label of the line
         * @param gravity gravity of the label
         * @param value vertical position of the line
         */
        public LineEntry(final int color, final boolean dashed, final String label,
                         final int gravity, final float value)
        {
            this.color = color;
            this.dashed = dashed;
            this.label = label;
            this.gravity = gravity;
            this.iconRes = -1;
            this.value = value;
        }

        /**
         * Constructs a LineEntry item
         * @param color line color
         * @param dashed whether line is dashed or not
         * @param iconRes icon resource for line
         * @param gravity gravity of the label
         * @param value vertical position of the line
         */
        public LineEntry(final int color, final boolean dashed, final int iconRes, final int gravity, final float value)
        {
            this.color = color;
            this.dashed = dashed;
            this.label = "";
            this.gravity = gravity;
            this.iconRes = iconRes;
            this.value = value;
        }
    }

    /** Paint object for drawing axis */
    public Paint axisPaint = new Paint();

    /**
     * Paint for bars. Its colour is reset for each item in onDraw.
     */
    public Paint barPaint = new Paint();

    /** Line paint object */
    public Paint linePaint = new Paint();

    /** Slot count for drawing chart items (bars and the gaps around them) */
    public int slotCount = 0;

    /** Max chart value */
    public float maxValue;

    /**
     * When true and slotCount is positive, slots split the axis width evenly. Otherwise each slot
     * is barWidth pixels wide.
     */
    public boolean autoSlotWidth = true;

    /**
     * Enables the 2dp accent strip on top of bars that are positive and not clamped to maxValue.
     */
    public boolean showHighlight = false;

    /** Minimum Bar width, if it isn't a fixed size */
    public int minBarWidth = 0;

    /** The bar width, if it isn't a automatic size */
    public int barWidth = 0;

    /**
     * Kept for the density and scaledDensity lookups in onDraw.
     */
    public Context context;

    /** Icon size for line icons */
    public int iconSize = 0;

    /** List of active lines in this chart */
    public ArrayList<LineEntry> lines = new ArrayList<>();

    /**
     * Constructs a new BarChartView with the default style
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public BarChartView(final Context context)
    {
        super(context);
        this.context = context;
        setUp(null);
    }

    /**
     * Constructs a new BarChartView with the provided style
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public BarChartView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        setUp(attrs);
    }

    /**
     * Constructs a new BarChartView with the provided style
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public BarChartView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setUp(attrs);
    }

    /**
     * Constructs a BarChartView with an explicit default style resource as well.
     */
    public BarChartView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        setUp(attrs);
    }

    /**
     * Reads styled attributes and sets up the paints. It then loads placeholder items and lines,
     * so the view draws something before real data is set.
     */
    private void setUp(final AttributeSet attrs)
    {
        int axisWidth =
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getContext().getResources()
                .getDisplayMetrics());
        int axisColor = this.getResources().getColor(R.color.ui_border);
        if(attrs != null)
        {
            // Attributes are read by position in Styleable.BarChartView, so each index must follow
            // that array's order.
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, Styleable.BarChartView);
            axisWidth =
                typedArray.getDimensionPixelSize(2, axisWidth);
            axisColor = typedArray.getColor(1, this.getResources().getColor(R.color.ui_border));
            this.autoSlotWidth = typedArray.getBoolean(0, true);
            // Example: with neither width attribute set, minBarWidth and barWidth both end as -1.
            // autoSlotWidth is then forced true, so onDraw divides the axis instead of using -1.
            this.minBarWidth = typedArray.getDimensionPixelSize(4, -1);
            this.barWidth = typedArray.getDimensionPixelSize(7, this.minBarWidth);
            this.iconSize = typedArray.getDimensionPixelSize(6, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources()
                                                                                                                                      .getDisplayMetrics()));
            // Read but not used
            typedArray.getDimensionPixelSize(5, -1);
            this.showHighlight = typedArray.getBoolean(3, false);
            typedArray.recycle();
            // minBarWidth falls back to barWidth when its own attribute is missing.
            if(this.minBarWidth < 0)
            {
                this.minBarWidth = this.barWidth;
            }
            if(this.minBarWidth < 0 && this.barWidth < 0)
            {
                this.autoSlotWidth = true;
            }
        }

        this.axisPaint.setColor(axisColor);
        this.axisPaint.setStyle(Paint.Style.STROKE);
        this.axisPaint.setStrokeWidth(axisWidth);

        this.barPaint.setStyle(Paint.Style.FILL);

        this.linePaint.setStyle(Paint.Style.FILL);
        this.linePaint.setStrokeWidth(axisWidth);

        /** Default placeholder data for chart */
        final long[] items = { 34000, 37000, 35000, 28000, 2560, 30000, 42423 };
        final int itemColor = this.getResources().getColor(R.color.font_primary_type);
        ArrayList<ChartItem> chartItems = new ArrayList<ChartView.ChartItem>();
        chartItems.add(new ChartItem(itemColor, items[0], this.getContext().getString(R.string.activity_week_sun)));
        chartItems.add(new ChartItem(itemColor, items[1], this.getContext().getString(R.string.activity_week_mon)));
        chartItems.add(new ChartItem(itemColor, items[2], this.getContext().getString(R.string.activity_week_tue)));
        chartItems.add(new ChartItem(itemColor, items[3], this.getContext().getString(R.string.activity_week_wed)));
        chartItems.add(new ChartItem(itemColor, items[4], this.getContext().getString(R.string.activity_week_thu)));
        chartItems.add(new ChartItem(itemColor, items[5], this.getContext().getString(R.string.activity_week_fri)));
        chartItems.add(new ChartItem(itemColor, items[6], this.getContext().getString(R.string.activity_week_sat)));
        // setChartItems also sets maxValue to the largest item, 42423 here.
        this.setChartItems(chartItems);

        /** Default line items for chart */
        ArrayList<LineEntry> chartLines = new ArrayList<BarChartView.LineEntry>();
        chartLines.add(new LineEntry(this.getResources().getColor(R.color.ui_graph_inactive), true, "16,000", Gravity.RIGHT, 160000));
        chartLines.add(new LineEntry(this.getResources().getColor(R.color.ui_accent), true, R.drawable.goal, Gravity.LEFT, 42500));
        this.setLines(chartLines);

        // Must follow setChartItems. Otherwise maxValue stays 42423 and the 160000 line lands far
        // above the chart area.
        this.setMaxValue(160000);
    }

    public float getMaxValue()
    {
        return maxValue;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Text is 10sp. At scaledDensity 2 this sets 20.5px.
        this.textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
        float textHeight = this.textPaint.getTextSize();
        // halfTextHeight holds a quarter of the text size and nudges line labels vertically.
        float halfTextHeight = textHeight / 4.0f;
        float left = this.getPaddingLeft();
        float top = this.getPaddingTop();
        float maxTextWidth = this.textPaint.measureText("99.9K");
        // Reserves a margin right of the axis as wide as "99.9K" plus 1dp. Right-gravity line
        // labels are drawn there.
        float right = this.getWidth() - this.getPaddingRight() - maxTextWidth - 1 * this.getDensity(context);
        float bottom = this.getHeight() - this.getPaddingBottom();

        float axisWidth = right - left;
        float axisHeight = bottom - top - textHeight;
        float slotSize = 0;
        if(this.autoSlotWidth && this.slotCount > 0)
        {
            // Example: 7 items give 15 slots. With an axis 300px wide, each slot is 20px.
            slotSize = axisWidth / this.slotCount;
        }
        else
        {
            slotSize = this.barWidth;
        }

        float xPos = 0;
        // Baseline for bars: one text height plus 2dp above bottom, leaving room for the item
        // labels.
        float zeroPos = bottom - textHeight - (2 * this.getDensity(context));
        for(int index = 0; index < this.chartItems.size(); ++index)
        {
            canvas.save();
            ChartItem item = this.chartItems.get(index);
            barPaint.setColor(item.index);
            // Bars sit in odd slots, with a gap slot before each and after the last. For 20px
            // slots, bar 0 spans 20–40 and bar 6 spans 260–280.
            xPos = left + (0 + index * 2 + 1) * slotSize;
            boolean showHighlight = true;
            float yPos = 0f;
            // Values above maxValue are drawn at full height and lose the highlight.
            if(item.timestamp > maxValue)
            {
                yPos = zeroPos - (maxValue) / maxValue * (axisHeight - 2 * textHeight);
                showHighlight = false;
            }
            else
            {
                // Example: maxValue 160000 and timestamp 40000 raise the bar a quarter of
                // (axisHeight - 2 * textHeight) above zeroPos.
                yPos = zeroPos - (item.timestamp) / maxValue * (axisHeight - 2 * textHeight);
            }
            canvas.drawRect(new RectF(xPos, yPos, xPos + slotSize, zeroPos), barPaint);
            if(this.showHighlight && showHighlight && item.timestamp > 0)
            {
                Paint accentPaint = new Paint();
                accentPaint.setStyle(Paint.Style.FILL);
                accentPaint.setColor(this.getResources().getColor(R.color.ui_accent));
                canvas.drawRect(new RectF(xPos, yPos - 2 * this.getDensity(context), xPos + slotSize, yPos), accentPaint);
            }
            this.textPaint.setColor(this.getResources().getColor(R.color.font_primary_type));
            // Item labels follow the view's own horizontal gravity. Any gravity other than LEFT or
            // RIGHT centres the label under the bar at the bottom edge.
            if((this.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
            {
                canvas.drawText(item.label, xPos, zeroPos + textHeight, this.textPaint);
            }
            else if((this.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            {
                canvas.drawText(item.label, xPos + slotSize - this.textPaint.measureText(item.label), zeroPos + textHeight, this.textPaint);
            }
            else
            {
                canvas.drawText(item.label, xPos + ((slotSize - this.textPaint.measureText(item.label)) / 2f), bottom, this.textPaint);
            }
            canvas.restore();
        }

        for(LineEntry line : this.lines)
        {
            this.linePaint.setColor(line.color);
            // Same scale as the bars but not clamped, so a value above maxValue lands above the
            // bars' top.
            float yPos = zeroPos - (line.value) / maxValue * (axisHeight - 2 * textHeight);

            if(line.iconRes > 0)
            {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), line.iconRes);
                int newWidth = this.iconSize;
                int width = bmp.getWidth();
                int height = bmp.getHeight();

                float scaleWidth = ((float) newWidth) / width;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleWidth);
                Bitmap newbm = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
                // Drawn at the left end of the line, in the room left for it before the label.
                canvas.drawBitmap(newbm, left, yPos - newbm.getHeight() / 2f, null);
                newbm.recycle();
            }
            if(line.dashed)
            {
                // Dashes and gaps are both dashSize long, and the last dash is cut at right. At
                // density 2 that gives 4px dashes every 8px.
                float dashSize = 2 * this.getDensity(context);
                float lineLeft = left;
                float lineRight = lineLeft + dashSize;
                while(lineLeft < right)
                {
                    if(lineRight > right)
                    {
                        lineRight = right;
                    }
                    canvas.drawLine(lineLeft, yPos, lineRight, yPos, this.linePaint);
                    lineLeft += 2 * dashSize;
                    lineRight += 2 * dashSize;
                }
            }
            else
            {
                canvas.drawLine(left, yPos, right, yPos, this.linePaint);
            }
            this.textPaint.setColor(line.color);
            if((line.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
            {
                // Shifted by iconSize to leave room at the left for a line icon.
                canvas.drawText(line.label, left + this.iconSize, yPos + halfTextHeight, this.textPaint);
            }
            else if((line.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
            {
                // Drawn in the margin reserved right of the axis.
                canvas.drawText(line.label, right + 1 * this.getDensity(context), yPos + this.textPaint.getTextSize() / 2f, this.textPaint);
            }
            else
            {
                canvas.drawText(line.label, left + (axisWidth / 2f) - this.textPaint.measureText(line.label) / 2f, yPos - halfTextHeight, this.textPaint);
            }
        }
        // Axes are drawn last, so they lie over bars and lines. The vertical axis is fixed at x =
        // 2.
        canvas.drawLine(2, zeroPos, right, zeroPos, this.axisPaint);
        canvas.drawLine(2, top + (textHeight / 2), 2, zeroPos, this.axisPaint);
    }

    @Override
    public void setChartItems(Collection<ChartItem> chartItems)
    {
        super.setChartItems(chartItems);
        // 2n + 1 slots: one per bar plus a gap before each bar and after the last.
        this.slotCount = chartItems.size() * 2 + 1;
        // Every call with items resets maxValue to the largest item, so a fixed scale needs
        // setMaxValue afterwards. An empty collection keeps the scale.
        if(chartItems.size() > 1)
        {
            ChartItem maxItem = Collections.max(chartItems, (o1, o2) -> {
                if(o1.timestamp > o2.timestamp)
                {
                    return 1;
                }
                if(o1.timestamp == o2.timestamp)
                {
                    return 0;
                }
                return -1;
            });
            this.maxValue = maxItem.timestamp;
        }
        else if(!chartItems.isEmpty())
        {
            ChartItem maxItem = chartItems.iterator().next();
            this.maxValue = maxItem.timestamp;
        }
    }

    /**
     * Sets the horizontal lines drawn over the chart
     * @param lines line entries to draw
     */
    public void setLines(Collection<LineEntry> lines)
    {
        // Copies the entries, so later changes to the caller's collection do not reach onDraw.
        this.lines = new ArrayList<LineEntry>(lines);
        int gravity = Gravity.LEFT;
        String labelText = "";
        if(lines.size() > 1)
        {
            LineEntry maxItem = Collections.max(lines, (o1, o2) -> {
                if((o1.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT || (o2.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
                {
                    if((o1.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT)
                    {
                        return 1;
                    }
                    else if((o2.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT)
                    {
                        return -1;
                    }
                    return o1.label.length() - o2.label.length();
                }
                return 0;
            });

            gravity = maxItem.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            maxItem = Collections.max(lines, (o1, o2) -> {
                Rect o1Bounds = new Rect();
                Rect o2Bounds = new Rect();
                BarChartView.this.textPaint.getTextBounds(o1.label, 0, o1.label.length(), o1Bounds);
                BarChartView.this.textPaint.getTextBounds(o2.label, 0, o2.label.length(), o2Bounds);
                return o1Bounds.bottom - o1Bounds.top - o2Bounds.bottom + o2Bounds.top;
            });
            labelText = maxItem.label;
        }
        else if(!this.lines.isEmpty())
        {
            // With one entry the comparisons are skipped.
            labelText = this.lines.get(0).label;
        }
    }

    public void setMaxValue(float maxValue)
    {
        this.maxValue = maxValue;
    }

    /**
     * Static, so it needs only a Context, not a view instance.
     */
    public static float getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

}
