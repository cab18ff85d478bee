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
    public int c(final RecyclerView recyclerView, final RecyclerView.a0 viewHolder) {
        // The first item cannot be moved
        if (viewHolder.c() == 0) {
            return 0;
        }

        return super.c(recyclerView, viewHolder);
    }

    @Override
    public void a(final RecyclerView.a0 viewHolder, final int direction) {
        // Reports one less than viewHolder.c(), so a swiped item at 1 reaches the listener as 0.
        listener.onItemSwiped(viewHolder.c() - 1);
    }
}
