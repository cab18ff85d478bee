package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import app.AppStart;
import app.cloud.LocalCloud;
import app.settings.WatchConfig;
import app.util.ActivityUtils;

import cloud.CloudServer;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The setup after sign-in: location, pairing with the watch, and the tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class WatchSetupScreensTest {

    CloudServer cloud;
    MainService service;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
        service = AppStart.host().mainService();
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-setup-user"));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void pairingFindsTheWatchAndConnectsIt() {
        grantLocation();
        Activity connect = AppStart.launch();
        assertEquals(ConnectYourWatchActivity.class, connect.getClass());
        assertTrue(AppStart.shows(connect).toString(), AppStart.shows(connect).contains("button: " + connect.getString(R.string.watch_found_button)));

        connect.findViewById(R.id.connectPair_btn).performClick();
        String success = "text: " + connect.getString(R.string.connect_success_title);

        assertTrue(AppStart.shows(connect).toString(), AppStart.runUntil(() -> AppStart.shows(connect).contains(success), 30000));
        assertEquals(AppStart.WATCH_ADDRESS, service.getBtAddress());
    }

    @Test
    public void watchNotFoundTellsOfTheThirdAttempt() {
        grantLocation();
        Intent intent = new Intent(AppStart.host(), WatchNotFoundActivity.class).putExtra("SEARCH_ATTEMPTS", 3);
        Activity notFound = AppStart.open(intent);

        assertTrue(AppStart.shows(notFound).contains("text: " + notFound.getString(R.string.watch_not_found_description_2)));
        notFound.onBackPressed();
        Intent retry = AppStart.nextScreen();
        assertEquals(ConnectYourWatchActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals(0, retry.getIntExtra("SEARCH_ATTEMPTS", -1));
    }

    @Test
    public void bluetoothOffInterruptsPairing() {
        grantLocation();
        shadowOf(AppStart.host().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        AppStart.launch();

        Activity off = AppStart.top().activity;
        assertEquals(BluetoothOffActivity.class, off.getClass());
        assertTrue(AppStart.shows(off).contains("text: " + off.getString(R.string.bluetooth_off_content)));
    }

    @Test
    public void forgetPendingLeadsToReconnect() {
        grantLocation();
        service.dataStorage.setBtAddress(AppStart.WATCH_ADDRESS);
        service.setForgetWatch2(true);
        Activity reconnect = AppStart.launch();

        assertEquals(ReconnectWatchActivity.class, reconnect.getClass());
        assertTrue(AppStart.shows(reconnect).contains("button: " + reconnect.getString(R.string.btn_remove_watch)));
    }

    @Test
    public void pairKeyScreenShowsThePromptOfTheWatchModel() {
        grantLocation();
        service.setWatchModelId(WatchConfig.INSTANCE.modelIds[0]);
        Activity pairKey = AppStart.open(new Intent(AppStart.host(), RequestClickPairKeyActivity.class));

        int prompt = ActivityUtils.matches(WatchConfig.INSTANCE.modelIds[0]) ? R.string.connect_watch_limerick : R.string.connect_watch_tralee;
        assertTrue(AppStart.shows(pairKey).contains("text: " + pairKey.getString(prompt)));
    }

    @Test
    public void tutorialShowsTheFourPagesOfTheWatchModel() {
        grantLocation();
        service.setWatchModelId(WatchConfig.INSTANCE.modelIds[0]);
        Activity tutorial = AppStart.open(new Intent(AppStart.host(), TutorialActivity.class));

        String[] titles = tutorial.getResources().getStringArray(ActivityUtils.matches(WatchConfig.INSTANCE.modelIds[0])
                ? R.array.tutorial_limerick_titles : R.array.tutorial_tralee_titles);
        assertEquals(4, ((ViewPager) tutorial.findViewById(R.id.viewpager)).getAdapter().getCount());
        List<String> shown = AppStart.shows(tutorial);
        assertTrue(shown.toString(), shown.contains("text: " + titles[0]));
        assertTrue(shown.contains("button: " + tutorial.getString(R.string.skip_tutorial)));
    }

    @Test
    public void locationServicesOffLeadToTheirRequest() {
        grantLocation();
        Settings.Secure.putInt(AppStart.host().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Activity request = AppStart.launch();

        assertEquals(LocationPermissionRequestActivity.class, request.getClass());
        assertTrue(AppStart.shows(request).contains("button: " + request.getString(R.string.btn_enable)));
    }

    @Test
    public void locationPermissionIsAskedForBeforePairing() {
        Activity request = AppStart.launch();

        assertEquals(RequestLocationPermissionActivity.class, request.getClass());
        request.findViewById(R.id.give_permission_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertEquals(9000, asked.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
    }

    static void grantLocation() {
        shadowOf(AppStart.host()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
