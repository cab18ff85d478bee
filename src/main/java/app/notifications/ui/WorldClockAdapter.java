/*
 * Binds world-clock locations to simple rows that show only a place name. The name joins city,
 * state and country with ", " and skips an empty state or country, so a city with no state reads
 * "Paris, France". A ViewHolder stored on the view's tag caches the label lookup across rebinds.
 */
package app.notifications.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.util.LogHelper;

import device.ui.CollectionAdapter;

import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;

import java.util.Collection;

public class WorldClockAdapter extends CollectionAdapter<WorldClockDto> {

    public WorldClockAdapter(@NonNull Context context, @NonNull Collection<WorldClockDto> items, @LayoutRes int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void bindView(int position, @NonNull View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.locationLabel = view.findViewById(R.id.text_location_name);

            view.setTag(holder);
        }

        WorldClockDto data = items.get(position);

        // A layout without this label is bound without error, and its row is left unchanged.
        if (holder.locationLabel != null) {
            String city = data.getCity();
            String state = data.getState();
            String country = data.getCountry();

            String formatted = LogHelper.wrap(city)
                    .append(state.isEmpty() ? "" : LogHelper.concat(", ", state))
                    .append(country.isEmpty() ? "" : LogHelper.concat(", ", country))
                    .toString();
            holder.locationLabel.setText(formatted);
        }

    }

    /**
     * Holds the views for list items rendered by this adapter.
     */
    public static class ViewHolder {
        public TextView locationLabel;

    }
}
