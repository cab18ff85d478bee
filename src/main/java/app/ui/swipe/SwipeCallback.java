package app.ui.swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import b.h.l.o;
import b.s.d.n;

/**
 * Forwards completed swipes to the listener given at construction. The listener is final and never
 * replaced.
 */
public class SwipeCallback extends n.d_2 {
    public final SwipeListener listener;
    public boolean selected;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public int c(final RecyclerView recyclerView, final RecyclerView.a0 viewHolder) {
        // Drag up/down, swipe start/end
        return 208947;
    }

    @Override
    public void a(final RecyclerView.a0 viewHolder, final int direction) {
        listener.onItemSwiped(viewHolder.c());
    }

    @Override
    public void a(final Canvas c, final RecyclerView recyclerView,
                                      final RecyclerView.a0 viewHolder, final float dX, final float dY,
                                      final int actionState, final boolean isCurrentlyActive) {
        super.a(c, recyclerView, viewHolder, dX, dY, actionState,
                isCurrentlyActive);
        // 0 once right after the item was cleared, 100 otherwise
        if (selected) {
        	// selected is one-shot. The two-argument a() sets it and this branch clears it, so
        	// only the first Canvas call afterwards gets 0.
        	o.a(viewHolder.a, 0.0F);
        	selected = false;
        } else {
        	o.a(viewHolder.a, 100.0F);
        }
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.a0 viewHolder) {
    	super.a(recyclerView, viewHolder);
    	// Set after super returns, so the 0 value applies once, on the next Canvas call.
    	selected = true;
    }

}
