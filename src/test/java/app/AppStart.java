package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.cloud.LocalCloud;

import cloud.CloudServer;

import com.hp.controller.MainService;
import com.hp.wearable_template_app.WearableTemplateApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowDialog;

import standin.watch.RobolectricWatchLink;
import standin.watch.StandInWatch;

/**
 * The app's start as its host (the phone's system) does it, under Robolectric: the Application,
 * then the launcher activity of the manifest's launcher intent, then each screen the app moves on
 * to, with the replacement cloud (stubs/cloud) and the stand-in watch (stubs/standin) running. It
 * prints each screen that opens and what it shows. Run: mvn -B test -Dtest=AppStart
 * The host's part and no more: it creates MainService for the first bind and hands every bind its
 * binder, gives started services their start command, opens started activities and stops or
 * destroys the ones left behind.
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
        public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

        @Override
        public void onCreate() {
            mainService = Robolectric.buildService(MainService.class);
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, MainService.class), mainService.get().binder);
            new Handler(Looper.getMainLooper()).post(this::mainService);
            super.onCreate();
        }

        /** MainService, created now if no bind has been delivered yet. */
        public MainService mainService() {
            if (!mainServiceCreated) {
                mainServiceCreated = true;
                mainService.create();
            }
            return mainService.get();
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

    /** The replacement cloud on a free port (the settings pointed at it) and the stand-in watch. */
    public static CloudServer startCloudAndWatch() throws Exception {
        CloudServer cloud = LocalCloud.start();
        new RobolectricWatchLink(host(), new StandInWatch(WATCH_ADDRESS, "Watch 42", System.currentTimeMillis() / 1000));
        return cloud;
    }

    /** Opens the launcher activity, then each screen it moves on to; returns the one that stays. */
    public static Activity launch() {
        Host host = host();
        Intent intent = host.getPackageManager().getLaunchIntentForPackage(host.getPackageName());
        Activity screen = null;
        for (int i = 0; intent != null && i < 10; i++) {
            screen = open(intent);
            intent = nextScreen();
        }
        return screen;
    }

    /** Opens the activity an intent names, as the system does, and prints what it shows. */
    public static Activity open(Intent intent) {
        Host host = host();
        for (ActivityController<? extends Activity> behind : host.screens) {
            if (!behind.get().isFinishing() && !behind.get().isDestroyed()) {
                behind.pause().stop();
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            host.screens.add(screen);
            deliverServiceStarts();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen: " + type.getSimpleName());
            for (String line : shows(screen.get())) {
                System.out.println("  " + line);
            }
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the app (its looper and clock, its requests to the cloud) until it starts an activity
     * of its own, for at most 5 s of its clock and 10 s of real time; null when the screen stays.
     * A request to the system (an intent without a component) is printed, not opened.
     */
    public static Intent nextScreen() {
        Host host = host();
        long realEnd = System.currentTimeMillis() + 10000;
        for (long clock = 0; clock < 5000 || System.currentTimeMillis() < realEnd; ) {
            deliverServiceStarts();
            Intent started = shadowOf(host).getNextStartedActivity();
            if (started != null) {
                if (started.getComponent() == null || !started.getComponent().getPackageName().equals(host.getPackageName())) {
                    System.out.println("  asks the system: " + started.getAction());
                    continue;
                }
                for (ActivityController<? extends Activity> screen : host.screens) {
                    if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                        screen.pause().stop().destroy();
                    }
                }
                return started;
            }
            if (clock < 5000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                clock += 100;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Gives each started service its start command, creating it first as the system does. */
    public static void deliverServiceStarts() {
        Host host = host();
        for (Intent start; (start = shadowOf(host).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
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
