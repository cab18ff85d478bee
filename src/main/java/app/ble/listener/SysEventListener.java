/*
 * Wraps EntryListener so implementers handle SysEvent directly; null and foreign classes still
 * trigger the callback, with a new SysEvent.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.SysEvent;

public abstract class SysEventListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        SysEvent event = new SysEvent();
        if (aObj == null) {
            Log.e("CMD.Listener.SysEvent", "onReceive.Null");
        } else if (aObj.getClass() != SysEvent.class) {
            Log.e("CMD.Listener.SysEvent", "onReceive.ClassMismatch");
            // Fields are copied because the exact-class check rejects even SysEvent subclasses.
            event.copyFrom(aObj);
        } else {
            event = (SysEvent) aObj;
        }
        this.onReceive(event);
    }

    public abstract void onReceive(SysEvent aEvent);
}
