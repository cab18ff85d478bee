/*
 * Turns connection-status broadcasts into analytics events: the status in the
 * "ExtraConnectedStatus" extra picks one watch event to track, and a broadcast missing the
 * context, the intent or that extra is ignored.
 */
package com.hp.wearable_template_app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import com.hp.controller.BroadcastHelper.AnalyticsConnectedStatus

class AnalyticsConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return
        if (!intent.hasExtra("ExtraConnectedStatus")) return
        // The extra is cast unchecked, so it must hold an AnalyticsConnectedStatus; a CONNECTED
        // status is tracked as a reconnection rather than a first connection.
        when (intent.getSerializableExtra("ExtraConnectedStatus") as AnalyticsConnectedStatus) {
            AnalyticsConnectedStatus.CONNECTED -> {
                Analytics.instance.track(context, AnalyticsEvent.WATCH_RECONNECTION)
            }
            AnalyticsConnectedStatus.DISCONNECTED -> {
                Analytics.instance.track(context, AnalyticsEvent.WATCH_DISCONNECTION)
            }
            AnalyticsConnectedStatus.ERROR133 -> {
                Analytics.instance.track(context, AnalyticsEvent.WATCH_BT_ERROR_133)
            }
        }
    }
}
