/*
 * Sends phone notifications through ListenerService and the GATT server to the linked watch, then
 * checks what the watch receives and what its commands do on the phone. setUp builds the watch
 * link and creates the service. It then advances the main looper 10 s so the server opens, and
 * idles the server's state thread until the watch has subscribed. tearDown stops the server and
 * resets the static GattServerManager threads and flag and the NotificationSourceManager
 * singleton, so the next setUp starts them anew. Tests post through the shared post helper and
 * change filters through FavoriteStore. They then call drain so that queued work on the main
 * looper and the sending thread is done before asserting.
 */
package com.hp.android.notificationsdk.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCallback;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vendor.android.notifications.data.favorite.FavoriteEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.AppStart;
import app.QueryProvider;
import app.config.notify.FavoriteStore;
import app.config.notify.NotificationSourceManager;
import app.filter.mode.ListMode;
import app.filter.mode.StrictnessMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;
import app.settings.WatchConfig;
import notify.gatt.server.GattServerManager;
import standin.watch.RobolectricNotificationLink;
import standin.watch.RobolectricWatchLink;
import standin.watch.StandInWatch;
import standin.watch.WatchNotifications;

/**
 * Phone notifications through ListenerService and GattServerManager to the stand-in watch, linked
 * to the phone's GATT server and subscribed to both of its notify characteristics
 * (standin.watch.WatchNotifications, carried by RobolectricNotificationLink): the rules, branches
 * and refusals; the job from the start is NotificationForwardingStartTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RobolectricNotificationLink.PhoneServer.class)
public class NotificationForwardingTest {

    /** Answers phone lookups: number 555 is contact 12 (Ann Lee), number 556 is contact 1 (Bo Chan). */
    public static class Contacts extends QueryProvider {
        /**
         * Static, so each query records the number it saw and tests can read it afterwards. setUp
         * clears it, because it outlives each test.
         */
        static List<String> lookedUp = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The phone number is taken as the last path segment of the lookup URI.
            String number = uri.getLastPathSegment();
            lookedUp.add(number);
            // Built on the caller's projection. Any number other than 555 or 556 gives zero rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("555".equals(number)) {
                // Arrays.copyOf pads the two values with nulls or cuts them to the projection's
                // length. A 3-column projection gets {12, "Ann Lee", null}, so the id is always
                // first and the name second.
                cursor.addRow(java.util.Arrays.copyOf(new Object[] {12, "Ann Lee"}, projection.length));
            } else if ("556".equals(number)) {
                cursor.addRow(java.util.Arrays.copyOf(new Object[] {1, "Bo Chan"}, projection.length));
            }
            return cursor;
        }
    }

    Application app;
    ServiceController<ListenerService> controller;
    ListenerService listener;
    /**
     * Notices the watch holds, keyed by the notification key's hash, along with the watch's last
     * status.
     */
    WatchNotifications watch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Contacts.lookedUp.clear();
        // Registers Contacts under the contacts authority, so phone lookups made by the code under
        // test land in query above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AppStart.Host.newGattServerProcess();
        // Loaded before the link is built, because the watch takes its UUIDs from these settings.
        WatchConfig.INSTANCE.loadSettings(app);
        // The stand-in watch (its UUIDs in the app's settings), connected to the phone; Bluetooth is
        // on when the system binds the listener, which opens the phone's GATT server 5 to 10 s
        // later: the watch links to it.
        RobolectricWatchLink link = new RobolectricWatchLink(app,
                new StandInWatch("AA:BB:CC:DD:EE:FF", "Watch", System.currentTimeMillis() / 1000));
        // The callback is empty because the tests read the watch's state directly, not through
        // GATT callbacks.
        link.device.connectGatt(app, false, new BluetoothGattCallback() { });
        watch = link.watch.notifications;
        // Only onCreate runs. Notifications then arrive through direct onNotificationPosted calls
        // in post.
        controller = Robolectric.buildService(ListenerService.class).create();
        listener = controller.get();
        // Advances the main looper clock 10 s, the top of the 5 to 10 s delay before the GATT
        // server opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The state thread must handle the server opening before drain can carry the watch's
        // subscription through.
        shadowOf(GattServerManager.stateThread.getLooper()).idle();
        drain();
        // Every test starts with the watch subscribed to both characteristics, so a failure here
        // points at setup.
        assertTrue(watch.subscribed());
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed and the server stopped before the threads quit, so the stop
        // task still has running threads to use.
        controller.destroy();
        new GattServerManager.GattStopTask().run();
        GattServerManager.writeThread.quitSafely();
        GattServerManager.stateThread.quitSafely();
        app.unregisterReceiver(GattServerManager.stateReceiver);
        GattServerManager.writeThread = null;
        // Nulled along with the initialized flag so the next setUp starts new threads. The
        // singleton is dropped because the favourite test resets it with its own installed
        // packages.
        GattServerManager.stateThread = null;
        GattServerManager.initialized = false;
        NotificationSourceManager.instance = null;
    }

    /** Runs the main looper and the GATT server's sending thread until neither has anything left. */
    void drain() {
        // Idling the sending thread can post work back to the main looper, so the loop repeats
        // until a pass leaves the main looper idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(GattServerManager.writeThread.getLooper()).idle();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    int post(String packageName, int id, Notification notification) {
        // Returns the id the watch keys notices by, the hash of the notification key. Draining
        // afterwards means the watch already holds the result.
        int posted = NotificationForwardingStartTest.post(listener, packageName, id, notification);
        drain();
        return posted;
    }

    /**
     * Every test mail has title Hi and the email category, so the category and the hash inputs
     * stay fixed.
     */
    Notification.Builder mail(String text) {
        return new Notification.Builder(app, "c").setSmallIcon(1).setContentTitle("Hi").setContentText(text)
                .setCategory(Notification.CATEGORY_EMAIL);
    }

    static String text(WatchNotifications.Notice notice, int attribute) {
        // Throws if the watch never received that attribute, since the map lookup gives null.
        return new String(notice.attributes.get(attribute), StandardCharsets.UTF_8);
    }

    /**
     * Each call builds a new store, sets the mode for the kind, adds the entries and commits. The
     * last mode written for a kind applies, which is how one test switches WHITELIST to BLACKLIST.
     */
    void filters(FilterKind kind, ListMode mode, String... entries) {
        FavoriteStore store = new FavoriteStore(app);
        store.filterModes.put(kind, mode);
        for (String entry : entries) {
            store.addEntry(kind, entry);
        }
        store.commit();
    }

    @Test
    public void postedNotificationReachesTheWatchAsSummaryAndChangesAsUpdates() {
        int id = post("com.example.mail", 7, mail("Text").build());

        // posted, category email 3, the hash of title+text+subtext, priority 3, private 2, state 1
        WatchNotifications.Notice notice = watch.notices.get(id);
        // The timestamp field holds the String hash of "HiText" + null. With no subtext, the text
        // "null" goes into the hash input.
        assertEquals(List.of(1, 3, ("HiText" + null).hashCode(), 3, 2, 1), List.of(notice.event, notice.category,
                notice.timestamp, notice.priority, notice.visibility, notice.flags));

        // Same id 7 each time: this repost hashes the same as the first, and only the next one,
        // with new text, sends an update with event 2.
        post("com.example.mail", 7, mail("Text").build());
        assertEquals("an unchanged repost sends nothing", 1, notice.event);
        post("com.example.mail", 7, mail("Other").build());
        assertEquals(2, notice.event);
    }

    @Test
    public void systemPackagesFromTheConfigAreNotForwarded() {
        // com.android.systemui is among the configured system packages, so it is dropped before
        // any filter applies.
        post("com.android.systemui", 1, mail("Text").build());
        assertTrue(watch.notices.isEmpty());
    }

    @Test
    public void appFilterStopsOrPassesByPackage() {
        // A whitelist that names only the chat app blocks the mail app. Rewriting the same kind as
        // a blacklist then lets mail id 8 through.
        filters(FilterKind.PACKAGE, ListMode.WHITELIST, "com.example.chat");
        post("com.example.mail", 7, mail("Text").build());
        assertTrue(watch.notices.isEmpty());

        filters(FilterKind.PACKAGE, ListMode.BLACKLIST, "com.example.chat");
        post("com.example.mail", 8, mail("Text").build());
        assertEquals(1, watch.notices.size());
    }

    @Test
    public void categoryFilterSeesTheOverriddenCategory() {
        // In strict mode the category override maps com.example.social to 11 and every other
        // package to 255. The blacklist then blocks category 11.
        FavoriteStore store = new FavoriteStore(app);
        store.overrideModes.put(OverrideKind.CATEGORY, StrictnessMode.STRICT);
        store.putOverride(OverrideKind.CATEGORY, "com.example.social", "11");
        store.overrideDefaults.put(OverrideKind.CATEGORY, "255");
        store.filterModes.put(FilterKind.CATEGORY, ListMode.BLACKLIST);
        store.addEntry(FilterKind.CATEGORY, "11");
        store.commit();

        // Blocked because the filter sees the overridden 11, not the email category set on the
        // notification.
        post("com.example.social", 1, mail("Text").build());
        assertTrue(watch.notices.isEmpty());
        int id = post("com.example.mail", 2, mail("Text").build());
        assertEquals("unmapped packages take the default", 255, watch.notices.get(id).category);
    }

    @Test
    public void favouriteFilterMatchesContactsByExactIdAndSendsTheirWeight() {
        // Grants contact access and installs a dialer package, then resets the source manager so
        // it is rebuilt with them before the filter is written.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.android.dialer";
        shadowOf(app.getPackageManager()).installPackage(dialer);
        NotificationSourceManager.getInstance().reset(app);
        // Whitelists favourite contact id 12 with weight 2, serialized the way FavoriteEntry
        // stores it.
        filters(FilterKind.CONTACT, ListMode.WHITELIST, new FavoriteEntry("12", 2).serialize());

        Notification fromContact1 = mail("Call").build();
        // tel:556 resolves to contact 1. Matching is by exact id, so "1" does not match "12" even
        // though 12 starts with 1.
        fromContact1.extras.putStringArray(Notification.EXTRA_PEOPLE, new String[] {"tel:556"});
        post("com.android.dialer", 1, fromContact1);
        assertTrue("contact 1 is not favourite 12", watch.notices.isEmpty());

        Notification fromContact12 = mail("Call").build();
        fromContact12.extras.putStringArray(Notification.EXTRA_PEOPLE, new String[] {"tel:555"});
        int id = post("com.android.dialer", 2, fromContact12);
        assertTrue(watch.notices.containsKey(id));
        assertTrue("looked up by the number alone", Contacts.lookedUp.contains("555"));

        // The watch lists (4) and reads (5) the extended attributes: group 1 holds the weight.
        WatchNotifications.Notice notice = watch.notices.get(id);
        // Both commands are checked the same way. Clearing the extended map before each one means
        // the second result cannot be the first one's leftover.
        for (Runnable ask : List.<Runnable>of(() -> watch.listExtended(id), () -> watch.readExtended(id))) {
            notice.extended.clear();
            ask.run();
            drain();
            assertEquals(Set.of(1), notice.extended.keySet());
            assertEquals(Set.of(1), notice.extended.get(1).keySet());
            // Weight 2 from the favourite entry arrives as the single byte 2 under group 1, key 1.
            assertArrayEquals(new byte[] {2}, notice.extended.get(1).get(1));
        }
    }

    @Test
    public void repliesGoOutInChunksOfMtuLessThree() {
        // An MTU of 30 leaves 27 bytes per chunk. The 46-byte text alone needs at least two
        // chunks.
        watch.exchangeMtu(30);
        String text = "Lunch at one, by the river, if the rain stops?";
        int id = post("com.example.mail", 7, mail(text).build());
        watch.askAttributes(id, 6, 8);
        drain();

        // A whole, equal string shows the watch got every chunk in order.
        assertEquals(text, text(watch.notices.get(id), 8));
    }

    @Test
    public void dismissAndOpenActOnThePhoneNotification() {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
        int first = post("com.example.mail", 1, mail("One").build());
        int second = post("com.example.mail", 2, mail("Two").setContentIntent(open).build());

        // Dismissing the first notification cancels it on the phone and leaves only the second
        // active.
        watch.perform(first, WatchNotifications.DISMISS);
        drain();
        assertEquals(1, listener.getActiveNotifications().length);

        // Open sends the content intent, which starts the VIEW activity, and also cancels the
        // notification.
        watch.perform(second, WatchNotifications.OPEN);
        drain();
        assertNotNull("the content intent was sent", shadowOf(app).getNextStartedActivity());
        assertEquals(0, listener.getActiveNotifications().length);
        assertEquals(0, watch.status);
    }

    @Test
    public void anActionOrANotificationThePhoneDoesNotHaveIsRefused() {
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
        int id = post("com.example.mail", 7,
                mail("Text").addAction(new Notification.Action.Builder(null, "Reply", reply).build()).build());

        // The notification has one action, at index 0, so index 1 is out of range and the phone
        // notification stays active.
        watch.pick(id, 1);
        drain();
        assertEquals("invalid action", 131, watch.status);
        assertEquals(1, listener.getActiveNotifications().length);

        // id + 1 was never posted.
        watch.askAttributes(id + 1, 6);
        drain();
        assertEquals("invalid notification id", 130, watch.status);
    }

    @Test
    public void blockingACachedNotificationRemovesItFromTheWatch() {
        // Mode 4 is MODE_MULTI_PROCESS. This flag makes a filter change resync notices the watch
        // already holds.
        app.getSharedPreferences("notification_settings", 4).edit()
                .putBoolean("filter_change_notification_sync_enabled", true).apply();
        int id = post("com.example.mail", 7, mail("Text").build());

        // The mail app is blacklisted after its notification was forwarded. drain carries the
        // filter change through, and the notice goes without any new post.
        filters(FilterKind.PACKAGE, ListMode.BLACKLIST, "com.example.mail");
        drain();

        assertFalse(watch.notices.containsKey(id));
    }

    @Test
    public void aRingingCallAndATextReachTheWatchWithTheirSender() {
        // Needed for the lookup that turns 555 into Ann Lee.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "555");
        // From Android P on, a call is announced on its second ringing broadcast.
        app.sendBroadcast(ringing);
        app.sendBroadcast(ringing);
        drain();

        // An incoming call (category 240) from contact 12, by name, with decline and answer.
        assertEquals(1, watch.notices.size());
        // The call is the only notice, so the first key is its id.
        int call = watch.notices.keySet().iterator().next();
        WatchNotifications.Notice ringingCall = watch.notices.get(call);
        assertEquals(240, ringingCall.category);
        watch.askAttributes(call, 6);
        watch.askActions(call);
        drain();
        assertEquals("Ann Lee", text(ringingCall, 6));
        assertEquals(Map.of(0, "Decline", 1, "Answer"), ringingCall.actions);
        // It stops ringing: the watch takes it off.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        drain();
        assertTrue(watch.notices.isEmpty());

        // A text (a GSM PDU: "hellohello" from 27838890001), once SMS observation has started.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_START_SMS_OBSERVATION"));
        String pdu = "07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37";
        // The hex string becomes bytes, two characters per byte.
        byte[] raw = new byte[pdu.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        // Drained first, so the SMS receiver is registered before the SMS broadcast arrives.
        drain();
        // pdus carries one raw PDU, and format 3gpp tells the platform's parser which PDU encoding
        // to use.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {raw}).putExtra("format", "3gpp"));
        drain();
        assertEquals(1, watch.notices.size());
        int text = watch.notices.keySet().iterator().next();
        WatchNotifications.Notice sms = watch.notices.get(text);
        assertEquals(242, sms.category);
        watch.askAttributes(text, 6, 8);
        drain();
        assertEquals("27838890001", text(sms, 6));
        assertEquals("hellohello", text(sms, 8));
    }

    @Test
    public void startingSmsObservationAgainKeepsOneReceiver() {
        // The start broadcast is sent twice, with the main looper idled after each.
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_START_SMS_OBSERVATION"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        int receivers = 0;
        // Counts only SmsReceiver instances among all receivers registered on the application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ListenerService.SmsReceiver) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }
}
