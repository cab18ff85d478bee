package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.cloud.LocalCloud;
import app.config.notify.NotificationSourceManager;
import app.data.DatabaseHelper;
import app.decommission.DecommissionController;
import app.favorites.FavoriteContactController;
import app.sync.ActionReceiver;
import app.sync.BatteryLevelNotificationController;
import app.sync.FilterManager;
import app.sync.WatchDisconnectedNotificationController;
import app.timeout.LocaleHelper;
import app.timeout.ResourceResolver;
import app.timeout.RetryCounter;
import app.util.ActivityUtils;
import app.worldclock.WorldClockController;

import cloud.CloudServer;

import com.hp.android.notificationsdk.listener.ListenerService;
import com.hp.bluetoothservices.DfuRadioNordicService;
import com.hp.controller.MainService;
import com.hp.wearable_template_app.WearableTemplateApplication;
import com.hp.wearable_template_app.activity.HelpViewerActivity;
import com.hp.wearable_template_app.activity.MessageDialogActivity;

import device.command.CommandBuilder;

import dfu.ble.BleGattController;

import notify.gatt.server.GattServerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.watch.RobolectricWatchLink;
import standin.watch.StandInWatch;

/**
 * The app's start as its host (the phone's system) does it, under Robolectric: the Application,
 * then the launcher activity of the manifest's launcher intent, then each screen the app moves on
 * to, with the replacement cloud (stubs/cloud) and the stand-in watch (stubs/standin) running. It
 * prints each screen that opens and what it shows. Run: mvn -B test -Dtest=AppStart
 * The host's part and no more: a new process (the app's singletons empty), MainService created
 * for the first bind and its binder handed to every bind, started services given their start
 * command, the notification listener bound when the app asks for it while it has access, started
 * activities opened (the ones left behind stopped, finished ones destroyed and their results
 * handed back), and the radio: the watch's advertisement, repeated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class AppStart {

    public static final String WATCH_ADDRESS = "D0:5C:7A:00:00:42";

    /** The app's Application; the system creates its bound service after it has started. */
    public static class Host extends WearableTemplateApplication {
        public ServiceController<MainService> mainService;
        public boolean mainServiceCreated;
        public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        public final List<Screen> screens = new ArrayList<>();
        /** How many of the services started in this process have been given their start. */
        public int startsDelivered;

        @Override
        public void onCreate() {
            // A new process: the app's process-wide singletons start empty (the JVM that runs
            // the tests keeps static fields from one test to the next).
            DatabaseHelper.sharedDatabase = null;
            NotificationSourceManager.instance = null;
            FilterManager.instance = null;
            FavoriteContactController.instance = null;
            WorldClockController.instance = null;
            BatteryLevelNotificationController.instance = null;
            WatchDisconnectedNotificationController.instance = null;
            RetryCounter.instance = null;
            ResourceResolver.instance = null;
            LocaleHelper.instance = null;
            pendingIntent = null;
            onLoginScreen = false;
            ListenerService.running = false;
            ListenerService.contactCache = null;
            ListenerService.ruleManager = null;
            ActionReceiver.sharedService = null;
            CommandBuilder.instance = new CommandBuilder();
            MessageDialogActivity.messageDialog = null;
            HelpViewerActivity.anchorLoaded = false;
            ActivityUtils.dfuContext = null;
            ActivityUtils.mcuVersion = null;
            ActivityUtils.radioVersion = null;
            ActivityUtils.productVersion = null;
            DecommissionController.INSTANCE.service = null;
            DecommissionController.INSTANCE.check = null;
            BleGattController.connectedGatts.clear();
            newGattServerProcess();
            // The app sends the watch no time from 23:50 to 00:10 (a sync then fails): the process
            // runs where it is local noon, whatever the hour; end() puts the zone back.
            zoneBefore = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00",
                    12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
            mainService = Robolectric.buildService(MainService.class);
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, MainService.class), mainService.get().binder);
            new Handler(Looper.getMainLooper()).post(this::mainService);
            super.onCreate();
        }

        /** The phone's GATT server for the watch's notifications: not initialized in a new process. */
        public static void newGattServerProcess() {
            if (GattServerManager.stateThread != null) {
                GattServerManager.stateThread.quit();
            }
            if (GattServerManager.writeThread != null) {
                GattServerManager.writeThread.quit();
            }
            GattServerManager.stateThread = null;
            GattServerManager.writeThread = null;
            GattServerManager.stateReceiver = null;
            GattServerManager.receiver = null;
            GattServerManager.writeHandler = null;
            GattServerManager.appContext = null;
            GattServerManager.bluetoothManager = null;
            GattServerManager.gattServer = null;
            GattServerManager.gattService = null;
            GattServerManager.notificationCharacteristic = null;
            GattServerManager.controlCharacteristic = null;
            GattServerManager.actionsCharacteristic = null;
            GattServerManager.notificationDescriptor = null;
            GattServerManager.controlDescriptor = null;
            GattServerManager.actionsDescriptor = null;
            GattServerManager.notifyEnabled.clear();
            GattServerManager.actionsEnabled.clear();
            GattServerManager.mtuByDevice.clear();
            GattServerManager.initialized = false;
            GattServerManager.started = false;
        }

        /** MainService, created now if no bind has been delivered yet. */
        public MainService mainService() {
            if (!mainServiceCreated) {
                mainServiceCreated = true;
                mainService.create();
            }
            return mainService.get();
        }

        /**
         * The process ends with the test: the services started in it stop, and with them the
         * receivers they gave the process-wide LocalBroadcastManager (the JVM keeps it for the
         * next test); so do the screens still open and MainService, whose timers, task threads and
         * reconnections would otherwise run on into the next test (and take its watch's link).
         */
        @Override
        public void onTerminate() {
            end();
            super.onTerminate();
        }

        public boolean ended;
        private TimeZone zoneBefore;

        /** What onTerminate does, once; a test may end the process earlier. */
        public void end() {
            if (ended) {
                return;
            }
            ended = true;
            for (int i = screens.size() - 1; i >= 0; i--) {
                close(screens.get(i));
            }
            services.forEach((name, service) -> {
                if (service != mainService) {
                    service.destroy();
                }
            });
            if (mainServiceCreated) {
                mainService.destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
            TimeZone.setDefault(zoneBefore);
        }
    }

    public CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloudAndWatch();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void start() {
        launch();
    }

    public static Host host() {
        return (Host) RuntimeEnvironment.getApplication();
    }

    /** The stand-in watch, in range of the phone. */
    public static RobolectricWatchLink watch;

    /** The replacement cloud on a free port (the settings pointed at it) and the stand-in watch. */
    public static CloudServer startCloudAndWatch() throws Exception {
        CloudServer cloud = LocalCloud.start();
        watch = new RobolectricWatchLink(host(), new StandInWatch(WATCH_ADDRESS, "Watch 42", System.currentTimeMillis() / 1000));
        return cloud;
    }

    /** The watch advertises again (a watch repeats its advertisement), to every scan running. */
    public static void advertise() {
        BluetoothAdapter adapter = host().getSystemService(BluetoothManager.class).getAdapter();
        if (watch == null || !adapter.isEnabled()) {
            return;
        }
        ScanResult result = new ScanResult(watch.device, ScanRecord.parseFromBytes(watch.watch.advertisement()),
                -58, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** An opened activity; resultTo is the screen that started it for a result. */
    public static class Screen {
        public final ActivityController<? extends Activity> controller;
        public final Activity activity;
        public Activity resultTo;
        public int requestCode;
        public boolean stopped;
        /** Results handed back while this screen was stopped; the system delivers them when it comes back. */
        final List<Runnable> results = new ArrayList<>();

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }
    }

    /** Opens the launcher activity, then each screen it moves on to; returns the one that stays. */
    public static Activity launch() {
        Host host = host();
        Activity screen = open(host.getPackageManager().getLaunchIntentForPackage(host.getPackageName()));
        Activity next = follow();
        return next == null ? screen : next;
    }

    /** Opens each screen the app moves on to until one stays, and returns it (null: none left). */
    public static Activity follow() {
        for (int i = 0; i < 10; i++) {
            Intent intent = nextScreen();
            if (intent == null) {
                break;
            }
            open(intent);
        }
        return top() == null ? null : top().activity;
    }

    /** The screen on top: the last one opened that is not destroyed. */
    public static Screen top() {
        List<Screen> screens = host().screens;
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).activity.isDestroyed()) {
                return screens.get(i);
            }
        }
        return null;
    }

    /**
     * Opens the activity an intent names, as the system does (over the screens there, or in
     * their place for CLEAR_TASK and CLEAR_TOP), and prints what it shows.
     */
    public static Activity open(Intent intent) {
        Host host = host();
        Screen caller = top();
        for (Screen behind : new ArrayList<>(host.screens)) {
            boolean cleared = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && behind.activity.getComponentName().equals(intent.getComponent());
            if (cleared || behind.activity.isFinishing()) {
                close(behind);
            } else if (!behind.stopped && !behind.activity.isDestroyed()) {
                behind.controller.pause().stop();
                behind.stopped = true;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Screen screen = new Screen(Robolectric.buildActivity(type, intent));
            ShadowActivity.IntentForResult forResult = caller == null ? null
                    : shadowOf(caller.activity).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(caller.activity).getNextStartedActivityForResult();
                screen.resultTo = caller.activity;
                screen.requestCode = forResult.requestCode;
            }
            host.screens.add(screen);
            screen.controller.setup();
            deliverServiceStarts();
            shadowOf(Looper.getMainLooper()).idle();
            print("screen: " + type.getSimpleName(), screen.activity);
            return screen.activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the app (its looper and clock, its requests to the cloud) until it starts an activity
     * of its own, for at most 5 s of its clock and 6 s of real time; null when the screen stays.
     * A screen that finishes is closed (its result handed to the one that asked for it) and the
     * one behind it comes back. A request to the system (an intent for no screen of the app) is
     * printed, not opened. The watch advertises all the while (every tenth round).
     */
    public static Intent nextScreen() {
        Host host = host();
        long realEnd = System.currentTimeMillis() + 6000;
        int rounds = 0;
        for (long clock = 0; clock < 5000 || System.currentTimeMillis() < realEnd; ) {
            deliverServiceStarts();
            Intent started = shadowOf(host).getNextStartedActivity();
            if (started != null) {
                if (started.getComponent() == null || !started.getComponent().getPackageName().equals(host.getPackageName())) {
                    System.out.println("  asks the system: " + started.getAction());
                    continue;
                }
                return started;
            }
            Screen top = top();
            if (top == null) {
                return null;
            }
            if (top.activity.isFinishing()) {
                close(top);
                Screen back = top();
                if (back != null && back.stopped) {
                    back.controller.restart();
                    back.results.forEach(Runnable::run);
                    back.results.clear();
                    back.controller.resume();
                    back.stopped = false;
                    print("back to: " + back.activity.getClass().getSimpleName(), back.activity);
                }
                continue;
            }
            clock = tick(clock, 5000, ++rounds);
        }
        return null;
    }

    /**
     * Runs the app, its clock moving, until done holds, for at most clockMillis of its clock (and
     * as long in real time, for its requests to the cloud); says whether done came to hold.
     */
    public static boolean runUntil(java.util.function.BooleanSupplier done, long clockMillis) {
        long realEnd = System.currentTimeMillis() + clockMillis;
        int rounds = 0;
        for (long clock = 0; clock < clockMillis || System.currentTimeMillis() < realEnd; ) {
            deliverServiceStarts();
            if (done.getAsBoolean()) {
                return true;
            }
            clock = tick(clock, clockMillis, ++rounds);
        }
        return done.getAsBoolean();
    }

    /**
     * One round of a run: the app's clock moves on 100 ms while under clockMillis (after that, what
     * is due runs), the watch advertises every tenth round, and 10 ms of real time pass; gives the
     * clock after it.
     */
    private static long tick(long clock, long clockMillis, int round) {
        if (clock < clockMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            clock += 100;
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (round % 10 == 0) {
            advertise();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return clock;
    }

    /** Destroys a screen and hands its result to the screen that asked for it (at once, or when it comes back). */
    static void close(Screen screen) {
        if (screen.activity.isDestroyed()) {
            return;
        }
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
        if (screen.resultTo != null && !screen.resultTo.isDestroyed()) {
            Activity caller = screen.resultTo;
            int resultCode = shadowOf(screen.activity).getResultCode();
            Intent data = shadowOf(screen.activity).getResultIntent();
            Runnable result = () -> shadowOf(caller).callOnActivityResult(screen.requestCode, resultCode, data);
            Screen stopped = host().screens.stream().filter(s -> s.activity == caller && s.stopped).findFirst().orElse(null);
            if (stopped == null) {
                result.run();
            } else {
                stopped.results.add(result);
            }
        }
    }

    static void print(String heading, Activity activity) {
        System.out.println(heading);
        for (String line : shows(activity)) {
            System.out.println("  " + line);
        }
    }

    /**
     * Gives each started service its start command, creating it first as the system does; but the
     * start of Nordic's radio-update service, which the watch link runs against the stand-in watch
     * as the library would (RobolectricWatchLink). While the user allows the app notification
     * access and its listener isn't bound, the system binds the listener and connects it.
     */
    public static void deliverServiceStarts() {
        Host host = host();
        List<Intent> starts = shadowOf(host).getAllStartedServices();
        for (; host.startsDelivered < starts.size(); host.startsDelivered++) {
            Intent start = starts.get(host.startsDelivered);
            String name = start.getComponent().getClassName();
            if (name.equals(DfuRadioNordicService.class.getName())) {
                continue;
            }
            ServiceController<? extends Service> service = host.services.get(name);
            if (service == null) {
                if (name.equals(MainService.class.getName())) {
                    host.mainService();
                    service = host.mainService;
                } else {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                host.services.put(name, service);
            }
            service.withIntent(start).startCommand(0, host.services.size());
        }
        String listener = ListenerService.class.getName();
        String allowed = Settings.Secure.getString(host.getContentResolver(), "enabled_notification_listeners");
        if (!host.services.containsKey(listener) && allowed != null
                && allowed.contains(new ComponentName(host, listener).flattenToString())) {
            ServiceController<ListenerService> bound = Robolectric.buildService(ListenerService.class).create()
                    .bind();
            host.services.put(listener, bound);
            bound.get().onListenerConnected();
        }
    }

    /** The texts and buttons a screen shows (its toolbar's title among them), a dialog's after them. */
    public static List<String> shows(Activity screen) {
        List<String> lines = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), "", lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), "dialog ", lines);
        }
        return lines;
    }

    private static void collect(View view, String prefix, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(prefix + (view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), prefix, lines);
            }
        }
    }
}
