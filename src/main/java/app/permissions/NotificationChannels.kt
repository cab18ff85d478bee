/*
 * Registers a notification channel for one of four known ids, with a localized name, a blue light
 * and public lock-screen visibility. Any other id throws IllegalStateException before a channel is
 * built.
 */
@file:JvmName("NotificationChannels")

package app.permissions

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color

import com.hp.wearable.ferrari.R

import java.util.Locale

fun createNotificationChannel(
    context: Context,
    channelId: String,
    importance: Int
) {
    // For "dfu", the firmware-update string is lowercased and then its first character is
    // title-cased, so "FIRMWARE UPDATE" becomes "Firmware update".
    val name = when (channelId) {
        "CHANNEL_UPDATES" -> context.getString(R.string.notification_category_updates)
        "dfu" -> context.getString(R.string.firmware_update).lowercase(Locale.getDefault())
            .replaceFirstChar { it.titlecase(Locale.getDefault()) }
        "CHANNEL_ACTIVITY" -> context.getString(R.string.notification_category_activity)
        "CHANNEL_WATCH" -> context.getString(R.string.notification_category_watch)
        else -> throw IllegalStateException("Notification Channel doesn't have string associated with it")
    }
    val notificationChannel = NotificationChannel(channelId, name, importance)
    notificationChannel.lightColor = Color.BLUE
    notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    val notificationService = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
    notificationService.createNotificationChannel(notificationChannel)
}
