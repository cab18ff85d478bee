/*
 * Robolectric tests of the analytics events logged for watch connection changes, screen opens and
 * switch toggles, and of the calls that are turned away. Events are read back from ShadowLog under
 * the FirebaseAnalytics tag. Each test counts the events already logged, for example by
 * SetUpWatch.connect, and compares only the ones that come after. tearDown ends the app process
 * through SetUpWatch.end before it stops the cloud.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.ComponentName;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.AppStart;
import app.SetUpWatch;
import app.sync.ConnectionState;
import cloud.CloudServer;
import com.hp.controller.BroadcastHelper;
import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.HomeActivity;
import com.hp.wearable_template_app.activity.SettingsActivity;
import com.hp.wearable_template_app.activity.StepsProgressActivity;

/** The analytics events (the analytics SDK's stand-in logs them) of the watch link, the screens and the switches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class AnalyticsTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
    }

    @After
    public void tearDown() {
        SetUpWatch.end();
        cloud.stop();
    }

    /** The events logged so far, as "name key=value". */
    private static List<String> events() {
        // For example, the message "event Watch description=Disconnection" loses its six-character
        // "event " prefix and becomes "Watch description=Disconnection"; messages without that
        // prefix are dropped.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("event ")).map(msg -> msg.substring(6)).collect(Collectors.toList());
    }

    @Test
    public void theWatchsConnectionStatesAreLogged() {
        MainService service = SetUpWatch.connect("google-connection-user");
        int before = events().size();

        // Dropping the link must bring a disconnect within 2000 and then a reconnect within 10000,
        // which yields the first two expected events.
        AppStart.watch.loseLink();
        assertTrue(AppStart.runUntil(() -> !service.isBleConnected(), 2000));
        assertTrue(AppStart.runUntil(service::isBleConnected, 10000));
        // A Bluetooth error 133, as the link reports it.
        BroadcastHelper.sendConnectedStatus(service, ConnectionState.ERROR_133);
        // The condition is never true, so this only runs the app for 200 so that the broadcast is
        // handled; the result is ignored.
        AppStart.runUntil(() -> false, 200);

        // Order counts: disconnection, then reconnection, then the error sent above.
        assertEquals(List.of("Watch description=Disconnection", "Watch description=Reconnection",
                "Watch description=Bluetooth_Error133"), events().subList(before, events().size()));
    }

    @Test
    public void screensOpenedAndSwitchesTurnedAreLogged() {
        SetUpWatch.connect("google-analytics-user");
        // Home is opened directly after setup and not reached through the splash screen.
        HomeActivity home = (HomeActivity) AppStart.open(new Intent(AppStart.host(), HomeActivity.class));
        RecyclerView tiles = home.findViewById(R.id.homeScreen_ctn);
        int before = events().size();

        // Home's Activity tile
        tiles.getChildAt(1).performClick();
        // Only the intent that the tile click sends is checked, so StepsProgressActivity itself is
        // never opened.
        assertEquals(StepsProgressActivity.class.getName(), AppStart.nextScreen().getComponent().getClassName());
        SettingsActivity settings = (SettingsActivity) AppStart.open(new Intent(AppStart.host(), SettingsActivity.class));
        settings.silencePeriodSwitch.performClick();
        // The screen shows the watch's answer again; that is no second switch.
        AppStart.runUntil(() -> false, 500);
        // The help handler is called with a null view, so it must not use its argument.
        settings.onClickHelp(null);

        assertEquals(List.of("Screen_Access description=Activity", "Feature_Toggle Silence_Watch=On",
                "Screen_Access description=Help"), events().subList(before, events().size()));
    }

    @Test
    public void aToggleTakesOnlyASwitchsEventAndTheReceiverOnlyAStatus() {
        // SCREEN_HELP is a screen event, so passing it with a boolean as a toggle must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> Analytics.instance.logEvent(AppStart.host(), AnalyticsEvent.SCREEN_HELP, true));

        // The receiver is sent to by its class name; an intent without a status is passed over.
        AppStart.host().sendBroadcast(new Intent().setComponent(new ComponentName(AppStart.host(),
                BroadcastHelper.ANALYTICS_CONNECTION_RECEIVER)));
        AppStart.runUntil(() -> false, 200);
        // After the broadcast without a status has had time to be handled, no Watch event may
        // appear.
        assertFalse(events().stream().anyMatch(event -> event.startsWith("Watch ")));
    }
}
