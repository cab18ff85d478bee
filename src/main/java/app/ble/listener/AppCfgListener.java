/*
 * Bridges EntryListener to onReceive(AppConfigEntry), guaranteeing a non-null AppConfigEntry: the
 * received object itself when its class matches exactly, otherwise a new instance.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.AppConfigEntry;
import app.device.cmd.BaseObj;

public abstract class AppCfgListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        AppConfigEntry entry = new AppConfigEntry();
        if (aObj == null) {
            Log.e("CMD.Listener.AppCfg", "onReceive.Null");
        } else if (aObj.getClass() != AppConfigEntry.class) {
            // Other classes, including subclasses, are converted with copyFrom rather than cast.
            Log.e("CMD.Listener.AppCfg", "onReceive.ClassMismatch");
            entry.copyFrom(aObj);
        } else {
            entry = (AppConfigEntry) aObj;
        }
        this.onReceive(entry);
    }

    public abstract void onReceive(AppConfigEntry aEntry);
}
