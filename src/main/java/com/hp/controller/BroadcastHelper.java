package com.hp.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.sync.ConnectionState;

/**
 * Reports the watch connection to AnalyticsConnectionReceiver. That receiver is declared in the
 * manifest, so the broadcast names it explicitly: an implicit one would not reach it.
 */
public final class BroadcastHelper {

    public static final String EXTRA_CONNECTED_STATUS = "ExtraConnectedStatus";
    public static final String ANALYTICS_CONNECTION_RECEIVER =
            "com.hp.wearable_template_app.receivers.AnalyticsConnectionReceiver";

    /**
     * The receiver's when over these values must stay exhaustive, so there are exactly three.
     */
    public enum AnalyticsConnectedStatus {
        CONNECTED,
        DISCONNECTED,
        ERROR133
    }

    private BroadcastHelper() {
    }

    public static AnalyticsConnectedStatus toAnalyticsStatus(ConnectionState state) {
        switch (state) {
            case CONNECTED:
                return AnalyticsConnectedStatus.CONNECTED;
            case ERROR_133:
                return AnalyticsConnectedStatus.ERROR133;
            case DISCONNECTED:
            default:
                return AnalyticsConnectedStatus.DISCONNECTED;
        }
    }

    public static void sendConnectedStatus(Context context, ConnectionState state) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), ANALYTICS_CONNECTION_RECEIVER));
        intent.putExtra(EXTRA_CONNECTED_STATUS, toAnalyticsStatus(state));
        context.sendBroadcast(intent);
    }
}
