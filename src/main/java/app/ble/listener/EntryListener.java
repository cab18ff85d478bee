/*
 * Untyped callback that the typed entry listeners in this package implement.
 */
package app.ble.listener;

import app.device.cmd.BaseObj;

public interface EntryListener {
    void onReceive(BaseObj aObj);
}
