/*
 * Lists calendar entries in a ListView, where entries whose connected flag is set become section
 * headers and the rest become rows with a checkbox. A row's box is checked when its timestamp is
 * absent from the CALENDAR_FILTER values kept by MainService. Toggling a box adds or removes that
 * timestamp, applies the change, schedules a listener toggle, marks the settings as not uploaded
 * with a fresh change time, and requests node registration. The entries list is held by reference,
 * so the caller owns its contents and order.
 */
package app.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.model.FilterType;
import app.settings.AppSettings;

import device.model.DeviceInfo2;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.List;

public class CalendarFilterAdapter
        extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener {

    public Context context;
    public LayoutInflater inflater;
    public List<DeviceInfo2> entries;
    public MainService mainService;

    public CalendarFilterAdapter(Context context, List<DeviceInfo2> entries, MainService mainService) {
        this.mainService = mainService;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        // A fresh view is inflated on every call, so the passed view is never reused and no
        // earlier listener or tag carries over.
        DeviceInfo2 item = entries.get(pos);
        if (item.connected) {
            view = inflater.inflate(
                    R.layout.list_item_notification_calendar_header, viewGroup, false);

            TextView header = view.findViewById(R.id.text_view_head);
            header.setText(item.name);
            if (pos > 0) {
                view.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
            }
        } else {
            view = inflater.inflate(
                    R.layout.list_item_notification_detail, viewGroup, false);

            TextView tv = view.findViewById(R.id.textview_name);
            tv.setText(item.version);
            CheckBox cb = view.findViewById(R.id.checkbox_enable);
            // The timestamp is boxed to a Long here and unboxed in onCheckedChanged, so the tag
            // must stay a non-null Long.
            cb.setTag(item.timestamp);

            List<String> filters = mainService
                    .getFilterValues(FilterType.CALENDAR_FILTER.code);

            // An absent or empty filter list counts as nothing filtered, so every row shows
            // checked.
            if (filters == null || filters.size() == 0 ||
                    !filters.contains(String.valueOf(item.timestamp))) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

            // The listener is attached only after setChecked, so setting the initial state does
            // not trigger a filter change.
            cb.setOnCheckedChangeListener(this);

            DeviceInfo2 prevItem = pos > 0
                    ? entries.get(pos - 1)
                    : null;

            // A row right below a header hides its divider.
            if (prevItem != null && prevItem.connected) {
                view.findViewById(R.id.view_divider).setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        long timestamp = (long) buttonView.getTag();
        // Checking removes the timestamp from the filter and unchecking adds it; either way the
        // change is applied before the follow-up steps below.
        if (isChecked) {
            mainService.removeFilter(FilterType.CALENDAR_FILTER.code, timestamp);
            mainService.applyFilterChanges(FilterType.CALENDAR_FILTER.code);
        } else {
            mainService.addFilter(FilterType.CALENDAR_FILTER.code, timestamp);
            mainService.applyFilterChanges(FilterType.CALENDAR_FILTER.code);
        }

        mainService.scheduleListenerToggle();
        // The settings record that a change happened at the current time and has not been
        // uploaded; registration is requested only after they are saved.
        AppSettings settings = new AppSettings(context);
        settings.load();
        settings.hasUploaded = false;
        settings.lastChangeTime = System.currentTimeMillis();
        settings.save();

        mainService.requestNodeRegistration();
    }
}
