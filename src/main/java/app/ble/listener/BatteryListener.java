/*
 * Typed adapter for battery data: the BaseObj from EntryListener reaches onReceive(BatteryInfo) as
 * the same object only when its class is exactly BatteryInfo.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;

public abstract class BatteryListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        BatteryInfo info = new BatteryInfo();
        // Null still yields a newly constructed BatteryInfo rather than skipping the callback.
        if (aObj == null) {
            Log.e("CMD.Listener.Battery", "onReceive.Null");
        } else if (aObj.getClass() != BatteryInfo.class) {
            Log.e("CMD.Listener.Battery", "onReceive.ClassMismatch");
            info.copyFrom(aObj);
        } else {
            info = (BatteryInfo) aObj;
        }
        this.onReceive(info);
    }

    public abstract void onReceive(BatteryInfo aInfo);
}
