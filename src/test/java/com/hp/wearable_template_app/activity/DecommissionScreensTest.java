/*
 * Runs the app against a local CloudServer and checks how decommission announcements reach the
 * screens. Announcements are queued on the server, and then the app is made to check, either
 * through the hourly broadcast or by launching. One test follows an offline announcement through
 * its dialog, the OK tap and the recorded accepted id, then shows that a later normal announcement
 * changes nothing. The other checks which of three dated announcements is shown.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.AppStart;
import app.SetUpWatch;
import app.decommission.DecommissionController;

import cloud.CloudServer;

import com.hp.controller.MainService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The service's decommission: its check, the warnings the screens show, offline mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class DecommissionScreensTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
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
    public void theServiceGoingOfflineWarnsOnceAndHomeGoesOffline() {
        SetUpWatch.connect("google-offline-user");
        Activity home = AppStart.launch();
        assertTrue(HomeScreenTest.tiles(home).contains("World clock"));

        // Announcement times here are counted in seconds, so adding 3600 means one hour after now
        // and subtracting 60 means one minute before.
        long now = System.currentTimeMillis() / 1000;
        cloud.announceDecommission("offline", 9, now + 3600, "Service closed", "The online service has closed.");
        hourlyCheck();
        String warning = "dialog text: The online service has closed.";
        assertTrue(AppStart.runUntil(() -> AppStart.shows(home).contains(warning), 5000));
        assertTrue(DecommissionController.getInstance().isOfflineModeOn());
        assertFalse(HomeScreenTest.tiles(home).contains("World clock"));
        tapDialog("OK");
        // The accepted warning is stored by its id as a string, here the 9 given to the
        // announcement.
        assertEquals(List.of("9"), DecommissionController.getInstance().getAcceptedWarnings());

        // offline stays, the cloud is not asked again, and the accepted warning is not shown again
        cloud.announceDecommission("normal", 10, now - 60, "Service back", "The online service is back.");
        hourlyCheck();
        AppStart.top().controller.pause().resume();
        // The condition never becomes true, so this call only waits the full 1000 ms, giving a
        // late check or dialog time to appear before the assertions.
        AppStart.runUntil(() -> false, 1000);
        assertTrue(DecommissionController.getInstance().isOfflineModeOn());
        assertFalse(AppStart.shows(home).toString(), AppStart.shows(home).stream().anyMatch(line -> line.startsWith("dialog")));
    }

    @Test
    public void theLatestWarningInEffectIsTheOneShown() {
        long now = System.currentTimeMillis() / 1000;
        cloud.announceDecommission("normal", 3, now - 7200, "Older notice", "An older notice.");
        cloud.announceDecommission("normal", 4, now - 60, "Service changes", "The service changes soon.");
        cloud.announceDecommission("normal", 5, now + 3600, "Later notice", "A notice not in effect yet.");
        Activity signIn = AppStart.launch();

        List<String> shown = AppStart.shows(signIn);
        // Notice 3 started two hours ago, notice 4 started a minute ago and notice 5 starts in an
        // hour, so 4 is the most recent one in effect.
        assertTrue(shown.toString(), shown.contains("dialog text: The service changes soon."));
        assertFalse(shown.contains("dialog text: An older notice."));
        assertFalse(shown.contains("dialog text: A notice not in effect yet."));
    }

    /** The hourly alarm MainService sets. */
    static void hourlyCheck() {
        // The action string is the package name with MainService's action suffix appended.
        AppStart.host().sendBroadcast(new Intent(AppStart.host().getPackageName() + MainService.ACTION_HOURLY_ALARM));
    }

    static void tapDialog(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Looks for views in the newest dialog by their visible text; found.get(0) throws
        // IndexOutOfBoundsException if no view carries that text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Idling the main looper lets the click's work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
