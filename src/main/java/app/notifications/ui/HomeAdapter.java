/*
 * Lays out the home screen tiles in a RecyclerView grid with a given column count, stretching each
 * tile so the rows fill the list's height. Tiles alternate between two backgrounds by row, each
 * tile gets its title and icon, and a tap passes the tile to the HomeItemListener. When blank
 * padding is requested, an odd-sized tile list gets a HomeTile.BLANK appended.
 */
package app.notifications.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.home.tiles.HomeTile;

import com.hp.wearable.ferrari.R;

import java.util.ArrayList;

public class HomeAdapter
        extends RecyclerView.Adapter {
    public final int columns;
    public ArrayList<HomeTile> homeItems;
    public HomeItemListener itemListener;
    public RecyclerView recyclerView;
    public boolean addBlankPadding;

    public HomeAdapter(
            RecyclerView recyclerView, ArrayList<HomeTile> homeItems, int columns,
            HomeItemListener itemListener, boolean addBlankPadding) {
        super();
        this.recyclerView = recyclerView;
        this.homeItems = homeItems;
        this.columns = columns;
        this.itemListener = itemListener;
        this.addBlankPadding = addBlankPadding;

        // The caller's list itself is changed: five tiles become six with a blank at the end.
        if (addBlankPadding && homeItems.size() % 2 != 0) {
            this.homeItems.add(HomeTile.BLANK);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater
                .inflate(R.layout.recyclerview_home_item, parent, false);

        // With padding, size counts rows; without it, size counts tiles.
        int size = addBlankPadding
                ? homeItems.size() / columns
                : homeItems.size();
        // Each item gets an equal share of the parent height less one pixel per gap: six tiles in
        // two columns with padding in a 900-pixel parent give 3 rows and 900 / 3 - 4 = 296.
        int itemHeight = (parent.getHeight() / size) - (size + 1);
        itemView.setMinimumHeight(itemHeight);

        return new HomeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HomeViewHolder viewHolder = (HomeViewHolder) holder;
        // The row comes from rounding position / columns; with two columns, positions 0 to 3 give
        // 0, 1, 1 and 2, which then pick the background by parity.
        int rowNum = Math.round((float) position / columns);
        int background = rowNum % 2 == 0
                ? R.drawable.background_1
                : R.drawable.background_2;

        final HomeTile tile = homeItems.get(position);
        final HomeItemListener itemListener = this.itemListener;
        viewHolder.bind(itemListener, tile, background);
    }

    @Override
    public int getItemCount() {
        return homeItems.size();
    }

    public static class HomeViewHolder
            extends RecyclerView.ViewHolder {
        /**
         * Holds the same view as the itemView of RecyclerView.ViewHolder.
         */
        public View itemView;
        public TextView labelView;
        public ImageView iconView;
        public Context context;

        public HomeViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            context = itemView.getContext();
            labelView = itemView.findViewById(R.id.homeScreen_lbl);
            iconView = itemView.findViewById(R.id.homeScreen_img);
        }

        public void bind(
                HomeItemListener listener, HomeTile tile, int background) {
            labelView.setText(HomeTile.getTitle(tile, context));
            Drawable icon = null;

            // Only these five tiles get an icon; any other tile, such as BLANK, gets null, which
            // clears an icon left from an earlier bind.
            switch (tile) {
                case NOTIFICATIONS:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_alert);
                    break;
                case ACTIVITY:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_activity);
                    break;
                case BRAND_URL:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_shop);
                    break;
                case WORLD_CLOCK:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_worldclock);
                    break;
                case SETTINGS:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_settings);
                    break;
            }

            iconView.setImageDrawable(icon);
            itemView.setBackgroundResource(background);

            // The listener is set on every bind, replacing the one for the tile previously shown
            // in this holder.
            itemView.setOnClickListener(v -> onItemClick(listener, tile, v));
        }

        private static void onItemClick(HomeItemListener listener, HomeTile tile, View v) {
            listener.onItemSelected(tile);
        }
    }

    public interface HomeItemListener {
        void onItemSelected(HomeTile tile);
    }
}
