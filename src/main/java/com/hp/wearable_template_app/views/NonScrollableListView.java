package com.hp.wearable_template_app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to the full height of its rows, so it can sit inside a scrolling
 * parent (e.g. a dialog) without scrolling itself.
 */
public class NonScrollableListView extends ListView
{
    public NonScrollableListView(final Context context)
    {
        super(context);
    }

    public NonScrollableListView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NonScrollableListView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // AT_MOST with the largest size makes ListView measure every row.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
    }
}
