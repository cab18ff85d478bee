/*
 * Opens Help against a local CloudServer for a connected watch and checks what each of its buttons
 * leads to. setUp starts the cloud and the watch, connects a user and opens HelpActivity; tearDown
 * ends the watch session and stops the cloud. opened() follows the screen Help started into the
 * page viewer and returns the viewer's title and loaded URL. fetch() then reads that URL over HTTP
 * to confirm that the server really serves the page.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.AppStart;
import app.SetUpWatch;
import app.ui.views.HelpLinkSpan;
import cloud.CloudServer;
import com.hp.wearable.ferrari.R;

/** Help, opened as Settings' Help button opens it, with its page viewer, support dialog and debug screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class HelpScreensTest {

    private CloudServer cloud;
    /**
     * The Help screen that setUp opens, which every test starts from.
     */
    private HelpActivity help;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
        SetUpWatch.connect("google-help-user");
        help = (HelpActivity) AppStart.open(new Intent(AppStart.host(), HelpActivity.class));
    }

    @After
    public void tearDown() {
        SetUpWatch.end();
        cloud.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The page the viewer a Help button opened loads, with the viewer's title. */
    private static String[] opened() {
        // Opens the screen Help started last and casts it to the viewer; a ClassCastException here
        // means the button opened some other screen.
        HelpViewerActivity viewer = (HelpViewerActivity) AppStart.open(AppStart.nextScreen());
        // The WebView may load its page only after the screen opens, so this waits up to a second
        // for any URL to appear.
        AppStart.runUntil(() -> shadowOf((WebView) viewer.findViewById(R.id.webview_content)).getLastLoadedUrl() != null, 1000);
        // Index 0 holds the viewer's action-bar title and index 1 the URL its WebView last loaded.
        String[] page = {viewer.getSupportActionBar().getTitle().toString(),
                shadowOf((WebView) viewer.findViewById(R.id.webview_content)).getLastLoadedUrl()};
        return page;
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // try-with-resources closes the stream first, then finally disconnects, even when the
        // assertion fails.
        try (InputStream in = connection.getInputStream()) {
            // Any status other than 200 fails the test, including other success codes the stream
            // would still accept.
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void helpShowsTheWatchAndOpensTheUserGuideTheCloudServes() throws Exception {
        // serial, then main-chip and radio versions as the watch reports them, and the app's
        assertEquals("SIW-0001", text(help, R.id.textview_serial_number));
        assertTrue(text(help, R.id.textview_firmware_version), text(help, R.id.textview_firmware_version).startsWith("2.14-1.31 / 1.0.1"));

        help.onUserGuideButtonClick(null);
        String[] guide = opened();

        assertEquals(help.getString(R.string.help_userguide_titletext), guide[0]);
        // The guide's address is built on the cloud's own origin, so it follows whatever port the
        // test server uses.
        assertEquals(cloud.origin() + "/help/user-guide-en.html", guide[1]);
        assertTrue(fetch(guide[1]).contains("user-guide-en.html"));
    }

    @Test
    public void theFaqTermsAndPrivacyOpenTheirPages() throws Exception {
        help.onOnlineFaqClick(null);
        String[] faq = opened();
        assertEquals(help.getString(R.string.customer_support_help_online_faqs), faq[0]);
        assertEquals(cloud.origin() + "/help/faq?locale=en-US", faq[1]);

        // The terms' and privacy statement's pages come from the legal documents (assets/legal).
        help.onTermOfUseButtonClick(null);
        String[] terms = opened();
        assertEquals(help.getString(R.string.help_termsofuse_titletext), terms[0]);
        assertEquals("http://127.0.0.1:28460/legal/terms", terms[1]);
        // read, not answered anew: the next start doesn't ask for them
        assertFalse(AppStart.host().mainService().isLegalDocsUpdateRequired());
        help.onPrivacyPolicyButtonClick(null);
        assertEquals("http://127.0.0.1:28460/legal/privacy", opened()[1]);
        // The cloud serves them (there on the settings' port, here on this test's).
        assertTrue(fetch(cloud.origin() + "/legal/terms").contains("terms"));
    }

    @Test
    public void customerSupportListsTheContactsAndLinksTheOnlineFaq() {
        help.onCustomerSupportButtonClick(null);
        // The condition never holds, so this simply waits the full 200 ms for the dialog to
        // appear.
        AppStart.runUntil(() -> false, 200);

        List<String> shown = AppStart.shows(help);
        assertTrue(shown.toString(), shown.stream().anyMatch(line -> line.startsWith("dialog ") && line.contains("+1 555 0100")));
        assertTrue(shown.toString(), shown.stream().anyMatch(line -> line.startsWith("dialog ") && line.contains("support.uk@example.com")));

        TextView faq = ShadowDialog.getLatestDialog().findViewById(R.id.content_dialog_faq_text);
        // Takes the first HelpLinkSpan in the FAQ text; if there is no span, the array index
        // throws.
        HelpLinkSpan link = ((Spanned) faq.getText()).getSpans(0, faq.length(), HelpLinkSpan.class)[0];
        // Calls the span's click handler on the text view directly, with no touch event involved.
        link.onClick(faq);
        // The browser intent is looked for on the host application's shadow, not on Help's.
        Intent browser = shadowOf(AppStart.host()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(cloud.origin() + "/help/faq?locale=en-US", browser.getDataString());
    }

    @Test
    public void fiveQuickTapsOnTheVersionsOpenTheDebugScreenOfADebugBuild() {
        // A build for users (not debuggable) takes no notice.
        AppStart.host().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        for (int i = 0; i < 5; i++) {
            help.onDebugClick(null);
        }
        // peekNextStartedActivity leaves any queued intent in place, so this confirms that five
        // taps on a non-debuggable build queued nothing.
        assertNull(shadowOf(AppStart.host()).peekNextStartedActivity());

        // With the flag set again, the same five taps now open the debug screen.
        AppStart.host().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (int i = 0; i < 5; i++) {
            help.onDebugClick(null);
        }
        DebugActivity debug = (DebugActivity) AppStart.open(AppStart.nextScreen());

        // Prefix, vendor id, phone type, length, ANDROID_ID, suffix (settings.properties).
        assertEquals("ND011A2B0A00105a1b2c3d4e5f607100", text(debug, R.id.device_nodeid));
        // Prefix, model reversed, watch type, length, identifier, suffix, as the watch reports them.
        assertEquals("ND00421A2B0B000C19EA0000004200", text(debug, R.id.watch_nodeid));
        // The debug screen stays open after showing both ids instead of closing right away.
        assertFalse(debug.isFinishing());
    }
}
