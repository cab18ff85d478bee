/*
 * Single-method callback told whether a preference sync succeeded or failed.
 */
package app.sync;

public interface SyncListener {
    void onSyncComplete(boolean success);
}
