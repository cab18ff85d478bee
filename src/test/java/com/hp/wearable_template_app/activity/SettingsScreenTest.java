/*
 * Drives SettingsActivity against a connected simulated watch and a local cloud server, both
 * started through AppStart. Each test changes settings through the screen's own controls and
 * dialogs, then checks the watch firmware's state, the saved AppSettings and what the screen
 * shows. setUp connects a signed-in user, sets the watch's clock format field to 0 and opens
 * Settings; tearDown ends the connection and stops the cloud. Most steps are followed by settle,
 * which lets the exchange with the watch run before the next tap.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.AppStart;
import app.SetUpWatch;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import cloud.CloudServer;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;
import standin.watch.WatchFirmware;

/** Settings, opened as Home's Settings tile opens it, with the stand-in watch connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class SettingsScreenTest {

    /**
     * The local cloud server; stopped in tearDown.
     */
    private CloudServer cloud;
    private MainService service;
    private SettingsActivity settings;
    private WatchFirmware watch;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
        service = SetUpWatch.connect("google-settings-user");
        // The watch firmware's state, read directly by the assertions.
        watch = AppStart.watch.watch.firmware;
        // 12 hours, as the setup's sync left the watch (the app's default)
        watch.config.put((byte) 8, 0);
        // Opened the way AppStart opens screens, so the screen binds the service connected above.
        settings = (SettingsActivity) AppStart.open(new Intent(AppStart.host(), SettingsActivity.class));
    }

    @After
    public void tearDown() {
        SetUpWatch.end();
        cloud.stop();
    }

    private static void settle() {
        // The condition is never true, so this simply runs the app and watch for the full 300 ms.
        AppStart.runUntil(() -> false, 300);
    }

    /** Taps a button of the dialog on top: its left (Cancel, Skip, or a lone OK) or right (OK) one. */
    private static void tap(int button) {
        // Always acts on the most recently shown dialog, so tests must tap in the order the
        // dialogs appear.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle();
    }

    private static String shown(View button) {
        // The buttons here show their value as text, so they are read as TextViews.
        return ((android.widget.TextView) button).getText().toString();
    }

    @Test
    public void eachSettingChangedHereReachesTheWatch() {
        settings.silencePeriodSwitch.performClick();
        settle();
        settings.silenceStartButton.performClick();
        // The start time is set in the picker itself and then confirmed with its positive button.
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(21, 30);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        settings.dateFormatButton.performClick();
        settle();
        // A single press is expected to leave brightness at the configured minimum.
        settings.brightnessButton.performClick();
        settle();
        settings.setGoalButton.performClick();
        settle();
        // The goal dialog is found by its fragment tag; its step field is filled before Save is
        // pressed.
        DialogFragment goal = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("GoalTracker_fragment");
        ((EditText) goal.getView().findViewById(R.id.edit_text_goal_step)).setText("12000");
        goal.getView().findViewById(R.id.btnSave).performClick();
        settle();
        settings.activityTrackingSwitch.performClick();
        // Waits on the last change made (tracking off, app setting 2 becoming 0); the assertions
        // below then read the rest.
        assertTrue(AppStart.runUntil(() -> Byte.valueOf((byte) 0).equals(watch.appConfig.get((byte) 2)), 2000));

        // do not disturb (field 1) from 21:30 to the stored 07:00, 24 hours (field 8), the lowest
        // brightness (field 3), the goal, and tracking off (app setting 2)
        assertEquals(2, (int) watch.config.get((byte) 1));
        // Stored as minutes since midnight: 21 × 60 + 30 = 1290.
        assertEquals(21 * 60 + 30, watch.dndStart);
        // 7 × 60 = 420, the end time the app already had.
        assertEquals(7 * 60, watch.dndEnd);
        assertEquals(1, (int) watch.config.get((byte) 8));
        assertEquals(WatchConfig.INSTANCE.brightnessMin, (int) watch.config.get((byte) 3));
        assertEquals(12000, watch.goalTarget);
        assertEquals("21:30", shown(settings.silenceStartButton));
        assertEquals(settings.getString(R.string.settings_label_24h_text), shown(settings.dateFormatButton));
        // With tracking off, the goal row is hidden.
        assertEquals(View.GONE, settings.activityGoalContainer.getVisibility());
        AppSettings stored = new AppSettings(settings).load();
        assertTrue(stored.dndEnabled && stored.clockFormat24H && !stored.activityTrackingEnabled);
        assertEquals(12000, stored.dailyGoalStep);
    }

    @Test
    public void aChangeTheWatchDoesNotTakeIsNotKeptAndTheControlsWaitForTheWatch() {
        // The watch goes out of range as the user taps.
        AppStart.watch.loseLink();
        settings.dateFormatButton.performClick();
        // The label changes at once, before the watch has answered.
        assertEquals(settings.getString(R.string.settings_label_24h_text), shown(settings.dateFormatButton));
        // While the change is pending, the button is disabled.
        assertTrue(AppStart.runUntil(() -> !settings.dateFormatButton.isEnabled(), 2000));
        // With no answer from the watch, the label goes back to 12 hours, within 7 seconds here.
        assertTrue(AppStart.runUntil(() -> settings.getString(R.string.settings_label_12h_text).equals(shown(settings.dateFormatButton)), 7000));

        // The change is neither saved nor on the watch.
        assertFalse(new AppSettings(settings).load().clockFormat24H);
        assertEquals(0, (int) watch.config.get((byte) 8));
        // Back in range, the watch is connected again and the controls with it.
        assertTrue(AppStart.runUntil(() -> service.isBleConnected() && settings.dateFormatButton.isEnabled(), 10000));
    }

    @Test
    public void removingTheWatchMakesItForgetThePhoneAndLeadsToPairing() {
        // Opens the confirmation dialog; the right button confirms removal.
        settings.onClickRemoveWatch(null);
        settle();
        tap(R.id.popupMsgButtonRight_btn);
        // The removal is done once the stored Bluetooth address is empty.
        assertTrue(AppStart.runUntil(() -> service.getBtAddress().isEmpty(), 2000));
        // Signed in still; the watch's attributes forgotten.
        assertTrue(service.getAccessToken() != null);
        assertEquals("", service.getSerialNumber());

        // The left button on the dialog that follows leads on to pairing and closes Settings.
        tap(R.id.popupMsgButtonLeft_btn);
        assertEquals(ConnectYourWatchActivity.class.getName(), AppStart.nextScreen().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void signingOutKeepsTheWatchAndLeadsToSignIn() {
        settings.onClickSignOut(null);
        settle();
        // Confirms signing out; the next dialog asks whether to remove the watch too.
        tap(R.id.popupMsgButtonRight_btn);
        // Remove the watch too? Skip.
        tap(R.id.popupMsgButtonLeft_btn);
        assertFalse(AccessToken.isValidToken(service.getAccessToken()));
        // The default passed is true, so false means the flag was stored as false.
        assertFalse(AppStart.host().getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE)
                .getBoolean("legal_docs_accepted", true));
        // The watch stays paired after signing out.
        assertEquals(AppStart.WATCH_ADDRESS, service.getBtAddress());

        // The last dialog's lone button leads on to sign-in.
        tap(R.id.popupMsgButtonLeft_btn);
        assertEquals(LoginWithSocialActivity.class.getName(), AppStart.nextScreen().getComponent().getClassName());
    }
}
