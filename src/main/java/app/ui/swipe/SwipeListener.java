/*
 * Receives swiped item positions and move source and target positions.
 */
package app.ui.swipe;

public interface SwipeListener {
    void onItemSwiped(final int item);
    void onItemMoved(final int from, final int to);
}
