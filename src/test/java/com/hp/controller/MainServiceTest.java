/*
 * Drives MainService under Robolectric the way the app does. The service is started with a
 * foreground intent that carries three notifications and is bound through LocalBinder. It talks
 * over a RobolectricWatchLink to a StandInWatch, whose firmware fields the tests set beforehand
 * and read back afterwards. setUp clears static singletons and shared flags, sets the default zone
 * so that local time is noon, and switches on calendar, world clock and preference support in
 * WatchConfig; tearDown destroys the service and restores all of that. Tests wait with pump, or
 * with settle, which also advances the clock in 50 ms steps. Tests that need the cloud start
 * LocalCloud and stop it in a finally block.
 */
package com.hp.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.watch.RobolectricWatchLink.advance;
import static standin.watch.RobolectricWatchLink.pump;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.QueryProvider;
import app.activity.ProfileDownloadTask;
import app.activity.ProgressListener;
import app.ble.listener.EntryListener;
import app.ble.listener.StatusCallback;
import app.ble.status.ResultCode;
import app.cloud.LocalCloud;
import app.data.DatabaseHelper;
import app.data.query.ActivityQueries;
import app.model.FilterType;
import app.model.NotificationCategory;
import app.net.model.NodeIds;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.sync.NodeRegisterHelper;
import app.sync.PhoneOnlyNodeRegister;
import app.sync.ScanListener;
import app.sync.ScanResult2;
import app.sync.SystemAttributeReader;
import app.timeout.RetryCounter;
import app.util.ActivityUtils;
import app.worldclock.WorldClockController;
import calendar.access.CalendarAccess;
import cloud.CloudServer;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.WearableTemplateApplication;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;
import com.hp.wearable_template_app.activity.MessageDialogActivity;
import standin.watch.RobolectricWatchLink;
import standin.watch.StandInWatch;
import standin.watch.WatchUpdater;

