/*
 * Opens each firmware update screen directly through a ScreenService helper and checks what it
 * shows and what it starts. The Bluetooth adapter is enabled by default, and one test turns it off
 * to take the failure path. The new-features screen, the updating screen's progress label, the
 * Bluetooth-off redirect and the failure screen's retry are each checked on their own.
 * screens.service.syncTriggered records whether an update was started.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hp.wearable.ferrari.R;

/** The firmware update screens, opened from Home's banner, New features' Install and Retry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareScreensTest {

    /**
     * A new instance is created for each test and stopped in tearDown.
     */
    private ScreenService screens;

    @Before
    public void setUp() {
        screens = new ScreenService();
        // Bluetooth on is the default; the Bluetooth-off test switches this same shadow adapter
        // off before opening its screen.
        shadowOf(screens.context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private static String text(android.app.Activity screen, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void newFeaturesShowTheVersionsOnOfferWithInstallHeldUntilABatteryReading() {
        FirmwareNewFeaturesActivity features = screens.open(FirmwareNewFeaturesActivity.class, new Intent());

        assertEquals("Version 2.14/1.31", text(features, R.id.tvUpdateVersion));
        assertEquals(features.getString(R.string.firmware_top_message) + "\n\n" + features.getString(R.string.firmware_bottom_message),
                text(features, R.id.updateDescription_lbl));
        // The screen is opened without any battery reading being supplied, so Install is expected
        // to stay disabled.
        assertFalse(((Button) features.findViewById(R.id.btnDownloadInstall)).isEnabled());
    }

    @Test
    public void updatingStartsTheUpdateAndShowsItsProgress() {
        FirmwareUpdatingActivity updating = screens.open(FirmwareUpdatingActivity.class, new Intent());

        assertTrue(screens.service.syncTriggered);
        // The update's first step (copying the update files) may already have reported 5%.
        assertTrue(text(updating, R.id.progress_lbl).matches("\\d+%"));
        assertEquals(View.INVISIBLE, updating.findViewById(R.id.container_done_button).getVisibility());
        // Calls applyProgress directly, so the label format can be checked with a known value: 42
        // must show as the digits followed by a percent sign.
        updating.applyProgress(42);
        assertEquals("42%", text(updating, R.id.progress_lbl));
    }

    @Test
    public void bluetoothOffWhenTheUpdateOpensShowsTheFailureOnceAndStartsNoUpdate() {
        shadowOf(screens.context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);

        FirmwareUpdatingActivity updating = screens.open(FirmwareUpdatingActivity.class, new Intent());

        assertEquals(FirmwareFailureActivity.class.getName(),
                shadowOf(updating).getNextStartedActivity().getComponent().getClassName());
        // A second call returns null only if the failure screen was started exactly once.
        assertNull(shadowOf(updating).getNextStartedActivity());
        assertFalse(screens.service.syncTriggered);
    }

    @Test
    public void failureOffersARetryThatStartsTheUpdateAgain() {
        FirmwareFailureActivity failure = screens.open(FirmwareFailureActivity.class, new Intent());

        assertEquals(failure.getString(R.string.error_updating_watch), failure.getSupportActionBar().getTitle().toString());
        // The retry starts the updating screen and finishes this one, which the next two
        // assertions check.
        failure.onRetryClick(null);
        assertEquals(FirmwareUpdatingActivity.class.getName(),
                shadowOf(failure).getNextStartedActivity().getComponent().getClassName());
        assertTrue(failure.isFinishing());
    }
}
