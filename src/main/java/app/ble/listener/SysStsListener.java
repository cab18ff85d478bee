/*
 * Delivers each EntryListener call to onReceive(SysStatus), casting when the class matches exactly
 * and otherwise building a new SysStatus.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.SysStatus;

public abstract class SysStsListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        SysStatus status = new SysStatus();
        // Null is logged, and the SysStatus created above is still delivered.
        if (aObj == null) {
            Log.e("CMD.Listener.SysSts", "onReceive.Null");
        } else if (aObj.getClass() != SysStatus.class) {
            Log.e("CMD.Listener.SysSts", "onReceive.ClassMismatch");
            status.copyFrom(aObj);
        } else {
            status = (SysStatus) aObj;
        }
        this.onReceive(status);
    }

    public abstract void onReceive(SysStatus aStatus);
}
