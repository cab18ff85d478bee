/*
 * Posts a connection-disabled notification (ID 391) on "CHANNEL_WATCH" whose tap opens
 * HomeActivity as the root of a cleared task.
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

public class WatchDisconnectedNotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The same string serves as ticker and body text; the incoming intent's extras are not
        // read.
        String shortText = context.getString( R.string.connection_disabled );
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        Intent notificationIntent = new Intent( context, HomeActivity.class );
        notificationIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        // This HomeActivity intent equals the one in the battery receiver, and both use request
        // code 0, so the two notifications resolve to the same PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent intentMsg = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "CHANNEL_WATCH" );
        builder.setSmallIcon( R.drawable.ic_stat );
        builder.setTicker( shortText );
        builder.setContentTitle( context.getString( R.string.foreground_service_notification_title ) );
        builder.setContentText( shortText );
        builder.setContentIntent( intentMsg );
        Notification notification = builder.build();

        // Without auto-cancel it stays after a tap until ID 391 is reused or cancelled.
        notificationManager.notify( 391, notification );
    }

}
