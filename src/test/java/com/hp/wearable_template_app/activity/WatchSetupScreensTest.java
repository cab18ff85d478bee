/*
 * Robolectric tests that drive the screens shown after sign-in (location permission and location
 * services, Bluetooth, the watch search and pairing, enabling and syncing, and the tutorial) and
 * check which activity follows and what MainService and the watch end up holding. Each test starts
 * from setUp's state: a cloud server and a watch started through AppStart, an access token saved
 * in the service's storage, and the terms accepted; tearDown stops the cloud. The helpers
 * grantLocation, pair, setUpWatch, tap, startedAction and allowNotificationAccess build the states
 * the tests share, and the public static ones can be called from outside this class. Screens are
 * read through the text lines of AppStart.shows and the host's queue of started activities, with
 * AppStart.runUntil polling up to a limit for the steps that finish asynchronously.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.AppStart;
import app.SetUpWatch;
import app.cloud.LocalCloud;
import app.pairing.ui.PairingVideoFragment;
import app.settings.WatchConfig;
import app.util.ActivityUtils;

import cloud.CloudServer;

import com.hp.android.notificationsdk.listener.ListenerService;
import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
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

    /**
     * Kept so that tearDown, and the test that pairs without the cloud, can stop the server.
     */
    CloudServer cloud;
    /**
     * The host app's MainService; assertions read its stored Bluetooth address, model id, and
     * enabled and connected state.
     */
    MainService service;

    /**
     * The token is saved before any activity launches, so every launched screen sees a signed-in
     * user.
     */
    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
        service = AppStart.host().mainService();
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-setup-user"));
        // as the sign-in leaves it: the terms accepted
        SetUpWatch.acceptTerms();
    }

    /**
     * In pairingWithoutTheCloudEndsInAFailureThatOffersRetry the cloud has already been stopped by
     * the time this runs.
     */
    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void pairingFindsTheWatchAndConnectsIt() {
        // pair() returns the connect screen once it shows the success title.
        Activity connect = pair();

        // A successful pairing leaves the watch's address and the first configured model id in the
        // service.
        assertEquals(AppStart.WATCH_ADDRESS, service.getBtAddress());
        assertEquals(WatchConfig.INSTANCE.modelIds[0], service.getPairedWatchModelId());
        // each stage covers the one below it and takes its touches
        for (Fragment stage : ((FragmentActivity) connect).getSupportFragmentManager().getFragments()) {
            // getView() is dereferenced, so every fragment held by the manager is expected to have
            // its view created by now.
            assertTrue(stage.getView().getBackground() != null && stage.getView().isClickable());
        }
        // the pairing video of the watch's model
        PairingVideoFragment pairing = ((ConnectYourWatchActivity) connect).pairingFragment;
        // The raw resource name is picked by ActivityUtils.matches on the first model id and
        // resolved to an id; a missing name resolves to 0 and would not equal videoResId.
        assertEquals(connect.getResources().getIdentifier(ActivityUtils.matches(WatchConfig.INSTANCE.modelIds[0])
                ? "limerick_pairing" : "tralee_pairing", "raw", connect.getPackageName()), pairing.videoResId);
    }

    /** From the app's start: the search finds the watch, the user taps Pair, the watch connects. */
    public static Activity pair() {
        // Granted first, so that launch goes to ConnectYourWatchActivity and not to
        // RequestLocationPermissionActivity, as locationPermissionIsAskedForBeforePairing shows.
        grantLocation();
        Activity connect = AppStart.launch();
        assertEquals(ConnectYourWatchActivity.class, connect.getClass());
        // The shown lines are passed as the failure message, so a failed check prints what the
        // screen held.
        assertTrue(AppStart.shows(connect).toString(), AppStart.shows(connect).contains("button: " + connect.getString(R.string.watch_found_button)));

        connect.findViewById(R.id.connectPair_btn).performClick();
        String success = "text: " + connect.getString(R.string.connect_success_title);

        // Polls until the success title appears, giving up after the 30000 limit.
        assertTrue(AppStart.shows(connect).toString(), AppStart.runUntil(() -> AppStart.shows(connect).contains(success), 30000));
        return connect;
    }

    @Test
    public void pairingWithoutTheCloudEndsInAFailureThatOffersRetry() {
        grantLocation();
        Activity connect = AppStart.launch();
        // Stopped after the connect screen is open, so the failure comes from the step that
        // follows the Pair tap.
        cloud.stop();
        connect.findViewById(R.id.connectPair_btn).performClick();

        String failed = "text: " + connect.getString(R.string.could_not_connect_title);
        assertTrue(AppStart.runUntil(() -> AppStart.shows(connect).contains(failed), 20000));
        assertTrue(AppStart.shows(connect).contains("button: " + connect.getString(R.string.btn_retry)));
        assertFalse(service.isWatchEnabled());
        // An empty address means the failed attempt kept no watch.
        assertEquals("", service.getBtAddress());
    }

    @Test
    public void aWatchOfAnotherModelIsRefused() {
        grantLocation();
        // The allowed list is replaced with one id; the test expects the advertising watch's own
        // id not to be in it.
        WatchConfig.INSTANCE.modelIds = new short[] {0x77};
        Activity connect = AppStart.launch();

        // Both ids are formatted as four uppercase hex digits, for example 255 as "00FF", which
        // must match how the screen fills the string's arguments.
        String refused = "text: " + connect.getString(R.string.could_not_connect_wrong_model,
                String.format("%04X", WatchConfig.INSTANCE.featureFlags), String.format("%04X", AppStart.watch.watch.modelId));
        assertTrue(AppStart.shows(connect).toString(), AppStart.runUntil(() -> AppStart.shows(connect).contains(refused), 10000));
        assertTrue(AppStart.shows(connect).contains("button: " + connect.getString(R.string.btn_contact_support)));
    }

    @Test
    public void watchOutOfRangeIsNotFoundAndSearchedForAgain() {
        grantLocation();
        // With no watch advertising, the search runs until it gives up.
        AppStart.watch = null; // it does not advertise
        AppStart.launch();

        // Waits until the app starts another activity on its own, the not-found screen checked
        // below.
        assertTrue(AppStart.runUntil(() -> shadowOf(AppStart.host()).peekNextStartedActivity() != null, 25000));
        Activity notFound = AppStart.follow();
        assertEquals(WatchNotFoundActivity.class, notFound.getClass());
        assertTrue(AppStart.shows(notFound).contains("text: " + notFound.getString(R.string.watch_not_found_description)));
        tap(notFound, R.string.btn_retry);
        Intent retry = AppStart.nextScreen();
        assertEquals(ConnectYourWatchActivity.class.getName(), retry.getComponent().getClassName());
        // The retry carries attempt count 2, one more than the first search that just failed.
        assertEquals(2, retry.getIntExtra("SEARCH_ATTEMPTS", -1));

        // from the third attempt on the screen says more, and the count starts again
        Activity third = AppStart.open(new Intent(AppStart.host(), WatchNotFoundActivity.class).putExtra("SEARCH_ATTEMPTS", 3));
        assertTrue(AppStart.shows(third).contains("text: " + third.getString(R.string.watch_not_found_description_2)));
        third.onBackPressed();
        // Backing out of the third screen starts the next screen with the count reset to 0.
        assertEquals(0, AppStart.nextScreen().getIntExtra("SEARCH_ATTEMPTS", -1));
    }

    @Test
    public void bluetoothOffInterruptsPairing() {
        grantLocation();
        // The adapter is disabled before launch, so the Bluetooth-off screen comes up instead of
        // the search.
        shadowOf(AppStart.host().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        AppStart.launch();

        Activity off = AppStart.top().activity;
        assertEquals(BluetoothOffActivity.class, off.getClass());
        assertTrue(AppStart.shows(off).contains("text: " + off.getString(R.string.bluetooth_off_content)));
        // Retry leaves only once Bluetooth is on; then the search goes on
        tap(off, R.string.btn_retry);
        // While the adapter is still off, Retry keeps the screen open.
        assertFalse(off.isFinishing());
        shadowOf(AppStart.host().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        tap(off, R.string.btn_retry);
        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
    }

    @Test
    public void bluetoothTurnedOffAfterTheSearchCameBackOpensItsScreenOnce() {
        grantLocation();
        assertEquals(ConnectYourWatchActivity.class, AppStart.launch().getClass());
        // Pausing and resuming the connect screen runs its resume path once more before Bluetooth
        // goes off.
        AppStart.top().controller.pause().resume();

        shadowOf(AppStart.host().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        AppStart.host().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Idling the main looper delivers the broadcast to whatever receivers the app registered.
        shadowOf(Looper.getMainLooper()).idle();

        int opened = 0;
        // getNextStartedActivity removes each intent, so the loop empties the queue; intents
        // without a component are skipped.
        for (Intent started; (started = shadowOf(AppStart.host()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BluetoothOffActivity.class.getName())) {
                opened++;
            }
        }
        // Exactly one Bluetooth-off screen may be started after the pause and resume cycle.
        assertEquals(1, opened);
    }

    @Test
    public void removingAWatchLeftToForgetClearsItAndSearchesAgain() {
        setUpWatch();
        service.setForgetWatch(true);
        // The forget flag is set before reconnecting, so the reconnect screen opens with a watch
        // waiting to be forgotten.
        service.reconnectDevice(false); // as the service does when it starts with an enabled watch
        Activity reconnect = AppStart.launch();
        assertEquals(ReconnectWatchActivity.class, reconnect.getClass());
        // Waits for the BLE link before Remove is tapped.
        assertTrue(AppStart.runUntil(service::isBleConnected, 10000));

        tap(reconnect, R.string.btn_remove_watch);

        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
        // Removing clears the pending flag and the stored address alike.
        assertFalse(service.isForgetWatchPending());
        assertEquals("", service.getBtAddress());
    }

    @Test
    public void aWatchThatLostItsBondAsksForItsPairKeyUntilPressed() {
        setUpWatch();
        AppStart.watch.watch.pairKeyPressed = false;
        // Home connects the watch, which asks for its pair key
        Activity pairKey = AppStart.launch();

        assertEquals(RequestClickPairKeyActivity.class, pairKey.getClass());
        // The prompt is chosen by the same ActivityUtils.matches check as the pairing video.
        int prompt = ActivityUtils.matches(WatchConfig.INSTANCE.modelIds[0]) ? R.string.connect_watch_limerick : R.string.connect_watch_tralee;
        assertTrue(AppStart.shows(pairKey).contains("text: " + pairKey.getString(prompt)));
        // Pressing the key lets the connection finish, and the app moves on to Home.
        AppStart.watch.pressPairKey();
        assertEquals(HomeActivity.class, AppStart.follow().getClass());
        assertTrue(service.isBleConnected());
    }

    @Test
    public void nextEnablesAndSyncsTheWatchThenNotificationsAreSetUp() {
        // Zeroed first, so the later goal check can only pass if the sync wrote the goal, unless
        // dailyGoalValue is itself 0.
        AppStart.watch.watch.firmware.goalTarget = 0;
        Activity connect = pair();
        connect.findViewById(R.id.next_btn).performClick();

        // the sync done, notification access is asked for in the system's settings
        assertTrue(AppStart.runUntil(() -> startedAction(NOTIFICATION_ACCESS), 20000));
        assertTrue(service.isWatchEnabled());
        // The firmware's config map is keyed by byte; key 4 must hold 1 and key 3 the configured
        // brightness value.
        assertEquals(1, (int) AppStart.watch.watch.firmware.config.get((byte) 4));
        assertTrue(AppStart.watch.watch.firmware.timeSet);
        assertEquals(WatchConfig.INSTANCE.dailyGoalValue, AppStart.watch.watch.firmware.goalTarget);
        assertEquals(WatchConfig.INSTANCE.brightnessValue, (int) AppStart.watch.watch.firmware.config.get((byte) 3));
        // allowNotificationAccess takes the settings intent off the queue, so follow() reaches the
        // screen started after it.
        allowNotificationAccess();
        assertEquals(NotificationActivity.class, AppStart.follow().getClass());
    }

    @Test
    public void aWatchLostBeforeItIsEnabledSendsPairingBackToTheSearch() {
        Activity connect = pair();
        // The link is lost after pairing succeeded but before Next enables the watch.
        AppStart.watch.loseLink();
        connect.findViewById(R.id.next_btn).performClick();

        assertTrue(AppStart.runUntil(() -> shadowOf(AppStart.host()).peekNextStartedActivity() != null, 25000));
        Activity again = AppStart.follow();
        assertEquals(ConnectYourWatchActivity.class, again.getClass());
        assertFalse(service.isWatchEnabled());
        // Nothing is kept from the interrupted pairing: the watch is not enabled and the address
        // is empty.
        assertEquals("", service.getBtAddress());
    }

    @Test
    public void tutorialPagesThroughTheStepsOfTheWatchModelThenFinishesTheSetup() {
        grantLocation();
        // The model id is set before the tutorial opens, since the titles checked below depend on
        // it.
        service.setWatchModelId(WatchConfig.INSTANCE.modelIds[0]);
        TutorialActivity tutorial = (TutorialActivity) AppStart.open(new Intent(AppStart.host(), TutorialActivity.class));

        String[] titles = tutorial.getResources().getStringArray(ActivityUtils.matches(WatchConfig.INSTANCE.modelIds[0])
                ? R.array.tutorial_limerick_titles : R.array.tutorial_tralee_titles);
        ViewPager pager = tutorial.findViewById(R.id.viewpager);
        TutorialActivity.TutorialPagerAdapter pages = (TutorialActivity.TutorialPagerAdapter) pager.getAdapter();
        assertEquals(4, pages.getCount());
        for (int page = 0; page < 4; page++) {
            // The pager is moved and the looper idled, so the page views, dots and button text
            // update before they are read.
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            TextView title = pages.pageViews.get(page).getView().findViewById(R.id.textview_title);
            assertEquals(titles[page], title.getText().toString());
            assertTrue(pages.steps.get(page).mediaId != 0);
            assertTrue(tutorial.dots[page].isSelected());
            // Pages 0 to 2 show the skip text and page 3 shows the complete-setup text, so the
            // click below happens on the last page.
            assertEquals(tutorial.getString(page < 3 ? R.string.skip_tutorial : R.string.tutorial_complete_setup),
                    tutorial.skipButton.getText().toString());
        }
        tutorial.skipButton.performClick();

        assertEquals(HomeActivity.class, AppStart.follow().getClass());
        // Finishing the tutorial turns data logging on in the service.
        assertTrue(service.isDataLogging());
    }

    @Test
    public void locationServicesOffAreAskedForThenPairingGoesOn() {
        grantLocation();
        // With the permission granted but location mode off, launch shows the location-services
        // request.
        Settings.Secure.putInt(AppStart.host().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Activity request = AppStart.launch();

        assertEquals(LocationPermissionRequestActivity.class, request.getClass());
        tap(request, R.string.btn_enable);
        // Enable starts the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(request).getNextStartedActivity().getAction());
        // the user turns location on in the system's settings; the system tells of the change
        Settings.Secure.putInt(AppStart.host().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_ON);
        // The PROVIDERS_CHANGED broadcast is what moves the request screen on to the watch search.
        AppStart.host().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
    }

    @Test
    public void locationPermissionIsAskedForBeforePairing() {
        // No grantLocation here, so launch stops at the permission request screen.
        Activity request = AppStart.launch();

        assertEquals(RequestLocationPermissionActivity.class, request.getClass());
        request.findViewById(R.id.give_permission_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        // The request uses code 9000, and the results below are returned with that same code.
        assertEquals(9000, asked.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
        // refused: the screen stays; granted: back to the search for the watch
        request.onRequestPermissionsResult(9000, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(request.isFinishing());
        // The permission is also granted in the shadow app, so the app's own state agrees with the
        // granted result sent next.
        grantLocation();
        request.onRequestPermissionsResult(9000, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
    }

    /**
     * The permission is granted on the host application, so every activity it starts sees it.
     */
    static void grantLocation() {
        shadowOf(AppStart.host()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The settings action the setup opens for notification access; startedAction compares the
     * started intent's action to it.
     */
    public static final String NOTIFICATION_ACCESS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /** The setup done earlier: signed in with the terms accepted (setUp), the watch paired and enabled. */
    void setUpWatch() {
        grantLocation();
        service.dataStorage.setBtAddress(AppStart.WATCH_ADDRESS);
        service.setWatchModelId(WatchConfig.INSTANCE.modelIds[0]);
        service.updateSyncState(true);
        service.finishSetup();
    }

    /**
     * On the system's notification access screen that the setup opened, the user allows the app
     * and comes back.
     */
    public static void allowNotificationAccess() {
        // Takes the settings intent off the queue, the one startedAction only peeked at.
        shadowOf(AppStart.host()).getNextStartedActivity();
        // The secure setting holds the flattened component name of ListenerService, which lists
        // the app's listener as allowed.
        Settings.Secure.putString(AppStart.host().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(AppStart.host(), ListenerService.class).flattenToString());
        // The top activity runs through pause, stop, restart and resume, the lifecycle it would go
        // through on return from the settings app.
        AppStart.top().controller.pause().stop().restart().resume();
    }

    public static boolean startedAction(String action) {
        // Peeking leaves the intent queued; the result is null when nothing has been started.
        Intent started = shadowOf(AppStart.host()).peekNextStartedActivity();
        return started != null && action.equals(started.getAction());
    }

    /** Taps the shown view with the text, as the user does. */
    static void tap(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Hidden views are dropped, so a match in a gone layout is never tapped; if none is left,
        // get(0) throws.
        found.removeIf(view -> !view.isShown());
        found.get(0).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
