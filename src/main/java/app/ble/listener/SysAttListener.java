/*
 * Funnels EntryListener deliveries into onReceive(SysAttribute), passing the original object
 * through only when its runtime class is exactly SysAttribute.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.SysAttribute;

public abstract class SysAttListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        SysAttribute attribute = new SysAttribute();
        if (aObj == null) {
            // A null object still reaches the typed callback as a newly constructed SysAttribute.
            Log.e("CMD.Listener.SysAtt", "onReceive.Null");
        } else if (aObj.getClass() != SysAttribute.class) {
            Log.e("CMD.Listener.SysAtt", "onReceive.ClassMismatch");
            attribute.copyFrom(aObj);
        } else {
            attribute = (SysAttribute) aObj;
        }
        this.onReceive(attribute);
    }

    public abstract void onReceive(SysAttribute aAtt);
}
