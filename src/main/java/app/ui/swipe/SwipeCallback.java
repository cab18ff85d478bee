package app.ui.swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Forwards completed swipes to the listener given at construction. The listener is final and never
 * replaced.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    public final SwipeListener listener;
    public boolean selected;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Drag up/down, swipe start/end
        return 208947;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                          final RecyclerView.ViewHolder target) {
        // Both as adapter positions; the listener moves the item and tells the adapter
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onChildDraw(final Canvas c, final RecyclerView recyclerView,
                                      final RecyclerView.ViewHolder viewHolder, final float dX, final float dY,
                                      final int actionState, final boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                isCurrentlyActive);
        // 0 once right after the item was cleared, 100 otherwise
        if (selected) {
        	// selected is one-shot. clearView() sets it and this branch clears it, so
        	// only the first Canvas call afterwards gets 0.
        	ViewCompat.setElevation(viewHolder.itemView, 0.0F);
        	selected = false;
        } else {
        	ViewCompat.setElevation(viewHolder.itemView, 100.0F);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    	super.clearView(recyclerView, viewHolder);
    	// Set after super returns, so the 0 value applies once, on the next Canvas call.
    	selected = true;
    }

}
