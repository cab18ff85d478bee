/*
 * Reads the "IsFirmwareUpdateAvailable" boolean extra; when true it builds an auto-cancelling
 * notification on channel "dfu" whose tap opens HomeActivity, and when false it only cancels.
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

/**
 * Shows or removes the firmware update notification under ID 392, apart from the step-goal
 * notification (ID 0).
 */
public class NewSoftwareAvailableReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // The primitive result is boxed into a Boolean and unboxed by the test below, so it can
        // never be null here.
        Boolean isUpdateAvailable = intent.getBooleanExtra( "IsFirmwareUpdateAvailable", false );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

        // A missing extra counts as no update and cancels the update notification (ID 392).
        if ( !isUpdateAvailable )
        {
            notificationManager.cancel(392);
        }
        else
        {
            Intent notificationIntent = new Intent( context, HomeActivity.class );
            // FLAG_ONE_SHOT means this PendingIntent can be sent only once; after one tap it can't
            // be used again.
            PendingIntent intentMsg = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT );

            // On Android 8 and later the notification appears only if a channel with ID "dfu" has
            // been created.
            NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "dfu" );
            builder.setSmallIcon( R.drawable.ic_stat );
            builder.setTicker( context.getString( R.string.firmware_notification_ticket_title ) );
            builder.setContentTitle( context.getString( R.string.foreground_service_notification_title ) );
            builder.setContentText( context.getString( R.string.firmware_notification_title ) );
            builder.setContentIntent( intentMsg );
            // Auto-cancel removes the notification once tapped, so after a tap only a new true
            // broadcast brings it back.
            builder.setAutoCancel( true );
            Notification notification = builder.build();

            notificationManager.notify( 392, notification );
        }
    }

}
