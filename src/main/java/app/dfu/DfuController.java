/*
 * Adds the app's MainService to the BLE DFU base controller, for subclasses that copy or send
 * firmware. It ties the base class's configuration and readiness checks and its log text to that
 * service.
 */
package app.dfu;

import android.util.Log;

import app.util.LogHelper;

import com.hp.controller.MainService;

public abstract class DfuController extends dfu.ble.DfuController {

    public MainService mainService;

    public DfuController() {
    }

    /**
     * Rejects null, returns false and keeps any earlier service; a non-null service is stored
     * under lock.
     */
    public final boolean setMainService(MainService aMainService) {
        boolean bResult = true;
        if(aMainService != null) {
            synchronized(lock) {
                mainService = aMainService;
            }
        }
        else {
            bResult = false;
            Log.e("DfuCtrl.Base", "setMainService.aMainService.null");
        }
        return bResult;
    }

    @Override
    public final boolean isConfigured() {
        // Configured means only that a non-null service is held.
        return (mainService != null);
    }

    @Override
    public final boolean isPrepared() {
        // Always reports ready, after waiting until the lock is free.
        synchronized(lock) {
            return true;
        }
    }

    @Override
    public String toString() {
        String strInfo = super.toString();
        strInfo = LogHelper.appendFormat(", MainService=(%s)", new Object[]{mainService}, new StringBuilder().append(strInfo));
        return strInfo;
    }
}
