package dev.gatt.status;

import android.util.Log;

/**
 * Reports connection statuses that BleGattController does not list, grouped by status & 0xF00.
 * Reporting only: each hook logs the status.
 */
public class GattStatusReporter {
    private static final String LOG_TAG = "GattStatus";

    public static void onStatus0x100(int status) {
        Log.w(LOG_TAG, String.format("Unlisted connection status 0x%X (group 0x100)", status));
    }

    public static void onStatus0x200(int status) {
        Log.w(LOG_TAG, String.format("Unlisted connection status 0x%X (group 0x200)", status));
    }

    public static void onStatus0x800(int status) {
        Log.w(LOG_TAG, String.format("Unlisted connection status 0x%X (group 0x800)", status));
    }
}
