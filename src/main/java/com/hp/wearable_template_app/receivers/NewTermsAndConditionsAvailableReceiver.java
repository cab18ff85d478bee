/*
 * Handles a terms-and-conditions change. Unless WearableTemplateApplication.onLoginScreen is set,
 * it either opens LegalDocumentsActivity at once or stores the launch intent in
 * WearableTemplateApplication.pendingIntent, depending on RetryCounter's isDone result. In every
 * case it then posts notification 389 on "CHANNEL_UPDATES", whose tap opens LegalDocumentsActivity
 * as the root of a cleared task.
 */
package com.hp.wearable_template_app.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.timeout.RetryCounter;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.WearableTemplateApplication;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;

public class NewTermsAndConditionsAvailableReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context context, Intent intent )
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );


        if ( !WearableTemplateApplication.onLoginScreen )
        {
            Intent intentAlert = new Intent( context, LegalDocumentsActivity.class );
            intentAlert.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            // CLEAR_TOP with SINGLE_TOP reuses a LegalDocumentsActivity already on top instead of
            // stacking a second copy; the stored intent in the other branch carries only NEW_TASK.
            if ( !RetryCounter.getInstance().isDone() )
            {
                intentAlert.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                context.startActivity( intentAlert );
            }
            else
                WearableTemplateApplication.pendingIntent = intentAlert;
        }

        // The notification is posted even when the activity was just opened or the login screen is
        // showing, and it has no auto-cancel, so it stays until replaced or cancelled.
        Intent notificationIntent = new Intent( context, LegalDocumentsActivity.class );
        notificationIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        PendingIntent intentMsg = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "CHANNEL_UPDATES" );
        builder.setSmallIcon( R.drawable.ic_stat );
        builder.setTicker( context.getString( R.string.terms_and_conditions_notifications_tickets_title ) );
        builder.setContentTitle( context.getString( R.string.foreground_service_notification_title ) );
        builder.setContentText( context.getString( R.string.terms_and_conditions_notifications_tickets_subtitle_change ) );
        builder.setContentIntent( intentMsg );
        Notification notification = builder.build();

        notificationManager.notify( 389, notification );
    }

}
