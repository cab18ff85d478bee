/*
 * Starts MainService in the foreground with action "com.hp.action.startforeground", passing three
 * prebuilt notifications as extras: connected and not-connected ones that open SplashActivity, and
 * a Bluetooth-off one that opens the system Bluetooth settings. The incoming intent is not
 * inspected, so any broadcast delivered here starts the service. buildNotification holds the
 * builder setup shared by the first two.
 */
package com.hp.wearable_template_app.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.SplashActivity;

public class ReBootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Intent serviceIntent = new Intent( context, MainService.class );
        serviceIntent.setAction( "com.hp.action.startforeground" );
        // Notification is Parcelable, so complete notifications can travel as intent extras under
        // these string keys.
        serviceIntent.putExtra( "foreground_service_notification_connected", buildNotification( context, context.getApplicationContext().getString( R.string.foreground_service_notification_title ), context.getApplicationContext().getString( R.string.foreground_service_notification_connected ) ) );
        serviceIntent.putExtra( "foreground_service_notification_not_connected", buildNotification( context, context.getApplicationContext().getString( R.string.foreground_service_notification_title ), context.getApplicationContext().getString( R.string.foreground_service_notification_not_connected ) ) );


        String title = context.getApplicationContext().getString( R.string.foreground_service_notification_title );
        String message = context.getApplicationContext().getString( R.string.foreground_service_notification_bluetooth_off );
        Intent notificationIntent = new Intent( android.provider.Settings.ACTION_BLUETOOTH_SETTINGS );
        // Flags 0 with request code 0 returns any existing matching PendingIntent unchanged; this
        // one targets the system Bluetooth settings screen rather than an app activity.
        PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0 );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "CHANNEL_WATCH" );
        builder.setSmallIcon( R.drawable.ic_stat );
        builder.setContentTitle( title ).setContentText( message );
        builder.setContentIntent( contentIntent );
        Notification btOffNotification = builder.build();

        serviceIntent.putExtra( "foreground_service_notification_bluetooth_off", btOffNotification );

        // On Android 8 and later, a service started this way must call startForeground soon after
        // starting, or the system raises an error.
        ContextCompat.startForegroundService( context.getApplicationContext(), serviceIntent );
    }

    public final Notification buildNotification( final Context context, final String title, final String message )
    {
        Intent notificationIntent = new Intent( context, SplashActivity.class );
        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "CHANNEL_WATCH" );
        builder.setSmallIcon( R.drawable.ic_stat );
        builder.setContentTitle( title ).setContentText( message );
        // Both calls build equal SplashActivity intents with request code 0, so they share one
        // PendingIntent; only the title and message differ.
        builder.setContentIntent( PendingIntent.getActivity( context, 0, notificationIntent, 0 ) );
        return builder.build();
    }
}
