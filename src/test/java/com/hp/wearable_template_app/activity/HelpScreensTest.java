package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hp.wearable.ferrari.R;

/** Help, the help page viewer and the debug screen, opened as Settings and Help open them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelpScreensTest {

    private ScreenService screens;

    @Before
    public void setUp() {
        screens = new ScreenService();
        // serial, identifier (MAC), main chip, radio, model
        screens.storeWatchAttributes("SIW-0001", "D05C7A000042", "1.4.2", "2.1.0", "4200");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void helpShowsTheWatchSerialAndVersions() {
        HelpActivity help = screens.open(HelpActivity.class, new Intent());

        assertEquals("SIW-0001", text(help, R.id.textview_serial_number));
        assertTrue(text(help, R.id.textview_firmware_version), text(help, R.id.textview_firmware_version).startsWith("2.1.0 / "));
    }

    @Test
    public void helpViewerLoadsTheGivenPageUnderItsTitle() {
        HelpViewerActivity viewer = screens.open(HelpViewerActivity.class, new Intent()
                .putExtra("KEY_HELP_TITLE", "User guide")
                .putExtra("KEY_HELP_URL", "http://127.0.0.1:28460/help/user-guide-en.html")
                .putExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", false));

        assertEquals("User guide", viewer.getSupportActionBar().getTitle().toString());
        WebView page = viewer.findViewById(R.id.webview_content);
        assertEquals("http://127.0.0.1:28460/help/user-guide-en.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void debugShowsThePhoneAndWatchNodeIds() {
        DebugActivity debug = screens.open(DebugActivity.class, new Intent());

        // Prefix, vendor id, phone type, length, ANDROID_ID, suffix (settings.properties).
        assertEquals("ND011A2B0A00105c1f00e2a7b94d3100", text(debug, R.id.device_nodeid));
        // Prefix, model reversed, watch type, length, MAC, suffix.
        assertEquals("ND00420B000CD05C7A00004200", text(debug, R.id.watch_nodeid));
    }
}
