/*
 * Adapts EntryListener to onReceive(WorldClockList), always passing a non-null list: the received
 * object when it is exactly WorldClockList, otherwise a new one.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.WorldClockList;

public abstract class WorldClockListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        WorldClockList list = new WorldClockList();
        if (aObj == null) {
            Log.e("CMD.Listener.WorldClock", "onReceive.Null");
        } else if (aObj.getClass() != WorldClockList.class) {
            Log.e("CMD.Listener.WorldClock", "onReceive.ClassMismatch");
            // Mismatched classes, subclasses included, are copied in; null leaves the new list as
            // constructed.
            list.copyFrom(aObj);
        } else {
            list = (WorldClockList) aObj;
        }
        this.onReceive(list);
    }

    public abstract void onReceive(WorldClockList aClockList);
}
