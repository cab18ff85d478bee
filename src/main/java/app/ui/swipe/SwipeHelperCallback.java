/*
 * Callback reporting which RecyclerView view holder has been selected.
 */
package app.ui.swipe;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeHelperCallback {
    void onItemSelected(RecyclerView.ViewHolder viewHolder);
}
