/*
 * Typed adapter for SysConfig: subclasses receive a non-null SysConfig, which is the incoming
 * object when it is exactly that class.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.SysConfig;

public abstract class SysCfgListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        SysConfig config = new SysConfig();
        if (aObj == null) {
            Log.e("CMD.Listener.SysCfg", "onReceive.Null");
        } else if (aObj.getClass() != SysConfig.class) {
            Log.e("CMD.Listener.SysCfg", "onReceive.ClassMismatch");
            // Other classes are copied in via copyFrom; null leaves the new SysConfig as
            // constructed.
            config.copyFrom(aObj);
        } else {
            config = (SysConfig) aObj;
        }
        this.onReceive(config);
    }

    public abstract void onReceive(SysConfig aCfg);
}
