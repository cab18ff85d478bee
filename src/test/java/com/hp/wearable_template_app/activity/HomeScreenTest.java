package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppStart;
import app.SetUpWatch;
import app.settings.WatchConfig;

import cloud.CloudServer;

import com.hp.wearable.ferrari.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home, as the app's start opens it for a watch set up earlier. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class HomeScreenTest {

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
    public void homeShowsTheWatchItsBatteryAndTheTilesThenALostLinkAndSupport() {
        SetUpWatch.connect("google-home-user");
        Activity home = AppStart.launch();

        assertEquals(HomeActivity.class, home.getClass());
        List<String> shown = AppStart.shows(home);
        assertTrue(shown.toString(), shown.contains("text: " + home.getString(R.string.home_connected_label)));
        assertTrue(shown.toString(), shown.contains("text: 80" + home.getString(R.string.home_menu_battery_label)));
        // the settings' tiles in their order, on a grid padded to an even count
        assertEquals(List.of("Shop", "Activity", "Notifications", "World clock", "Settings", ""), tiles(home));
        // the watch runs the software on offer: no banner
        assertEquals(View.GONE, home.findViewById(R.id.container_firmware_update_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fwUpdate_ctn).getVisibility());

        AppStart.watch.loseLink();
        String notConnected = "text: " + home.getString(R.string.home_not_connected_label);
        assertTrue(AppStart.runUntil(() -> AppStart.shows(home).contains(notConnected), 5000));
        home.findViewById(R.id.container_battery_bluetooth_status).performClick();
        shown = AppStart.shows(home);
        // its header once, and no buttons that the dialog doesn't set
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "dialog text: " + home.getString(R.string.customer_support_help_label)));
        assertTrue(shown.toString(), shown.stream().noneMatch(line -> line.startsWith("dialog button: ")));
    }

    @Test
    public void olderWatchSoftwareIsOfferedOnceTheWatchCharges() {
        AppStart.watch.watch.firmware.attributes.put((byte) 3, "2.10".getBytes(StandardCharsets.UTF_8));
        SetUpWatch.connect("google-home-user");
        HomeActivity home = (HomeActivity) AppStart.launch();

        // not charging: the banner tells to charge the watch
        assertTrue(AppStart.runUntil(() -> home.findViewById(R.id.fwUpdate_ctn).isShown(), 5000));
        assertEquals(View.GONE, home.findViewById(R.id.container_firmware_update_button).getVisibility());
        // on the charger: when the user is back on Home, the update can be installed
        AppStart.watch.watch.firmware.batteryStatus = 1;
        AppStart.top().controller.pause().resume();
        assertTrue(AppStart.runUntil(() -> home.findViewById(R.id.installFw_btn).isShown(), 5000));
        home.findViewById(R.id.installFw_btn).performClick();
        Activity features = AppStart.follow();
        assertEquals(FirmwareNewFeaturesActivity.class, features.getClass());

        // Download and install runs the update to Done: the watch runs the versions it brings
        features.findViewById(R.id.btnDownloadInstall).performClick();
        Activity updating = AppStart.follow();
        assertEquals(FirmwareUpdatingActivity.class, updating.getClass());
        String done = "button: " + updating.getString(R.string.btn_done);
        // the switches between the watch's modes wait on the real clock too: about a minute
        assertTrue(AppStart.shows(updating).toString(), AppStart.runUntil(() -> AppStart.shows(updating).contains(done), 600000));
        assertEquals(WatchConfig.INSTANCE.firmwareVersion, new String(AppStart.watch.watch.firmware.attributes.get((byte) 3), StandardCharsets.UTF_8));
        assertEquals(WatchConfig.INSTANCE.hardwareVersion, new String(AppStart.watch.watch.firmware.attributes.get((byte) 4), StandardCharsets.UTF_8));
    }

    static List<String> tiles(Activity home) {
        RecyclerView tiles = home.findViewById(R.id.homeScreen_ctn);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            labels.add(((TextView) tiles.getChildAt(i).findViewById(R.id.homeScreen_lbl)).getText().toString());
        }
        return labels;
    }
}
