/*
 * Routes a generic BaseObj to onReceive(CalendarEntry); a null input produces a newly constructed
 * CalendarEntry, so the typed callback runs on every call.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.CalendarEntry;

public abstract class CalEntryListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        CalendarEntry entry = new CalendarEntry();
        if (aObj == null) {
            Log.e("CMD.Listener.CalEntry", "onReceive.Null");
        } else if (aObj.getClass() != CalendarEntry.class) {
            Log.e("CMD.Listener.CalEntry", "onReceive.ClassMismatch");
            // copyFrom fills the fresh entry from the mismatched object, CalendarEntry subclasses
            // included.
            entry.copyFrom(aObj);
        } else {
            entry = (CalendarEntry) aObj;
        }
        this.onReceive(entry);
    }

    public abstract void onReceive(CalendarEntry aEntry);
}
