/*
 * Builds its three tabs in code rather than from layout XML and keeps exactly one of them checked.
 * Each TextView carries its Tab as a tag. onClick reads that tag back, and showChecked compares it
 * with selectedTab. The labels array, the tabViews slots and the enum order are all matched by
 * ordinal, so they must change together.
 */
package com.hp.wearable_template_app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.wearable.ferrari.R;

/**
 * A row of three tabs (day, week, month). One tab is checked at a time, DAY at first; checking
 * another one tells the listener.
 */
public class ProgressTabsView extends LinearLayout implements View.OnClickListener
{
    public enum Tab { DAY, WEEK, MONTH }

    public interface OnTabCheckedListener
    {
        void onTabChecked(View tabView, Tab tab);
    }

    /**
     * Indexed by Tab.ordinal(). A new Tab value also needs an entry in setUp's labels array, or
     * setUp fails on labels[tab.ordinal()].
     */
    public final TextView[] tabViews = new TextView[Tab.values().length];
    public Tab selectedTab = Tab.DAY;
    public OnTabCheckedListener listener;

    public ProgressTabsView(final Context context)
    {
        super(context);
        setUp();
    }

    public ProgressTabsView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setUp();
    }

    public ProgressTabsView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    /**
     * Called by every constructor. Width 0 with weight 1f splits the row equally, a third per tab.
     * Text size is set in raw pixels because getDimension already converts the dimension.
     */
    private void setUp()
    {
        setOrientation(HORIZONTAL);
        int[] labels = {R.string.progress_tab_day, R.string.progress_tab_week, R.string.progress_tab_month};
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_small);
        for (Tab tab : Tab.values()) {
            TextView tabView = new TextView(getContext());
            tabView.setText(labels[tab.ordinal()]);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
            tabView.setTag(tab);
            tabView.setOnClickListener(this);
            addView(tabView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabViews[tab.ordinal()] = tabView;
        }
        // Colours DAY as checked on creation; the listener is not told about this initial state.
        showChecked();
    }

    public Tab getSelectedTab()
    {
        return selectedTab;
    }

    /**
     * Replaces any earlier listener, and null turns notifications off. Only taps on a different
     * tab reach it.
     */
    public void setOnProgressTabCheckeChangeListener(OnTabCheckedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Checks the tapped tab. Tapping the tab that is already checked does nothing.
     */
    @Override
    public void onClick(View view)
    {
        Tab tab = (Tab) view.getTag();
        if (tab == selectedTab) {
            return;
        }
        // The state changes before the listener runs, so getSelectedTab() inside the callback
        // already returns the new tab.
        selectedTab = tab;
        showChecked();
        if (listener != null) {
            listener.onTabChecked(view, tab);
        }
    }

    private void showChecked()
    {
        for (TextView tabView : tabViews) {
            // Enum constants are singletons, so == on the tag is enough. For example, after a tap
            // on WEEK only the WEEK tab gets ui_accent and the other two get font_secondary_type.
            boolean checked = tabView.getTag() == selectedTab;
            tabView.setSelected(checked);
            tabView.setTextColor(getResources().getColor(checked ? R.color.ui_accent : R.color.font_secondary_type));
        }
    }
}
