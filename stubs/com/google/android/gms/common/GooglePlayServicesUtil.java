// Stand-in for Google Play services' GooglePlayServicesUtil (Google sign-in is a sign-in service
// not reachable here): the dialog shown for a connection error that the user cannot resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * A plain dialog naming the error code. The request code is kept for the real API's shape;
     * this dialog starts nothing.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google sign-in is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
