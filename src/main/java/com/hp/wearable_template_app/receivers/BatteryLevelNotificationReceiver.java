/*
 * Posts or replaces a battery notification (ID 390) whose text depends on the "BatteryLevel" int
 * extra; tapping it opens HomeActivity as the root of a fresh task.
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
import com.hp.wearable_template_app.activity.HomeActivity;

public class BatteryLevelNotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String shortText;
        // A missing extra reads as 0, so it gets the not-yet-charged text; only values of 100 or
        // more, e.g. exactly 100, pick the charged text.
        int batteryLevel = intent.getIntExtra( "BatteryLevel", 0 );
        if ( batteryLevel < 100 )
            shortText = context.getString( R.string.notification_battery_level_ticket_subtitle );
        else
            shortText = context.getString( R.string.notification_battery_charged_ticket_subtitle );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        Intent notificationIntent = new Intent( context, HomeActivity.class );
        // NEW_TASK is required to launch an activity from a receiver context; with CLEAR_TASK, any
        // existing task is wiped and HomeActivity becomes its root.
        notificationIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        PendingIntent intentMsg = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "CHANNEL_WATCH" );
        builder.setSmallIcon( R.drawable.ic_stat );
        builder.setTicker( shortText );
        builder.setContentTitle( context.getString( R.string.foreground_service_notification_title ) );
        builder.setContentText( shortText );
        builder.setContentIntent( intentMsg );
        Notification notification = builder.build();

        // Reusing ID 390 replaces the previous battery notification instead of stacking a new one.
        notificationManager.notify( 390, notification );

    }

}
