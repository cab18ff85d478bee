package app.ui.swipe;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Variant where the item at 0 stays fixed and reported indices are shifted.
 */
public class ActionSwipeCallback extends SwipeCallback {
    public ActionSwipeCallback(SwipeListener listener) {
        super(listener);
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // The first item cannot be moved
        if (viewHolder.getAdapterPosition() == 0) {
            return 0;
        }

        return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        // Reports one less than the adapter position, so a swiped item at 1 reaches the listener
        // as 0.
        listener.onItemSwiped(viewHolder.getAdapterPosition() - 1);
    }
}
