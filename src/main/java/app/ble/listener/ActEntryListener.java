/*
 * Turns the generic EntryListener callback into a typed one: subclasses implement
 * onReceive(ActivityEntry) and always get a non-null entry, a freshly constructed one when null
 * arrives.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.ActivityEntry;
import app.device.cmd.BaseObj;

public abstract class ActEntryListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        ActivityEntry entry = new ActivityEntry();
        if (aObj == null) {
            Log.e("CMD.Listener.ActEntry", "onReceive.Null");
        } else if (aObj.getClass() != ActivityEntry.class) {
            // The class test is exact, so ActivityEntry subclasses are copied too.
            Log.e("CMD.Listener.ActEntry", "onReceive.ClassMismatch");
            entry.copyFrom(aObj);
        } else {
            entry = (ActivityEntry) aObj;
        }
        this.onReceive(entry);
    }

    public abstract void onReceive(ActivityEntry aEntry);
}
