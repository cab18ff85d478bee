/*
 * Shows the favourite contacts as a numbered RecyclerView list that can be reordered by dragging a
 * handle and shortened by a remove button or a swipe. reorderMode decides whether those controls
 * show, dragStarter receives the drag start from the handle, and SwipeListener calls from the
 * swipe helper reshuffle or drop items. After every move or removal the adapter notifies the view
 * and passes the current list to orderListener.
 */
package app.notifications.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.swipe.SwipeHelperCallback;
import app.ui.swipe.SwipeListener;

import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteListAdapter
        extends RecyclerView.Adapter
        implements SwipeListener {
    public List<FavoriteListDto> items;
    /**
     * Read on each bind, so after changing it the caller must refresh the list for the controls to
     * appear or disappear.
     */
    public boolean reorderMode = false;
    public OrderChangeListener orderListener;
    public SwipeHelperCallback dragStarter;

    public FavoriteListAdapter(OrderChangeListener orderListener, SwipeHelperCallback dragStarter) {
        super();
        this.orderListener = orderListener;
        this.dragStarter = dragStarter;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater
                .inflate(R.layout.list_item_notification_favorite, parent, false);

        return new FavoriteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FavoriteViewHolder viewHolder = (FavoriteViewHolder) holder;
        final FavoriteListDto item = items.get(position);
        // Numbers start at 1 and come from the position, so a row's number is only right after it
        // is rebound; moves and removals therefore also refresh the affected rows.
        viewHolder.nameView.setText(String.format("%s. %s",
                position + 1,
                item.getName()));

        viewHolder.removeButton.setVisibility(reorderMode ? View.VISIBLE : View.GONE);
        // The handle goes INVISIBLE rather than GONE, so it keeps its space in the layout.
        viewHolder.reorderHandle.setVisibility(reorderMode ? View.VISIBLE : View.INVISIBLE);

        // A press on the handle starts the drag at once; returning false leaves the touch to other
        // handlers.
        viewHolder.reorderHandle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragStarter.onItemSelected(viewHolder);
            }

            return false;
        });

        // The remove click looks the item up by object rather than by the bound position, so it
        // still finds the right row after rows have shifted.
        viewHolder.removeButton.setOnClickListener(v -> removeItem(item));
    }

    public List<FavoriteListDto> getItems() {
        return items;
    }

    /**
     * Shows the given favourites, in their order.
     */
    public void replaceAllItems(List<FavoriteListDto> items) {
        // A copy is kept, so later moves and removals do not change the caller's list.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first replaceAllItems there are no items and the list is empty.
        return items != null
                ? items.size()
                : 0;
    }

    @Override
    public void onItemSwiped(int position) {
        removeItem(items.get(position));
    }

    @Override
    public void onItemMoved(int from, int to) {
        // Adjacent swaps shift the dragged item into place: moving from 1 to 3 in A,B,C,D gives
        // A,C,B,D and then A,C,D,B.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // A single move notification matches the single-item shift done above. The rows between
        // the two places are then renumbered; the payload keeps the dragged row's view holder.
        notifyItemMoved(from, to);
        notifyItemRangeChanged(Math.min(from, to), Math.abs(to - from) + 1, "number");

        orderListener.onOrderChanged(items);
    }

    public final void removeItem(FavoriteListDto item) {
        int pos = items.indexOf(item);
        // An item that is no longer in the list is ignored. The index is read before removal
        // because notifyItemRemoved needs the old position. The rows below are renumbered.
        if (pos != -1) {
            items.remove(item);
            notifyItemRemoved(pos);
            // Example: removing position 1 from five items leaves four, so rows 1 to 3 are
            // renumbered.
            notifyItemRangeChanged(pos, items.size() - pos);
            orderListener.onOrderChanged(items);
        }
    }

    public interface OrderChangeListener {
        void onOrderChanged(List<FavoriteListDto> items);
    }

    public static class FavoriteViewHolder
            extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final ImageView removeButton;
        public final ImageView reorderHandle;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.text_view_contact_name);
            removeButton = itemView.findViewById(R.id.image_view_remove);
            reorderHandle = itemView.findViewById(R.id.image_view_reorder);
        }
    }
}
