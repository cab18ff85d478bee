package com.hp.android.notificationsdk.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.QueryProvider;
import app.config.notify.FavoriteStore;
import app.config.notify.NotificationSourceManager;
import app.filter.mode.ListMode;
import app.filter.mode.StrictnessMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;
import notify.gatt.server.GattServerManager;

/**
 * Phone notifications through ListenerService and GattServerManager to a watch that is connected
 * to the phone's GATT server and subscribed to both of its notify characteristics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationForwardingTest {

    /** Answers phone lookups: number 555 is contact 12 (Ann Lee), number 556 is contact 1 (Bo Chan). */
    public static class Contacts extends QueryProvider {
        static List<String> lookedUp = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String number = uri.getLastPathSegment();
            lookedUp.add(number);
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("555".equals(number)) {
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
    BluetoothDevice watch;
    BluetoothGattServerCallback gatt;
    /** Chunks the watch received on the notification and the actions characteristic. */
    List<byte[]> summaries = new ArrayList<>();
    List<byte[]> replies = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Contacts.lookedUp.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Bluetooth is on when the system binds the listener; it opens the phone's GATT server 5 to
        // 10 s later.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildService(ListenerService.class).create();
        listener = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(GattServerManager.stateThread.getLooper()).idle();
        gatt = shadowOf(GattServerManager.gattServer).getGattServerCallback();
        watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
        gatt.onConnectionStateChange(watch, 0, BluetoothProfile.STATE_CONNECTED);
        gatt.onDescriptorWriteRequest(watch, 1, GattServerManager.notificationDescriptor, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.onDescriptorWriteRequest(watch, 2, GattServerManager.actionsDescriptor, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        drain();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        new GattServerManager.GattStopTask().run();
        GattServerManager.writeThread.quitSafely();
        GattServerManager.stateThread.quitSafely();
        app.unregisterReceiver(GattServerManager.stateReceiver);
        GattServerManager.writeThread = null;
        GattServerManager.stateThread = null;
        GattServerManager.initialized = false;
        NotificationSourceManager.instance = null;
    }

    /** Delivers pending broadcasts and lets the watch take every chunk queued for it. */
    void drain() {
        boolean sent = true;
        while (sent) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(GattServerManager.writeThread.getLooper()).idle();
            sent = take(GattServerManager.notificationCharacteristic, summaries)
                    | take(GattServerManager.actionsCharacteristic, replies);
            if (sent) {
                gatt.onNotificationSent(watch, 0);
            }
        }
    }

    boolean take(BluetoothGattCharacteristic characteristic, List<byte[]> into) {
        if (characteristic.getValue() == null) {
            return false;
        }
        into.add(characteristic.getValue());
        characteristic.setValue((byte[]) null);
        return true;
    }

    byte[] joined(List<byte[]> chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    StatusBarNotification post(String packageName, int id, Notification notification) {
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, 10001, 0,
                notification, Process.myUserHandle(), null, 1000L);
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        drain();
        return sbn;
    }

    Notification.Builder mail(String text) {
        return new Notification.Builder(app, "c").setSmallIcon(1).setContentTitle("Hi").setContentText(text)
                .setCategory(Notification.CATEGORY_EMAIL);
    }

    /** The watch writes a command to the control point. */
    void command(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 3).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) bytes[0]).putInt(bytes[1]);
        for (int i = 2; i < bytes.length; i++) {
            buffer.put((byte) bytes[i]);
        }
        byte[] value = new byte[buffer.position()];
        buffer.flip();
        buffer.get(value);
        shadowOf(GattServerManager.gattServer).notifyOnCharacteristicWriteRequest(watch, 9,
                GattServerManager.controlCharacteristic, false, true, 0, value);
        drain();
    }

    static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] b = part instanceof byte[] ? (byte[]) part
                    : part instanceof String ? ((String) part).getBytes() : new byte[] {(byte) (int) (Integer) part};
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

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
        StatusBarNotification sbn = post("com.example.mail", 7, mail("Text").build());

        // [posted][id][category email 3][hash of title+text+subtext][priority 3][private 2][state 1]
        assertEquals(1, summaries.size());
        assertArrayEquals(bytes(1, le(sbn.getKey().hashCode()), 3, le(("HiText" + null).hashCode()), 3, 2, 1),
                summaries.get(0));

        post("com.example.mail", 7, mail("Text").build());
        assertEquals("an unchanged repost sends nothing", 1, summaries.size());
        post("com.example.mail", 7, mail("Other").build());
        assertEquals(2, summaries.get(1)[0]);
    }

    @Test
    public void systemPackagesFromTheConfigAreNotForwarded() {
        post("com.android.systemui", 1, mail("Text").build());
        assertEquals(0, summaries.size());
    }

    @Test
    public void appFilterStopsOrPassesByPackage() {
        filters(FilterKind.PACKAGE, ListMode.WHITELIST, "com.example.chat");
        post("com.example.mail", 7, mail("Text").build());
        assertEquals(0, summaries.size());

        filters(FilterKind.PACKAGE, ListMode.BLACKLIST, "com.example.chat");
        post("com.example.mail", 8, mail("Text").build());
        assertEquals(1, summaries.size());
    }

    @Test
    public void categoryFilterSeesTheOverriddenCategory() {
        FavoriteStore store = new FavoriteStore(app);
        store.overrideModes.put(OverrideKind.CATEGORY, StrictnessMode.STRICT);
        store.putOverride(OverrideKind.CATEGORY, "com.example.social", "11");
        store.overrideDefaults.put(OverrideKind.CATEGORY, "255");
        store.filterModes.put(FilterKind.CATEGORY, ListMode.BLACKLIST);
        store.addEntry(FilterKind.CATEGORY, "11");
        store.commit();

        post("com.example.social", 1, mail("Text").build());
        assertEquals(0, summaries.size());
        post("com.example.mail", 2, mail("Text").build());
        assertEquals("unmapped packages take the default", (byte) 255, summaries.get(0)[5]);
    }

    @Test
    public void favouriteFilterMatchesContactsByExactIdAndSendsTheirWeight() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.android.dialer";
        shadowOf(app.getPackageManager()).installPackage(dialer);
        NotificationSourceManager.getInstance().reset(app);
        filters(FilterKind.CONTACT, ListMode.WHITELIST, new FavoriteEntry("12", 2).serialize());

        Notification fromContact1 = mail("Call").build();
        fromContact1.extras.putStringArray(Notification.EXTRA_PEOPLE, new String[] {"tel:556"});
        post("com.android.dialer", 1, fromContact1);
        assertEquals("contact 1 is not favourite 12", 0, summaries.size());

        Notification fromContact12 = mail("Call").build();
        fromContact12.extras.putStringArray(Notification.EXTRA_PEOPLE, new String[] {"tel:555"});
        StatusBarNotification sbn = post("com.android.dialer", 2, fromContact12);
        assertEquals(1, summaries.size());
        assertTrue("looked up by the number alone", Contacts.lookedUp.contains("555"));

        // The watch lists (4) and reads (5) the extended attributes: group 1 holds the weight.
        int id = sbn.getKey().hashCode();
        command(4, id);
        command(5, id, 0, 0, 0, 0);
        assertArrayEquals(bytes(4, le(id), 1, 1, 1, 1, 1, 0, 2, 5, le(id), 1, 1, 1, 1, 1, 0, 2),
                joined(replies));
    }

    @Test
    public void watchReadsAttributesAndActions() {
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotification sbn = post("com.example.mail", 7,
                mail("Text").addAction(new Notification.Action.Builder(null, "Reply", reply).build()).build());
        int id = sbn.getKey().hashCode();

        command(1, id, 2, 6, 8);
        assertArrayEquals(bytes(1, le(id), 2, 6, 2, 0, "Hi", 8, 4, 0, "Text"), joined(replies));

        replies.clear();
        command(2, id);
        assertArrayEquals(bytes(2, le(id), 1, 0, 5, "Reply"), joined(replies));
    }

    @Test
    public void repliesGoOutInChunksOfMtuLessThree() {
        gatt.onMtuChanged(watch, 10);
        StatusBarNotification sbn = post("com.example.mail", 7, mail("Text").build());
        command(1, sbn.getKey().hashCode(), 1, 6);

        assertEquals(2, replies.size());
        assertEquals(7, replies.get(0).length);
        assertEquals(4, replies.get(1).length);
    }

    @Test
    public void dismissAndOpenActOnThePhoneNotification() {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotification first = post("com.example.mail", 1, mail("One").build());
        StatusBarNotification second = post("com.example.mail", 2, mail("Two").setContentIntent(open).build());

        command(3, first.getKey().hashCode(), 1);
        assertEquals(1, listener.getActiveNotifications().length);

        command(3, second.getKey().hashCode(), 2);
        assertNotNull("the content intent was sent", shadowOf(app).getNextStartedActivity());
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void blockingACachedNotificationRemovesItFromTheWatch() {
        app.getSharedPreferences("notification_settings", 4).edit()
                .putBoolean("filter_change_notification_sync_enabled", true).apply();
        StatusBarNotification sbn = post("com.example.mail", 7, mail("Text").build());

        filters(FilterKind.PACKAGE, ListMode.BLACKLIST, "com.example.mail");
        drain();

        assertEquals(2, summaries.size());
        assertArrayEquals(bytes(3, le(sbn.getKey().hashCode())), java.util.Arrays.copyOf(summaries.get(1), 5));
    }

    static int idOf(byte[] summary) {
        return ByteBuffer.wrap(summary, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void aRingingCallAndATextReachTheWatchWithTheirSender() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "555");
        // From Android P on, a call is announced on its second ringing broadcast.
        app.sendBroadcast(ringing);
        app.sendBroadcast(ringing);
        drain();

        // An incoming call (category 240) from contact 12, by name, with decline and answer.
        assertEquals(1, summaries.size());
        assertEquals((byte) 240, summaries.get(0)[5]);
        int call = idOf(summaries.get(0));
        command(1, call, 1, 6);
        command(2, call);
        assertArrayEquals(bytes(1, le(call), 1, 6, 7, 0, "Ann Lee", 2, le(call), 2, 0, 7, "Decline", 1, 6, "Answer"),
                joined(replies));
        // It stops ringing: the watch takes it off.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        drain();
        assertArrayEquals(bytes(3, le(call)), java.util.Arrays.copyOf(summaries.get(1), 5));

        // A text (a GSM PDU: "hellohello" from 27838890001), once SMS observation has started.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_START_SMS_OBSERVATION"));
        String pdu = "07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37";
        byte[] raw = new byte[pdu.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        drain();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {raw}).putExtra("format", "3gpp"));
        drain();
        assertEquals((byte) 242, summaries.get(2)[5]);
        int text = idOf(summaries.get(2));
        replies.clear();
        command(1, text, 2, 6, 8);
        assertArrayEquals(bytes(1, le(text), 2, 6, 11, 0, "27838890001", 8, 10, 0, "hellohello"), joined(replies));
    }

    @Test
    public void startingSmsObservationAgainKeepsOneReceiver() {
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_START_SMS_OBSERVATION"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ListenerService.SmsReceiver) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }
}
