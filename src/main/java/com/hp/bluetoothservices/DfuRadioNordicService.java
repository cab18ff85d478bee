package com.hp.bluetoothservices;

import android.app.Activity;
import android.content.Context;

import app.util.ActivityUtils;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the update of the watch's radio with Nordic's DFU library. DfuBleController starts it with
 * the library's extras and follows it through the library's local broadcasts.
 */
public class DfuRadioNordicService extends DfuBaseService {

    /**
     * The screen the update notification opens: the activity that runs the update, which
     * DfuBleController keeps in ActivityUtils.dfuContext before it starts this service.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        Context context = ActivityUtils.dfuContext;
        return (context instanceof Activity) ? ((Activity) context).getClass() : Activity.class;
    }
}
