package app.core.ui;

import com.hp.wearable.ferrari.R;

/**
 * Attribute arrays of the custom views, read by position. The indices follow the order of the
 * declare-styleable entries in values/attrs.xml, which R sorts by attribute name.
 */
public final class Styleable {

    /** 0 autoSlotWidth, 1 axisColor, 2 axisWidth, 3 highlightBars, 4 minBarWidth, 5 slotSpacing, 6 symbolSize, 7 uniformBarWidth */
    public static final int[] BarChartView = R.styleable.BarChartView;

    /** 0 maxHeight */
    public static final int[] CustomScrollView = R.styleable.CustomScrollView;

    private Styleable() {
    }
}
