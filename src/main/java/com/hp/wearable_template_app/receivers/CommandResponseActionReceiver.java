/*
 * Opens MessageDialogActivity with the received action type, but only while a process named
 * exactly like this package runs at foreground importance; otherwise the broadcast has no effect.
 */
package com.hp.wearable_template_app.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hp.controller.MainService;
import com.hp.wearable_template_app.activity.MessageDialogActivity;

import java.util.List;

public class CommandResponseActionReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean checkAppInForeground = false;

        ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, in which case the app counts as not in the
        // foreground and no dialog opens.
        if ( appProcesses != null )
        {
            final String packageName = context.getPackageName();

            for ( ActivityManager.RunningAppProcessInfo appProcess : appProcesses )
            {
                // The equals test only matches a process whose name is exactly the package name,
                // so processes with any other name are ignored even when in the foreground.
                if ( appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals( packageName ) )
                {
                    checkAppInForeground = true;
                    break;
                }
            }
        }
        else
            Log.e( "CommandResponseAction", "CommandResponseActionReceiver, checkAppInForeground(), cannot get app processes" );

        if ( checkAppInForeground )
        {
            Intent activityIntent = new Intent();
            activityIntent.setClass( context, MessageDialogActivity.class );
            // NEW_TASK is required when starting an activity from a receiver context.
            activityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // Forwards the ACTION_TYPE_KEY int unchanged; a missing extra becomes 0.
            activityIntent.putExtra( MainService.ACTION_TYPE_KEY, intent.getIntExtra( MainService.ACTION_TYPE_KEY, 0 ) );
            context.startActivity( activityIntent );
        }
    }

}
