/*
 * Drives NotificationListenerMonitorService through Robolectric and counts the rebind requests
 * ShadowNotificationListenerService records. The test steps through three states in order: no
 * access granted, access granted with the listener marked running, then the listener marked not
 * running with a local broadcast saying so. Only the last step should produce a rebind request.
 * The static ListenerService.running flag is shared, so tearDown resets it to false.
 */
package com.hp.wearable_template_app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hp.android.notificationsdk.listener.ListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;

/**
 * The monitor asks the system to bind the listener again whenever it is allowed but not running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationListenerMonitorServiceTest {

    /**
     * Kept as a field so that tearDown can destroy the service this test built.
     */
    ServiceController<NotificationListenerMonitorService> monitor;

    @After
    public void tearDown() {
        monitor.destroy();
        ListenerService.running = false;
    }

    @Test
    public void rebindsTheListenerOnlyWhenAllowedAndNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        monitor = Robolectric.buildService(NotificationListenerMonitorService.class).create().startCommand(0, 1);
        assertEquals("no access, no rebind", 0, ShadowNotificationListenerService.getRebindRequestCount());

        // Grants access by storing the listener's flattened component name in the secure setting
        // that lists enabled notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, ListenerService.class).flattenToString());
        ListenerService.running = true;
        monitor.startCommand(0, 2);
        assertEquals("running, no rebind", 0, ShadowNotificationListenerService.getRebindRequestCount());

        ListenerService.running = false;
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent("com.hp.android.notificationserver.listener.NOT_RUNNING"));
        // The local broadcast is delivered through the main looper, so the looper must be idled
        // before the rebind count is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }
}
