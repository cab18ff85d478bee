/*
 * Adapts EntryListener to AnalyticsEntry: an exact AnalyticsEntry is passed through, any other
 * object is copied into a new one, and null yields a freshly constructed AnalyticsEntry.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.AnalyticsEntry;
import app.device.cmd.BaseObj;

public abstract class AnaEntryListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        AnalyticsEntry entry = new AnalyticsEntry();
        if (aObj == null) {
            Log.e("CMD.Listener.AnaEntry", "onReceive.Null");
        } else if (aObj.getClass() != AnalyticsEntry.class) {
            // The getClass() comparison means even AnalyticsEntry subclasses take this copy path.
            Log.e("CMD.Listener.AnaEntry", "onReceive.NotAnalyticEntryClass");
            entry.copyFrom(aObj);
        } else {
            entry = (AnalyticsEntry) aObj;
        }
        this.onReceive(entry);
    }

    public abstract void onReceive(AnalyticsEntry aEntry);
}
