/*
 * Adapts EntryListener to onReceive(GoalEntry): exact GoalEntry objects are forwarded as they are,
 * and null becomes a newly constructed GoalEntry.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.GoalEntry;

public abstract class GoalEntryListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        GoalEntry entry = new GoalEntry();
        if (aObj == null) {
            Log.e("CMD.Listener.GoalEntry", "onReceive.Null");
        } else if (aObj.getClass() != GoalEntry.class) {
            // Any other class, subclasses included, is logged and then copied into a new
            // GoalEntry.
            Log.e("CMD.Listener.GoalEntry", "onReceive.ClassMismatch");
            entry.copyFrom(aObj);
        } else {
            entry = (GoalEntry) aObj;
        }
        this.onReceive(entry);
    }

    public abstract void onReceive(GoalEntry aEntry);
}