/** MainService started and bound as the app does, with the stand-in watch at the other end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainServiceTest {

    private Application context;
    private StandInWatch watch;
    private RobolectricWatchLink link;
    private ServiceController<MainService> started;
    private MainService service;
    /**
     * The zone in force before setUp changed it; tearDown puts it back so that later test classes
     * see the real zone.
     */
    private TimeZone originalZone;
    /**
     * Offset in whole hours that makes local time noon. Tests compare it with the watch's zone in
     * quarter hours, so an offset of -3 is expected as -12.
     */
    private int zoneHours;
    /**
     * WatchConfig's calendar, world clock and preference flags as loaded, kept in that order
     * because tearDown restores them by index.
     */
    private boolean[] supported;
    /**
     * The loaded preference feature list, kept by reference so tearDown can restore it after setUp
     * and some tests replace it.
     */
    private ArrayList<Integer> featureIds;

    /** The calendar provider, with the events and reminders a test puts in. */
    public static class CalendarProvider extends QueryProvider {
        /**
         * Rows for event queries. They are static because the provider instance is created by
         * Robolectric, not by the test. setUp clears them, and each row must follow the column
         * order of CalendarAccess.eventProjection.
         */
        static final List<Object[]> instances = new ArrayList<>();
        /**
         * Rows for reminder queries in the column order of CalendarAccess.reminderProjection. A
         * row's first value links it to an event row, as 501 does in the first-sync test.
         */
        static final List<Object[]> reminders = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI whose path starts with /reminders is served from the reminder rows; every
            // other query gets the event rows. Selection, arguments and sort order are not
            // applied, so every stored row comes back.
            boolean reminder = uri.getPath().startsWith("/reminders");
            MatrixCursor cursor = new MatrixCursor(reminder ? CalendarAccess.reminderProjection : CalendarAccess.eventProjection);
            for (Object[] row : reminder ? reminders : instances) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // Static singletons and flags outlive a test. Nulling them here makes this test's service
        // build fresh ones instead of reusing a database, world clock controller or retry counter
        // left behind by an earlier test.
        DatabaseHelper.sharedDatabase = null;
        WorldClockController.instance = null;
        RetryCounter.instance = null;
        WearableTemplateApplication.onLoginScreen = false;
        // Both provider lists are static, so rows added by an earlier test would otherwise show up
        // in this test's calendar queries.
        CalendarProvider.instances.clear();
        CalendarProvider.reminders.clear();
        // The watch is not sent the time from 23:50 to 00:10, so the tests run at local noon.
        originalZone = TimeZone.getDefault();
        // For example, at 15:00 UTC zoneHours is 12 - 15 = -3, and GMT-03:00 makes it noon
        // locally. The result lies between -11 (UTC hour 23) and +12 (UTC hour 0).
        zoneHours = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(zone(zoneHours));

        context = RuntimeEnvironment.getApplication();
        WatchConfig config = WatchConfig.INSTANCE;
        config.loadSettings(context);
        // The loaded flags are saved before being forced on, so that tearDown can undo the
        // changes.
        supported = new boolean[]{config.supportsCalendar, config.supportsWorldClock, config.supportsPreference};
        featureIds = config.preferenceFeatureIds;
        config.supportsCalendar = true;
        config.supportsWorldClock = true;
        config.supportsPreference = true;
        // The watch is treated as listing five preference features, ids 0 to 4. One test narrows
        // this list to show what happens when an id is missing.
        config.preferenceFeatureIds = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4));
        // The third argument is the current time in whole seconds since the epoch.
        watch = new StandInWatch("D0:5C:7A:00:00:42", "Watch 42", System.currentTimeMillis() / 1000);
        // The link is kept in a field so that tests can drop the connection with loseLink.
        link = new RobolectricWatchLink(context, watch);

        // Each notification carries a distinct text, so the foreground test can tell which one the
        // service chose for each link state.
        Intent start = new Intent(context, MainService.class).setAction(MainService.ACTION_START_FOREGROUND);
        start.putExtra(MainService.EXTRA_NOTIFICATION_CONNECTED, notification("connected"));
        start.putExtra(MainService.EXTRA_NOTIFICATION_NOT_CONNECTED, notification("not connected"));
        start.putExtra(MainService.EXTRA_NOTIFICATION_BLUETOOTH_OFF, notification("bluetooth off"));
        // The service is created and then given a start command with flags 0 and start id 1, as a
        // normal startService call would deliver.
        started = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
        // Calling onBind directly and unwrapping LocalBinder gives the tests the very instance
        // that was started, so fields and methods can be reached without a ServiceConnection.
        service = ((MainService.LocalBinder) started.get().onBind(start)).getService();
    }

    @After
    public void tearDown() {
        // The service is destroyed before any shared state is restored. pump then runs once more
        // with a condition that holds at once.
        started.destroy();
        pump(() -> true);
        TimeZone.setDefault(originalZone);
        WorldClockController.instance = null;
        WatchConfig config = WatchConfig.INSTANCE;
        // Restores the flags by index, in the order setUp stored them.
        config.supportsCalendar = supported[0];
        config.supportsWorldClock = supported[1];
        config.supportsPreference = supported[2];
        config.preferenceFeatureIds = featureIds;
    }

    /**
     * Runs the main looper and moves the clock on in small steps until the condition holds: the
     * service's tasks wait on their own threads for delays of the (Robolectric) clock.
     */
    private static boolean settle(BooleanSupplier condition) {
        // Waits up to 20 seconds before giving up.
        return settle(condition, 20);
    }

    private static boolean settle(BooleanSupplier condition, int seconds) {
        // The limit is measured with System.currentTimeMillis. With the default of 20 s, the loop
        // keeps going until that limit passes, and each round moves the clock on by 50 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The condition is checked only after pump returns true, so main-looper work that was
            // just posted runs before the condition is judged.
            if (pump(() -> true) && condition.getAsBoolean()) {
                return true;
            }
            // Moves the clock on so that delayed tasks the service posted, such as retries or
            // timeouts, come due.
            advance(50);
            try {
                // A short sleep lets the service's worker threads make progress between rounds. If
                // the thread is interrupted, settle reports failure instead of looping on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static TimeZone zone(int hours) {
        // %+03d always prints a sign and at least two digits: 5 becomes "GMT+05:00", -3 becomes
        // "GMT-03:00", and 12 becomes "GMT+12:00".
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", hours));
    }

    private Notification notification(String text) {
        // Built on the service's CHANNEL_WATCH with a small icon set. The content text is what
        // text() reads back to identify the notification.
        return new Notification.Builder(context, MainService.CHANNEL_WATCH).setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null", so comparisons fail instead
        // of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The app's notification under this id; null when none is shown. */
    private Notification shown(int id) {
        // Looks the id up in Robolectric's notification manager.
        return shadowOf(context.getSystemService(android.app.NotificationManager.class)).getNotification(id);
    }

    /** Pairs as ConnectYourWatchActivity does and waits until commands can go out. */
    private void pair() {
        // Model id and address are stored before requestPairing, in the order the pairing screen
        // uses.
        service.setWatchModelId(watch.modelId);
        service.dataStorage.setBtAddress(watch.address);
        service.requestPairing(watch.address);
        // The bonded watch is subscribed to 3 s after the pair key reads 1.
        assertTrue(pump(() -> service.controller.gattController.mainHandler
                .hasCallbacks(service.controller.gattController.enableNotificationsRunnable)));
        // Moves the clock past the posted delay so the subscription runs.
        advance(3000);
        // Pairing counts as done only once the service reports a connected link.
        assertTrue(pump(service::isBleConnected));
    }

    /** A watch set up earlier: enabled, the setup finished, connected again. */
    private void reconnectEnabledWatch() {
        // The enabled flag and finishSetup come before the connection, so the service connects to
        // a watch whose setup is already complete, unlike the bare pair() used by the
        // unfinished-watch test.
        service.dataStorage.setWatchEnabled(true);
        service.finishSetup();
        pair();
    }

    private boolean broadcastSent(String suffix) {
        // Iterates over a copy, so broadcasts sent from service threads during the loop do not
        // disturb it.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            // The app's actions are its package name followed by a suffix such as ".ReachGoal".
            if ((context.getPackageName() + suffix).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String suffix) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by the action of the intent saved in their PendingIntent. The first
        // match is returned, and null if none matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ((context.getPackageName() + suffix).equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void startCommandGoesToTheForegroundWithTheNotificationThatFitsTheLink() {
        // No watch has been paired yet, so the start command put the service in the foreground
        // with the not-connected notification.
        Notification shown = shadowOf(started.get()).getLastForegroundNotification();
        assertEquals("not connected", text(shown));
        assertEquals(MainService.FOREGROUND_NOTIFICATION_ID, shadowOf(started.get()).getLastForegroundNotificationId());

        pair();
        // The service is asked to refresh the notification explicitly; the test does not wait for
        // it to notice the new link state.
        service.updateForegroundNotification();
        assertEquals("connected", text(shadowOf(context.getSystemService(android.app.NotificationManager.class))
                .getNotification(MainService.FOREGROUND_NOTIFICATION_ID)));

        // Turning the adapter off makes the Bluetooth-off notification replace the connected one
        // under the same id.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        service.updateForegroundNotification();
        assertEquals("bluetooth off", text(shadowOf(context.getSystemService(android.app.NotificationManager.class))
                .getNotification(MainService.FOREGROUND_NOTIFICATION_ID)));
    }

    @Test
    public void afterARebootTheServiceStartsInTheForegroundAndFindsTheWatchAgain() {
        reconnectEnabledWatch();
        // The phone restarts: the service, its alarms and the link are gone.
        started.destroy();
        // Destroying the service removed its hourly alarm. Finding the alarm again later therefore
        // proves that the restarted service set it.
        assertNull(alarm(MainService.ACTION_HOURLY_ALARM));

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver starts MainService; Robolectric only records the start, so the test
        // waits for it to appear.
        assertTrue(pump(() -> shadowOf(context).peekNextStartedService() != null));
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        // The service is built from the recorded intent, so it gets exactly what the boot path
        // sent.
        started = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
        service = ((MainService.LocalBinder) started.get().onBind(start)).getService();

        // After a boot the not-connected text comes from the app's string resource, not from the
        // notifications setUp passed in.
        assertEquals(context.getString(R.string.foreground_service_notification_not_connected),
                text(shadowOf(started.get()).getLastForegroundNotification()));
        assertNotNull(alarm(MainService.ACTION_MIDNIGHT_ALARM));
        assertNotNull(alarm(MainService.ACTION_HOURLY_ALARM));
        assertNotNull(alarm(MainService.ACTION_STEPS_ALARM));
        // Reconnection happens on service threads, so the test waits with settle instead of a
        // single pump.
        assertTrue(settle(service::isBleConnected));
        assertTrue(pump(() -> shown(MainService.FOREGROUND_NOTIFICATION_ID) != null && context.getString(
                R.string.foreground_service_notification_connected).equals(text(shown(MainService.FOREGROUND_NOTIFICATION_ID)))));
    }

    @Test
    public void pairingThenTheFirstSyncBringsTheWatchUpToDate() {
        // What the phone holds: an event in three hours with a 15 min reminder, a world clock and
        // the user's settings.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Registering under CalendarContract.AUTHORITY makes the service's calendar queries reach
        // CalendarProvider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        long start = System.currentTimeMillis() + 3 * 3600_000L;
        // Event id 77 is the key under which the watch stores the event. The value 501 ties the
        // event to the reminder row added next.
        CalendarProvider.instances.add(new Object[]{77L, 1, start, start + 3600_000L, 501L, "Dentist", "Main St", "UTC", "", 3L, "Home"});
        // The 15 minute reminder is expected to come out as the event's duration of 15 on the
        // watch.
        CalendarProvider.reminders.add(new Object[]{501L, 15, 1});
        WorldClockController clocks = WorldClockController.getInstance(service);
        // Only the label "Paris" is checked later, as the watch's single clock label.
        clocks.dao.insertWorldClocks(Collections.singletonList(new WorldClockDto("2988507", "Paris", "", "France", 3600, 0, 0, 0)));
        AppSettings settings = new AppSettings(context).load();
        settings.brightness = 5;
        settings.clockFormat24H = true;
        settings.dndEnabled = true;
        // Do-not-disturb runs from 22:30 to 06:45. The watch holds these as minutes of the day: 22
        // * 60 + 30 = 1350 and 6 * 60 + 45 = 405.
        settings.dndStartHour = 22;
        settings.dndStartMinute = 30;
        settings.dndEndHour = 6;
        settings.dndEndMinute = 45;
        settings.activityTrackingEnabled = true;
        settings.dailyGoalStep = 7500;
        settings.save();

        // The search screen finds the watch through the service's scanner, by its model id.
        List<ScanResult2> found = new ArrayList<>();
        // Each callback replaces the list with the newest results, so found always holds the
        // latest scan.
        ScanListener search = results -> {
            found.clear();
            found.addAll(results);
        };
        // The scan filter is built from WatchConfig's jsonSchema, parsed as a UUID, together with
        // its feature flags.
        service.bleScanner.setFilter(UUID.fromString(WatchConfig.INSTANCE.jsonSchema), WatchConfig.INSTANCE.featureFlags);
        service.scanController.addListener(search);
        service.bleScanner.prepareAdapter(true, false);
        assertTrue(pump(() -> !found.isEmpty()));
        assertEquals(watch.address, found.get(0).device.getAddress());
        // The scan result's short data must carry the watch's model id.
        assertEquals(watch.modelId, found.get(0).getDataShort());
        // The listener is removed and the scan stopped before pairing, so scan callbacks do not
        // run during the connection.
        service.scanController.removeListener(search);
        service.stopBleScan();

        pair();
        List<Boolean> finished = new ArrayList<>();
        // Each finished sync adds its success flag, so one entry means exactly one sync completed.
        service.getSyncManager().listeners.add(finished::add);
        service.getSyncManager().startWatchSync();
        assertTrue(settle(() -> !finished.isEmpty()));

        // A single true: the first sync ran to the end and reported success.
        assertEquals(Collections.singletonList(true), finished);
        assertEquals(1, (int) watch.firmware.config.get((byte) 4));
        assertTrue(service.isWatchEnabled());
        assertTrue(service.getWatchEnableTime() > 0);
        assertTrue(watch.firmware.timeSet);
        // The zone is sent in quarter hours; with zoneHours of -3 the watch holds -12.
        assertEquals(zoneHours * 4, watch.firmware.zoneQuarterHours);
        assertEquals("Dentist", watch.firmware.calendar.get(77L).title);
        // The event start reaches the watch in seconds, not milliseconds.
        assertEquals(start / 1000, watch.firmware.calendar.get(77L).startSeconds);
        assertEquals(15, watch.firmware.calendar.get(77L).duration);
        assertEquals(Collections.singletonList("Paris"), watch.firmware.clockLabels);
        assertEquals(5, (int) watch.firmware.config.get((byte) 3));
        assertEquals(1, (int) watch.firmware.config.get((byte) 8));
        assertEquals(2, (int) watch.firmware.config.get((byte) 1));
        // 22:30 arrives as 1350 minutes and 06:45 as 405.
        assertEquals(22 * 60 + 30, watch.firmware.dndStart);
        assertEquals(6 * 60 + 45, watch.firmware.dndEnd);
        assertEquals(1, (int) watch.firmware.appConfig.get((byte) 2));
        assertEquals(7500, watch.firmware.goalTarget);
    }

    @Test
    public void aSyncThatLosesTheWatchMidwayFailsAndTheNextOneRuns() {
        reconnectEnabledWatch();
        List<Boolean> finished = new ArrayList<>();
        service.getSyncManager().listeners.add(finished::add);
        // The watch goes out of range as it takes the world clocks.
        EntryListener outOfRange = response -> link.loseLink();
        // The listener fires when the watch answers an entry of type 6 and drops the link at that
        // point.
        service.addDeviceListener((byte) 6, outOfRange);
        service.getSyncManager().startWatchSync();
        assertTrue(settle(() -> !finished.isEmpty()));
        // The interrupted sync reports false, and no second result appears for it.
        assertEquals(Collections.singletonList(false), finished);

        // Back in range, the service connects again and the next sync runs to the end.
        service.removeDeviceListener((byte) 6, outOfRange);
        assertTrue(settle(service::isBleConnected));
        service.getSyncManager().startWatchSync();
        // The list becomes [false, true], showing the failed sync did not block the next one.
        assertTrue(settle(() -> finished.size() == 2));
        assertEquals(Arrays.asList(false, true), finished);
    }

    @Test
    public void aSettingTheWatchDoesNotListFailsToSyncAndSendsNoOtherInItsPlace() {
        // The watch lists no clock format setting (feature id 1).
        WatchConfig.INSTANCE.preferenceFeatureIds = new ArrayList<>(Arrays.asList(0, 2, 3, 4));
        AppSettings settings = new AppSettings(context).load();
        // The phone holds the 12-hour format while the sync below asks for 24-hour, so any change
        // on either side would show.
        settings.clockFormat24H = false;
        settings.dndEnabled = true;
        settings.save();
        pair();
        List<Boolean> synced = new ArrayList<>();
        service.getStepTracker().addListener(synced::add);

        // Feature id 1 is missing from the list, so the request reports false, the watch value
        // stays 0, and the stored phone setting stays false.
        service.getStepTracker().syncClockFormat(true);
        assertTrue(settle(() -> !synced.isEmpty()));
        assertEquals(Collections.singletonList(false), synced);
        assertEquals(0, (int) watch.firmware.config.get((byte) 1));
        assertFalse(new AppSettings(context).load().clockFormat24H);
    }

    @Test
    public void aTimeZoneChangeSetsTheWatchTime() {
        pair();
        // Moves the zone one hour east. For example, with zoneHours of -3 the watch should end up
        // at -8 quarter hours.
        TimeZone.setDefault(zone(zoneHours + 1));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        // The watch was never set before, so the time it holds tells when the new zone arrived
        // (a zone of 0 is also what it starts with).
        assertTrue(settle(() -> watch.firmware.timeSet && watch.firmware.zoneQuarterHours == (zoneHours + 1) * 4));
        // The time the watch received must lie within 5 seconds of now.
        assertTrue(Math.abs(watch.firmware.epochSeconds - System.currentTimeMillis() / 1000) < 5);
        // The alarms are set again against the new clock.
        assertNotNull(alarm(MainService.ACTION_MIDNIGHT_ALARM));
        assertNotNull(alarm(MainService.ACTION_HOURLY_ALARM));
    }

    @Test
    public void stepsAreReadFromTheWatchAndAReachedGoalIsAnnounced() {
        AppSettings settings = new AppSettings(context).load();
        settings.activityTrackingEnabled = true;
        settings.save();
        reconnectEnabledWatch();
        // Set before monitoring starts, so the first read returns this count.
        watch.firmware.stepsToday = 8123;
        List<Long> steps = new ArrayList<>();
        // The observer gets every step count the notification helper reports.
        service.getNotificationHelper().addObserver(steps::add);

        service.startStepsMonitoring();
        assertTrue(settle(() -> steps.contains(8123L)));
        // The count that was read is also saved as the day's steps.
        assertEquals(8123L, service.getNotificationHelper().loadDailySteps());
        // The watch's activity entries of the last hours are kept.
        Calendar today = Calendar.getInstance();
        // The day's total must come to 2605 (420 + 1310 + 875), once all three entries read from
        // the watch are stored.
        assertTrue(settle(() -> service.getNotificationHelper().getStepsByDay(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)) == 420 + 1310 + 875));

        watch.firmware.stepsToday = 10500;
        // The event makes the service read the steps again. The higher count must both reach the
        // observer and produce the .ReachGoal broadcast.
        watch.raiseEvent(1);
        assertTrue(settle(() -> broadcastSent(".ReachGoal") && steps.contains(10500L)));
    }

    @Test
    public void aLostLinkIsReportedAndADayLaterTheDisconnectNotice() {
        reconnectEnabledWatch();
        // The watch goes away and stays away: Bluetooth finds it no more.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        link.loseLink();
        // Losing the link must mark the service disconnected and send .ConnectionStatusChange.
        assertTrue(pump(() -> !service.isBleConnected() && broadcastSent(".ConnectionStatusChange")));

        Intent analytics = null;
        // The last broadcast addressed to the analytics connection receiver is kept, so the status
        // checked is the most recent one.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if (intent.getComponent() != null && BroadcastHelper.ANALYTICS_CONNECTION_RECEIVER.equals(intent.getComponent().getClassName())) {
                analytics = intent;
            }
        }
        assertNotNull(analytics);
        assertEquals(BroadcastHelper.AnalyticsConnectedStatus.DISCONNECTED, analytics.getSerializableExtra(BroadcastHelper.EXTRA_CONNECTED_STATUS));

        ShadowAlarmManager.ScheduledAlarm notice = alarm(".WatchDisconnectAlarm");
        assertNotNull(notice);
        // The disconnect notice is scheduled more than 23 hours ahead.
        assertTrue(notice.triggerAtTime - System.currentTimeMillis() > 23 * 3600_000L);
        // Only the alarm is set so far; the notice itself has not been sent.
        assertFalse(broadcastSent(".WatchDisconnectedNotification"));
        try {
            // Sending the alarm's PendingIntent by hand stands for the day passing. A cancelled
            // intent turns into a test failure.
            notice.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        assertTrue(pump(() -> broadcastSent(".WatchDisconnectedNotification")));
        // The disconnect notice is shown under id 391 with the connection-disabled text.
        assertTrue(pump(() -> shown(391) != null));
        assertEquals(context.getString(R.string.connection_disabled), text(shown(391)));
    }

    @Test
    public void newTermsAreAnnouncedAndOpenWhereTheUserIs() {
        try {
            // No screen of the app in front: the notice, and the documents wait for the next screen.
            service.getTermsController().loadTerms(service::onLegalDocsChecked);
            // The terms notice appears under id 389.
            assertTrue(pump(() -> shown(389) != null));
            assertEquals(context.getString(R.string.terms_and_conditions_notifications_tickets_subtitle_change), text(shown(389)));
            // The documents screen is kept in WearableTemplateApplication.pendingIntent to be
            // opened later, and no activity starts now.
            assertEquals(LegalDocumentsActivity.class.getName(), WearableTemplateApplication.pendingIntent.getComponent().getClassName());
            assertNull(shadowOf(context).getNextStartedActivity());

            // A screen in front: the documents open at once.
            WearableTemplateApplication.pendingIntent = null;
            // Recording a start on RetryCounter is what places a screen in front for the next
            // call.
            RetryCounter.getInstance().recordStart();
            service.onLegalDocsChecked(true);
            assertTrue(pump(() -> shadowOf(context).peekNextStartedActivity() != null));
            assertEquals(LegalDocumentsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

            // On a sign-in screen only the notice comes.
            WearableTemplateApplication.onLoginScreen = true;
            // Existing notifications are cleared so the check below sees a notice posted by this
            // call alone.
            context.getSystemService(android.app.NotificationManager.class).cancelAll();
            service.onLegalDocsChecked(true);
            assertTrue(pump(() -> shown(389) != null));
            // Neither an activity start nor a pending intent follows on a sign-in screen.
            assertNull(shadowOf(context).getNextStartedActivity());
            assertNull(WearableTemplateApplication.pendingIntent);
        } finally {
            // These statics are reset even when an assertion fails, so later tests start clean.
            RetryCounter.instance = null;
            WearableTemplateApplication.onLoginScreen = false;
            WearableTemplateApplication.pendingIntent = null;
        }
    }

    @Test
    public void midnightKeepsTheDaysStepsAsYesterdaysAndStartsAgain() {
        // The count is set both in memory and in storage, so the midnight reset can be checked on
        // both.
        service.getNotificationHelper().notifyDailySteps(4321);
        service.getNotificationHelper().saveDailySteps(4321);
        ShadowAlarmManager.ScheduledAlarm midnight = alarm(MainService.ACTION_MIDNIGHT_ALARM);
        // The expected trigger is the next local midnight. Since setUp makes it noon locally, that
        // is about 12 hours ahead.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        assertEquals(next.getTimeInMillis(), midnight.triggerAtTime);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).fireAlarm(midnight);
        // The day's 4321 steps become the last day's steps, and both the live count and the stored
        // count go back to 0.
        assertTrue(pump(() -> service.getLastDaySteps() == 4321));
        assertEquals(0, service.getNotificationHelper().dailySteps);
        assertEquals(0, service.getNotificationHelper().loadDailySteps());
        // Firing the alarm schedules the next midnight alarm.
        assertNotNull(alarm(MainService.ACTION_MIDNIGHT_ALARM));
    }

    @Test
    public void theHourlyCheckReadsTheStepsAndRegistersTheNodesAndTheStepsAlarmRefreshesThem() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            AppSettings settings = new AppSettings(context).load();
            settings.activityTrackingEnabled = true;
            settings.save();
            reconnectEnabledWatch();
            List<Boolean> read = new ArrayList<>();
            // The watch's attributes are read first, so that registration later has the watch data
            // it needs.
            new SystemAttributeReader().start(service, read::add, 1000, 3);
            assertTrue(settle(() -> !read.isEmpty()));
            // The connection's own registration (5 s on) finds no sign-in; the user signs in after.
            advance(6000);
            // The registration has ended without a sign-in, so the hourly alarm below is what
            // registers the nodes.
            assertTrue(pump(() -> !service.registering));
            service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-hourly-user"));
            watch.firmware.stepsToday = 6400;
            List<Long> steps = new ArrayList<>();
            service.getNotificationHelper().addObserver(steps::add);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            shadowOf(alarmManager).fireAlarm(alarm(MainService.ACTION_HOURLY_ALARM));
            assertTrue(settle(() -> steps.contains(6400L)
                    && !service.preferences().getString("SmartWatchNodeReference", "").isEmpty()));

            watch.firmware.stepsToday = 7100;
            // The steps alarm reads the watch again and updates the live daily count to 7100.
            shadowOf(alarmManager).fireAlarm(alarm(MainService.ACTION_STEPS_ALARM));
            assertTrue(settle(() -> service.getNotificationHelper().dailySteps == 7100));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aLowBatteryIsAnnouncedAndItsNoticeGoesAtANormalLevel() {
        // Set before the connection, so the first battery read finds 15 and raises the warning
        // under id 390.
        watch.firmware.batteryLevel = 15;
        reconnectEnabledWatch();
        assertTrue(settle(() -> shown(390) != null));
        assertEquals(context.getString(R.string.notification_battery_level_ticket_subtitle), text(shown(390)));

        // Full on the charger, then off it at a normal level.
        watch.firmware.batteryStatus = 1;
        watch.firmware.batteryLevel = 100;
        // The service rereads the battery. Full while charging replaces the warning with the
        // charged text.
        service.updateBatteryWarning();
        assertTrue(settle(() -> context.getString(R.string.notification_battery_charged_ticket_subtitle).equals(text(shown(390)))));
        watch.firmware.batteryStatus = 0;
        watch.firmware.batteryLevel = 80;
        service.updateBatteryWarning();
        // Off the charger at 80, the notice is removed altogether.
        assertTrue(settle(() -> shown(390) == null));
        // Still connected, the watch tells of its battery dropping.
        watch.firmware.batteryLevel = 12;
        // Raising event 5 makes the service read the battery while connected, which brings the
        // warning back at 12.
        watch.raiseEvent(5);
        assertTrue(settle(() -> shown(390) != null));
        assertEquals(context.getString(R.string.notification_battery_level_ticket_subtitle), text(shown(390)));
    }

    @Test
    public void readingAnAttributeTheWatchDoesNotHaveEndsInAFailure() {
        // Removing attribute 7 makes one of the reads fail.
        watch.firmware.attributes.remove((byte) 7);
        pair();
        List<Boolean> read = new CopyOnWriteArrayList<>();
        new SystemAttributeReader().start(service, read::add, 1000, 3);
        assertTrue(settle(() -> !read.isEmpty()));
        // The reader reports a single false, not a success and not one callback per attribute.
        assertEquals(Collections.singletonList(false), read);
    }

    @Test
    public void nodeRegistrationThenTheProfileUpload() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            AccessToken token = LocalCloud.signIn("google-service-user");
            service.dataStorage.storage.saveAccessToken(token);
            pair();
            List<Boolean> read = new ArrayList<>();
            new SystemAttributeReader().start(service, read::add, 1000, 3);
            assertTrue(settle(() -> !read.isEmpty()));
            // A single true: every attribute was read.
            assertEquals(Collections.singletonList(true), read);
            service.updateSyncState(true);
            AppSettings settings = new AppSettings(context).load();
            // hasUploaded false with a fresh change time marks the settings as needing an upload.
            settings.hasUploaded = false;
            settings.lastChangeTime = System.currentTimeMillis();
            settings.activityTrackingEnabled = true;
            settings.dailyGoalStep = 7500;
            settings.clockFormat24H = false;
            settings.save();
            // The watch's activity entries, read as on a connection, wait to be posted.
            List<Boolean> stepsRead = new ArrayList<>();
            service.scheduler.listeners.add(stepsRead::add);
            // Reading the activity entries stores the three records that registration is expected
            // to post.
            service.scheduler.requestRead();
            assertTrue(settle(() -> !stepsRead.isEmpty()));
            assertEquals(3, service.dataStorage.storage.activityRecordDao.queryActivityRecords(ActivityQueries.SELECT_ALL_RECORDS).size());

            service.requestNodeRegistration();
            // Registration is complete once the first-run info is uploaded, the settings are
            // marked uploaded, and the stored activity records are gone because they were posted.
            assertTrue(settle(() -> service.dataStorage.isFirstRunInfoUploaded() && new AppSettings(context).load().hasUploaded
                    && service.dataStorage.storage.activityRecordDao.queryActivityRecords(ActivityQueries.SELECT_ALL_RECORDS).isEmpty()));

            SharedPreferences preferences = service.preferences();
            assertFalse(preferences.getString("NodeReference", "").isEmpty());
            assertFalse(preferences.getString("SmartWatchNodeReference", "").isEmpty());
            // The watch node id is built the same way the service builds it, so the queries below
            // address the node it registered.
            String watchId = NodeIds.makeWatchNodeId(service.getDeviceIdentifier(), service.getServiceData(), WatchConfig.INSTANCE);
            // The cloud is queried directly: FIRSTRUN_INFO must hold one item whose time reference
            // is the watch's enable time.
            LocalCloud.Reply reply = LocalCloud.await(listener -> ActivityUtils.sendRequest(token.getAccessToken(),
                    LocalCloud.phoneNodeId(), token.getSecret(), ActivityUtils.buildParams(watchId, "FIRSTRUN_INFO", null),
                    0, 0, 0, System.currentTimeMillis() + 1000, listener, null));
            List<ProfileItem> firstRun = ActivityUtils.parseProfileItems(reply.body);
            assertEquals(1, firstRun.size());
            assertEquals(service.getWatchEnableTime(), firstRun.get(0).getTimeRef());
            LocalCloud.Reply steps = LocalCloud.await(listener -> ActivityUtils.sendRequest(token.getAccessToken(),
                    LocalCloud.phoneNodeId(), token.getSecret(), ActivityUtils.buildParams(watchId, "STEP_COUNT", null),
                    0, 0, 0, System.currentTimeMillis() + 1000, listener, null));
            // The cloud holds the three step records posted during registration.
            assertEquals(3, ActivityUtils.parseProfileItems(steps.body).size());

            // On a phone that starts afresh, the download after pairing (as ConnectYourWatchActivity
            // starts it) brings the settings back.
            settings = new AppSettings(context).load();
            // The local values are changed, so a download that brings back 7500 and 12-hour format
            // can be seen.
            settings.dailyGoalStep = 10000;
            settings.clockFormat24H = true;
            settings.save();
            List<String> done = new CopyOnWriteArrayList<>();
            // The download task is obtained from the service and given a listener that records
            // each completion.
            ProfileDownloadTask download = service.getCadenceSensor();
            download.addListener(progressListener(done));
            download.setArgs(null, ProfileConstant.parseDataScope(ProfileConstant.DataScope.Preference), null);
            // The task is started with an empty string and 250 ms.
            download.launchStart("", 250L);
            assertTrue(settle(() -> !done.isEmpty()));
            settings = new AppSettings(context).load();
            assertEquals(7500, settings.dailyGoalStep);
            assertFalse(settings.clockFormat24H);
            // Within 12 hours of a download the cloud is not asked again.
            settings.dailyGoalStep = 10000;
            settings.save();
            done.clear();
            download.setArgs(null, ProfileConstant.parseDataScope(ProfileConstant.DataScope.Preference), null);
            download.launchStart("", 250L);
            assertTrue(settle(() -> !done.isEmpty()));
            // The second download left the local goal at 10000, so the cloud was not asked again.
            assertEquals(10000, new AppSettings(context).load().dailyGoalStep);
        } finally {
            cloud.stop();
        }
    }

    /** Collects a RetryTask's results. */
    private static ProgressListener progressListener(List<String> results) {
        // Progress updates are ignored; only completion results are collected.
        return new ProgressListener() {
            @Override
            public void onProgress(String status) {
            }

            @Override
            public void onComplete(String result) {
                results.add(result);
            }
        };
    }

    @Test
    public void signingInRegistersThePhoneAlone() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-phone-user"));
            List<Boolean> results = new CopyOnWriteArrayList<>();
            // As LoginActivity registers the phone before the documents and the pairing.
            new PhoneOnlyNodeRegister().startup(service, service,
                    (success, phone, watch) -> service.registerNode((ok, p, w) -> results.add(ok), success, phone, watch), 5000, 3);
            // The register callback passes its result to service.registerNode, whose own callback
            // records whether it succeeded.
            assertTrue(settle(() -> !results.isEmpty()));

            assertEquals(Collections.singletonList(true), results);
            // Only the phone node reference is set; the watch node reference stays empty.
            assertFalse(service.preferences().getString("NodeReference", "").isEmpty());
            assertTrue(service.preferences().getString("SmartWatchNodeReference", "").isEmpty());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void registrationWaitsForASignInStopsAtARefusalAndNeedsNoCloudStandAlone() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            List<Boolean> results = new CopyOnWriteArrayList<>();
            NodeRegisterHelper.RegisterCallback callback = (success, phone, watch) -> results.add(success);
            // Not signed in: nothing goes out.
            NodeRegisterHelper unsigned = new NodeRegisterHelper();
            // startup returns false when no token is stored, and the callback is never called.
            assertFalse(unsigned.startup(service, service, callback, 60000, 3));
            unsigned.release();
            assertTrue(results.isEmpty());

            // A token the cloud refuses (signed with another secret): a failure at once, no retry.
            AccessToken token = LocalCloud.signIn("google-refused-user");
            // The token comes from the cloud, but its secret is altered so that the cloud refuses
            // the request.
            token.setSecret("not-the-secret");
            service.dataStorage.storage.saveAccessToken(token);
            NodeRegisterHelper refused = new NodeRegisterHelper();
            // This time startup returns true because a request is sent.
            assertTrue(refused.startup(service, service, callback, 60000, 3));
            assertTrue(settle(() -> !results.isEmpty()));
            assertEquals(Collections.singletonList(false), results);
            // A null timer and an attempt count of 0 show that no retry was scheduled after the
            // refusal.
            assertNull(refused.timer);
            assertEquals(0, refused.attemptCount);
            refused.release();

            // Stand-alone: both nodes count as accepted at once, with no request to the cloud.
            results.clear();
            service.setStandAloneModeOn(true);
            // The result is checked straight after startup, without settle, so in stand-alone mode
            // the callback must run before startup returns.
            assertTrue(new NodeRegisterHelper().startup(service, service, callback, 60000, 3));
            assertEquals(Collections.singletonList(true), results);
        } finally {
            // Stand-alone mode is turned off in the finally block so that later tests are not
            // affected.
            service.setStandAloneModeOn(false);
            cloud.stop();
        }
    }

    @Test
    public void aConnectionRegistersTheNodesAndChecksForFirmware() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            // The watch runs main-chip software 1.40 and radio 1.10; the cloud has newer ones.
            setUpWatchRunning("google-firmware-user", "1.40", "1.10");

            // The link drops; on the next connection the service registers the nodes, then asks
            // the cloud about the watch's firmware.
            service.disconnectDevice();
            // Dropping the link leads to a new connection, registration and a firmware check; the
            // .SoftwareUpdate broadcast marks the end of that check.
            assertTrue(settle(() -> broadcastSent(".SoftwareUpdate")));
            assertTrue(firmwareUpdateAvailable());
            // The firmware notice appears under id 392.
            assertTrue(pump(() -> shown(392) != null));
            assertEquals(context.getString(R.string.firmware_notification_title), text(shown(392)));
            assertFalse(service.preferences().getString("SmartWatchNodeReference", "").isEmpty());
        } finally {
            cloud.stop();
        }
    }

    /**
     * The account signed in, and the watch, running this main-chip and radio software, paired, its
     * attributes read, enabled and set up.
     */
    private void setUpWatchRunning(String account, String mainChip, String radio) {
        // The token is stored first, so the later registration and firmware check run signed in.
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn(account));
        // The version strings are stored as UTF-8 bytes under attributes 3 and 4, and the
        // attribute read picks them up.
        watch.firmware.attributes.put((byte) 3, mainChip.getBytes(StandardCharsets.UTF_8));
        watch.firmware.attributes.put((byte) 4, radio.getBytes(StandardCharsets.UTF_8));
        List<Boolean> read = new ArrayList<>();
        // Pairing comes before the attribute read, since the reader needs a connected watch.
        pair();
        new SystemAttributeReader().start(service, read::add, 1000, 3);
        assertTrue(settle(() -> !read.isEmpty()));
        // The watch is enabled and its setup finished only after the attributes are read.
        service.dataStorage.setWatchEnabled(true);
        service.finishSetup();
    }

    /** The firmware check's last answer as the app announced it; null before any. */
    private Boolean firmwareUpdateAvailable() {
        // The last matching broadcast wins. A broadcast without the extra counts as false, and
        // null means no broadcast was sent.
        Boolean available = null;
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if ((context.getPackageName() + ".SoftwareUpdate").equals(intent.getAction())) {
                available = intent.getBooleanExtra("IsFirmwareUpdateAvailable", false);
            }
        }
        return available;
    }

    @Test
    public void aFirmwareUpdateBringsTheWatchTheCloudsNewerSoftware() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            // The watch runs main-chip software 2.02 and radio 1.20; the cloud knows of 2.14 and 1.31.
            setUpWatchRunning("google-update-user", "2.02", "1.20");
            // The check a connection starts finds the newer revision.
            service.scheduleRegister();
            assertTrue(settle(() -> firmwareUpdateAvailable() != null));
            assertTrue(firmwareUpdateAvailable());

            // As FirmwareUpdatingActivity starts it: the radio package, then the main-chip image,
            // each after a switch to its update mode and followed by a reconnection in normal mode.
            List<ResultCode> results = new CopyOnWriteArrayList<>();
            List<Integer> progress = new CopyOnWriteArrayList<>();
            service.syncTriggered = true;
            // A plain Activity, created and set up by Robolectric, is passed as the screen that
            // starts the update.
            service.launchFirmwareUpdate(new StatusCallback() {
                public void onProgress(int percent) { progress.add(percent); }
                public void onResult(ResultCode code) { results.add(code); }
            }, Robolectric.buildActivity(Activity.class).setup().get());
            // A switch runs at most once per 15 s of the real clock, so this takes about a minute.
            assertTrue(settle(() -> !results.isEmpty(), 120));

            // Exactly one result, success, is reported, and the last progress value is 100.
            assertEquals(Collections.singletonList(ResultCode.SuccessComplete), results);
            assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
            // The watch ends in normal mode, holding the radio image bundled in the app's assets.
            assertEquals(WatchUpdater.MODE_NORMAL, watch.updater.mode);
            assertArrayEquals(context.getAssets().open("firmware/watch_radio.zip").readAllBytes(), watch.updater.radioImage);
            // The attributes were read again: the watch now runs the versions the update files bring.
            assertEquals("2.14", service.getMcuVersion());
            assertEquals("1.31", service.getBleVersion());
            // Both update modes are off again, and the service is connected with auto-connect on.
            assertFalse(service.isMcuDfuModeOn());
            assertFalse(service.isRadioDfuModeOn());
            assertTrue(service.isBleConnected() && service.isAutoConnectEnabled());

            // Back from the update screen, the next check finds nothing newer.
            service.syncTriggered = false;
            service.scheduleRegister();
            // The next check answers false, and the firmware notice is removed.
            assertTrue(settle(() -> Boolean.FALSE.equals(firmwareUpdateAvailable())));
            assertTrue(pump(() -> shown(392) == null));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void aTimeTheWatchCannotTakeIsReportedAsACommandError() {
        reconnectEnabledWatch();
        // With syncTriggered set, the time sent while monitoring starts is answered with an error.
        service.syncTriggered = true;
        service.startStepsMonitoring();

        assertTrue(settle(() -> broadcastSent(".CommandResponseAction")));
        // Every .CommandResponseAction broadcast must carry the COMMAND_ACTION_ERROR ordinal as
        // its action type.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if ((context.getPackageName() + ".CommandResponseAction").equals(intent.getAction())) {
                assertEquals(MainService.ServiceEvent.COMMAND_ACTION_ERROR.ordinal(),
                        intent.getIntExtra(MainService.ACTION_TYPE_KEY, -1));
            }
        }
        // The watch did not take the time.
        assertFalse(watch.firmware.timeSet);

        // The app is in front, so its receiver opens the error dialog; Retry sends the time again.
        assertTrue(pump(() -> shadowOf(context).peekNextStartedActivity() != null));
        Intent dialog = shadowOf(context).getNextStartedActivity();
        assertEquals(MessageDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Binding from the dialog is routed to this service's binder, so the dialog and the test
        // share one service instance.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MainService.class),
                started.get().onBind(dialog));
        MessageDialogActivity shownDialog = Robolectric.buildActivity(MessageDialogActivity.class, dialog).setup().get();
        // The dialog is ready once it holds the test's service.
        assertTrue(pump(() -> shownDialog.mainService == service));
        assertEquals(context.getString(R.string.command_response_action_error_message), ((TextView)
                MessageDialogActivity.messageDialog.dialog.findViewById(R.id.popup_msg_content)).getText().toString());
        // With the flag cleared, the resend from Retry is expected to set the watch time, as the
        // last checks show.
        service.syncTriggered = false;
        MessageDialogActivity.messageDialog.dialog.findViewById(R.id.popupMsgButtonRight_btn).performClick();
        assertTrue(settle(() -> watch.firmware.timeSet));
        // The dialog finishes once Retry is pressed.
        assertTrue(shownDialog.isFinishing());
    }

    @Test
    public void anUnfinishedWatchThatDropsTheLinkIsForgotten() {
        // Pairing without enabling or finishing setup leaves the watch unfinished.
        pair();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        link.loseLink();
        assertTrue(pump(() -> !service.isBleConnected()));
        // After the link drops, the stored address is empty and the model id is 0, so the watch is
        // forgotten.
        assertEquals("", service.getBtAddress());
        assertEquals(0, service.getPairedWatchModelId());
    }

    @Test
    public void filtersGoToTheStoreOfTheirType() {
        // Filters are added for each type and only take effect once applyFilterChanges is called
        // for that type.
        service.addFilter(FilterType.CATEGORY_FILTER.code, NotificationCategory.EMAIL.code);
        service.addFilter(FilterType.CALENDAR_FILTER.code, 3L);
        service.applyFilterChanges(FilterType.CATEGORY_FILTER.code);
        service.applyFilterChanges(FilterType.CALENDAR_FILTER.code);
        // Values come back as strings: the category's name and the calendar id as "3".
        assertEquals(Collections.singletonList("EMAIL"), service.getFilterValues(FilterType.CATEGORY_FILTER.code));
        assertEquals(Collections.singletonList("3"), service.getFilterValues(FilterType.CALENDAR_FILTER.code));

        // Removing the calendar filter empties that type only; the category filter stays.
        service.removeFilter(FilterType.CALENDAR_FILTER.code, 3L);
        service.applyFilterChanges(FilterType.CALENDAR_FILTER.code);
        assertTrue(service.getFilterValues(FilterType.CALENDAR_FILTER.code).isEmpty());
        assertEquals(Collections.singletonList("EMAIL"), service.getFilterValues(FilterType.CATEGORY_FILTER.code));
    }
}
