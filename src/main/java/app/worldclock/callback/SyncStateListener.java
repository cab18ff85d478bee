/*
 * Callback contract reporting whether a world clock sync to the device succeeded.
 */
package app.worldclock.callback;

public interface SyncStateListener {

    void onSyncStateChanged(boolean synced);
}
