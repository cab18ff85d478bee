/*
 * Callback contract through which listeners learn that a search began or was cancelled.
 */
package app.worldclock.callback;

public interface SearchStateListener {

    void onSearchStarted();

    void onSearchCancelled();
}
