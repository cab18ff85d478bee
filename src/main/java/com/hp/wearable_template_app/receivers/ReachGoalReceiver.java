/*
 * Posts a step-goal notification on "CHANNEL_ACTIVITY" with default sound, vibration and lights;
 * tapping it opens StepsProgressActivity and dismisses it. The broadcast's extras are not read.
 */
package com.hp.wearable_template_app.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.StepsProgressActivity;

/**
 * Posts the step-goal notification under ID 0.
 */
public class ReachGoalReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ACTIVITY");

        builder.setSmallIcon(R.drawable.ic_stat);

        builder.setContentTitle(context.getString(R.string.activity_reach_goal_notification_title)).setContentText(context.getString(R.string.activity_reach_goal_notification_message));

        builder.setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_ALL);

        Intent backgroundIntent = new Intent(context, StepsProgressActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same StepsProgressActivity
        // intent, so an older copy's tap target stops working and each post gets a fresh one.
        PendingIntent startAppIntent = PendingIntent.getActivity(context, 0, backgroundIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(startAppIntent);

        Notification notification = builder.build();

        // The OR keeps every flag the builder already set and adds auto-cancel on the built
        // object.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // ID 0 replaces any earlier step-goal notification rather than adding another.
        notificationManager.notify(0, notification);
    }

}
