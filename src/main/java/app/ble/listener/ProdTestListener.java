/*
 * Casts or converts each received BaseObj to ProdTest before calling onReceive(ProdTest), which
 * therefore never sees null.
 */
package app.ble.listener;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.ProdTest;

public abstract class ProdTestListener implements EntryListener {
    @Override
    public void onReceive(BaseObj aObj) {
        ProdTest test = new ProdTest();
        if (aObj == null) {
            Log.e("CMD.Listener.ProdTest", "onReceive.Null");
        } else if (aObj.getClass() != ProdTest.class) {
            // On an exact-class mismatch, even for a ProdTest subclass, the fields are copied into
            // the new object.
            Log.e("CMD.Listener.ProdTest", "onReceive.ClassMismatch");
            test.copyFrom(aObj);
        } else {
            test = (ProdTest) aObj;
        }
        this.onReceive(test);
    }

    public abstract void onReceive(ProdTest aTest);
}
