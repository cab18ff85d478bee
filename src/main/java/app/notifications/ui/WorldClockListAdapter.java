/*
 * Drives a reorderable, swipe-to-delete list of world-clock locations below a fixed first row for
 * local time. Adapter position 0 is that synthetic row, and position p shows dtos.get(p - 1), so
 * binding, moving and removing all shift by one. Each row's time is derived from the current time,
 * the stored base offset and the location's UTC offset. Edits are made in place to the caller's
 * list and reported through Listener.onListChanged. Edit mode controls whether the remove and
 * reorder controls show.
 */
package app.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.settings.AppSettings;
import app.timeout.LocaleHelper;
import app.ui.swipe.SwipeHelperCallback;
import app.ui.swipe.SwipeListener;
import app.util.LogHelper;

import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorldClockListAdapter extends RecyclerView.Adapter implements SwipeListener {

    public Listener listener;
    public SwipeHelperCallback dragHelper;
    public List<WorldClockDto> dtos;
    /**
     * An offset in milliseconds that is subtracted from the current time before a location's own
     * offset is added. setTimeOffset updates it, and rows pick up the change on their next bind.
     */
    public int baseTimeMillis;
    /**
     * Settings are loaded once here. Their clockFormat24H flag is passed to the time formatter on
     * every bind.
     */
    public AppSettings timeFormatter;
    public boolean editMode;
    public Context context;

    public WorldClockListAdapter(Context context, Listener listener, SwipeHelperCallback dragHelper, int baseTimeMillis) {
        this.listener = listener;
        this.dragHelper = dragHelper;
        this.baseTimeMillis = baseTimeMillis;

        AppSettings timeFormatter = new AppSettings(context.getApplicationContext());
        timeFormatter.load();
        this.timeFormatter = timeFormatter;
        this.context = context;
    }

    public void setTimeOffset(int baseTimeMillis) {
        this.baseTimeMillis = baseTimeMillis;
    }

    /**
     * Takes the list as it is (not a copy) and redraws every row.
     */
    public void setList(List<WorldClockDto> dtos) {
        this.dtos = dtos;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final WorldClockDto dto;
        if (position == 0) {
            // The local row carries the base offset, truncated to whole seconds, as its raw offset
            // with no DST. Its computed time therefore comes out to about the current time.
            dto = new WorldClockDto("",
                    context.getString(R.string.world_clock_edit_local_time_item),
                    "",
                    "",
                    (int) TimeUnit.MILLISECONDS.toSeconds(baseTimeMillis),
                    0, 0L, 0L);
        } else {
            dto = dtos.get(position - 1);
        }

        String city = dto.getCity();
        String state = dto.getState();
        String country = dto.getCountry();

        String formatted = LogHelper.wrap(city)
                .append(state.isEmpty() ? "" : LogHelper.concat(", ", state))
                .append(country.isEmpty() ? "" : LogHelper.concat(", ", country))
                .toString();
        viewHolder.locationLabel.setText(formatted);

        // Offsets are in seconds. The DST offset is added only while the location observes
        // daylight time.
        long millis = TimeUnit.SECONDS.toMillis(dto.inDaylightTime() ? dto.getRawOffset() + dto.getDstOffset() : dto.getRawOffset());
        Calendar calendar = Calendar.getInstance();
        // Worked example: a base of 3,600,000 ms and a location at 7,200 s with no DST gives now -
        // 1 h + 2 h, one hour ahead of now.
        calendar.setTimeInMillis(System.currentTimeMillis() - baseTimeMillis + millis);
        String formattedTime = LocaleHelper
                .getInstance()
                .formatTime(calendar.getTime(), timeFormatter.clockFormat24H);
        viewHolder.timeLabel.setText(formattedTime);

        // Cases when the remove button can be seen
        // 1- edit mode is true and the location is not "Local Time"
        if (position == 0) {
            // In edit mode the local row hides the button but keeps its space, so its text lines
            // up with rows that show one.
            viewHolder.removeButton.setVisibility(editMode ? View.INVISIBLE : View.GONE);
        } else {
            viewHolder.removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
        // Cases when the reorder handle can be seen
        // 1- edit mode is true and the location is not "Local Time"
        viewHolder.reorderHandle.setVisibility(editMode && position != 0 ? View.VISIBLE : View.INVISIBLE);
        viewHolder.reorderHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Dragging starts as soon as the handle is pressed. Returning false leaves the
                // touch event unconsumed.
                dragHelper.onItemSelected(viewHolder);
            }
            return false;
        });
        viewHolder.removeButton.setOnClickListener(v -> {
            Analytics.instance.logEvent(context, AnalyticsEvent.WORLD_CLOCK_LOCATION_DELETED);
            // Removal looks up the row's dto by equality rather than by its bound position.
            removeLocation(dto);
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_world_clock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Adds one row for local time. With no list set, only that row shows.
        return dtos != null ? dtos.size() + 1 : 1;
    }

    @Override
    public void onItemSwiped(int deletedPosition) {
        // Removes the location found in dtos at deletedPosition as given.
        removeLocation(dtos.get(deletedPosition));
    }

    @Override
    public void onItemMoved(int from, int to) {
        // Worked example: moving from 1 to 3 swaps dtos (0,1) then (1,2), so the item at index 0
        // ends at index 2.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(dtos, i - 1, i);
            }
        } else if (to != 0) {
            for (int i = from; i > to; i--) {
                Collections.swap(dtos, i - 1, i - 2);
            }
        }

        if (to != 0) {
            notifyItemMoved(from, to);
            Analytics.instance.logEvent(context, AnalyticsEvent.WORLD_CLOCK_LOCATION_REARRANGED);
        }

        // The listener is told even when a drop onto position 0 was not applied.
        listener.onListChanged(dtos);
    }

    public final void removeLocation(WorldClockDto removabledto) {
        // indexOf uses equals, and a dto not in the list is ignored.
        int removePos = dtos.indexOf(removabledto);
        if (removePos != -1) {
            dtos.remove(removabledto);
            // Adding 1 converts the list index to the adapter position after the local row.
            notifyItemRemoved(removePos + 1);
            listener.onListChanged(dtos);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView locationLabel;
        public final TextView timeLabel;
        public final ImageView removeButton;
        public final ImageView reorderHandle;

        public ViewHolder(View view) {
            super(view);
            timeLabel = view.findViewById(R.id.text_view_time);
            locationLabel = view.findViewById(R.id.text_view_location_name);
            removeButton = view.findViewById(R.id.image_view_remove);
            reorderHandle = view.findViewById(R.id.image_view_reorder);
        }
    }

    public interface Listener {
        void onListChanged(List<WorldClockDto> dtos);
    }
}
