package com.hp.android.notificationsdk.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.AppStart;
import app.SetUpWatch;
import app.cloud.LocalCloud;
import app.config.notify.FavoriteStore;
import app.filter.mode.ListMode;
import app.filter.rule.FilterKind;
import cloud.CloudServer;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.WatchSetupScreensTest;
import standin.watch.RobolectricNotificationLink;
import standin.watch.WatchNotifications;

/**
 * Forwarding notifications to the stand-in watch, from the app's start: the watch set up and
 * notification access allowed as a new user does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class, shadows = RobolectricNotificationLink.PhoneServer.class)
public class NotificationForwardingStartTest {

    CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aNotificationTheFiltersLetThroughReachesTheWatchWhichReadsItAndPicksItsAction() {
        // A new user, signed in with the terms accepted, pairs the watch and taps Next; once the
        // watch is synced, the setup opens the system's notification access screen.
        AppStart.Host host = AppStart.host();
        host.mainService().dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-home-user"));
        SetUpWatch.acceptTerms();
        WatchSetupScreensTest.pair().findViewById(R.id.next_btn).performClick();
        assertTrue(AppStart.runUntil(
                () -> WatchSetupScreensTest.startedAction(WatchSetupScreensTest.NOTIFICATION_ACCESS), 20000));
        // The user allows the app there and comes back. The system binds the listener; the
        // phone's GATT server opens 5 to 10 s later, and the watch subscribes to it.
        WatchSetupScreensTest.allowNotificationAccess();
        WatchNotifications watch = AppStart.watch.watch.notifications;
        assertTrue(AppStart.runUntil(watch::subscribed, 15000));
        // The user keeps a game's notifications off the watch.
        FavoriteStore filters = new FavoriteStore(host);
        filters.filterModes.put(FilterKind.PACKAGE, ListMode.BLACKLIST);
        filters.addEntry(FilterKind.PACKAGE, "com.example.game");
        filters.commit();
        // The mail app's reply action, and the receiver it has for it.
        List<Intent> replies = new ArrayList<>();
        host.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("com.example.mail.REPLY"), Context.RECEIVER_EXPORTED);
        PendingIntent reply = PendingIntent.getBroadcast(host, 0, new Intent("com.example.mail.REPLY"),
                PendingIntent.FLAG_IMMUTABLE);

        ListenerService listener = (ListenerService) host.services.get(ListenerService.class.getName()).get();
        post(listener, "com.example.game", 1, message("Level 3", "Your crops are ready").build());
        int mail = post(listener, "com.example.mail", 2, message("Ann", "Lunch?")
                .addAction(new Notification.Action.Builder(null, "Reply", reply).build()).build());

        assertTrue(AppStart.runUntil(() -> watch.notices.containsKey(mail), 5000));
        assertEquals("the game's is kept back", Set.of(mail), watch.notices.keySet());
        WatchNotifications.Notice notice = watch.notices.get(mail);
        watch.askAttributes(mail, 6, 8);
        assertTrue(AppStart.runUntil(() -> notice.attributes.size() == 2, 5000));
        assertEquals("Ann", new String(notice.attributes.get(6), StandardCharsets.UTF_8));
        assertEquals("Lunch?", new String(notice.attributes.get(8), StandardCharsets.UTF_8));
        watch.askActions(mail);
        assertTrue(AppStart.runUntil(() -> !notice.actions.isEmpty(), 5000));
        assertEquals(Map.of(0, "Reply"), notice.actions);

        watch.pick(mail, 0);
        assertTrue(AppStart.runUntil(() -> !replies.isEmpty() && watch.status == 0, 5000));
    }

    Notification.Builder message(String title, String text) {
        return new Notification.Builder(AppStart.host(), "c").setSmallIcon(1).setContentTitle(title)
                .setContentText(text);
    }

    /** The system hands the listener a notification an app posted. */
    static int post(ListenerService listener, String packageName, int id, Notification notification) {
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, 10001, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn.getKey().hashCode();
    }
}
