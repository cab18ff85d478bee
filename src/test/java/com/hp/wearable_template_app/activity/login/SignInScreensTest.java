/*
 * Drives the first-run screens against a local cloud and watch that setUp starts for each test.
 * Each test launches the app, taps views by their shown text as a user would, and moves from
 * screen to screen with AppStart.follow. Shared helpers open the sign-in dialogs, tick and accept
 * the legal documents, find views by type and read back what the cloud stored for an account. Some
 * tests change WatchConfig.INSTANCE fields partway through, so later requests go to other paths.
 */
package com.hp.wearable_template_app.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.AppStart;
import app.cloud.LocalCloud;
import app.decommission.DecommissionController;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.util.ActivityUtils;

import cloud.CloudServer;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.BrandUrlViewerActivity;
import com.hp.wearable_template_app.activity.ConnectYourWatchActivity;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;
import com.hp.wearable_template_app.activity.MessageDialogActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, the legal documents and the brand page: the screens of the first run before pairing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class SignInScreensTest {

    /**
     * This test's local cloud. setUp starts it and tearDown stops it, so every test has its own.
     */
    CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // The cloud and the watch are up before any screen opens, so the first launch already
        // finds them.
        cloud = AppStart.startCloudAndWatch();
        // Fine location is granted before launch, so any screen that checks for it finds it
        // already held.
        shadowOf(AppStart.host()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void googleSignInAndAgreeingToTheTermsLeadToPairing() throws Exception {
        signInWith(R.string.login_with_google);
        Activity legal = AppStart.follow();

        // Index 0 is the screen opened first. Items 1 to 3 show that the sign-in screen, Google's
        // hub and the legal documents opened in that order, with nothing between them.
        assertEquals(List.of(LoginWithSocialActivity.class, SignInHubActivity.class, LegalDocumentsActivity.class), opened().subList(1, 4));
        List<String> shown = AppStart.shows(legal);
        assertTrue(shown.toString(), shown.contains("text: I have read and agree to the Terms of use."));
        assertTrue(shown.toString(), shown.contains("text: I have read the Privacy statement."));
        // Accept stays disabled until the boxes are ticked, which acceptAll then does.
        assertFalse(legal.findViewById(R.id.accept_btn).isEnabled());

        acceptAll(legal);
        Activity next = AppStart.follow();

        assertEquals(ConnectYourWatchActivity.class, next.getClass());
        // Agreeing also stores the configured legal documents version in the app's own
        // preferences, so the agreement is kept on the phone as well as in the cloud.
        assertEquals(WatchConfig.INSTANCE.legalDocsVersion, legal.getSharedPreferences("legal_docs_preferences", 0).getString("legal_docs_version", null));
        // The answers are read back from the cloud with the signed-in account's token. There are
        // two documents, and each must be answered AGREE.
        JSONArray answers = legalAnswers(AppStart.host().mainService().getAccessToken());
        assertEquals(2, answers.length());
        assertEquals("AGREE", answers.getJSONObject(0).getString("status"));
        assertEquals("AGREE", answers.getJSONObject(1).getString("status"));
    }

    @Test
    public void termsAgreedWhileTheCloudCantTakeTheAnswerStillLeadToPairing() {
        signInWith(R.string.login_with_google);
        Activity legal = AppStart.follow();
        // This is changed only after the legal screen is open, so sign-in still used the
        // configured URL and only the later cloud calls go to this path.
        WatchConfig.INSTANCE.cloudUrl = "/profile/no-such-documents";

        acceptAll(legal);

        // Pairing still follows, so a failed save of the answers does not hold the user back.
        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
    }

    @Test
    public void facebookSignInTradesItsTokenForTheClouds() {
        signInWith(R.string.login_with_facebook);

        assertEquals(LegalDocumentsActivity.class, AppStart.follow().getClass());
        // Facebook's token was traded for the cloud's own, and the cloud account's id carries the
        // provider as its prefix.
        assertTrue(AppStart.host().mainService().getAccessToken().getAccountId().startsWith("facebook-"));
    }

    @Test
    public void refusedProviderSignInShowsSignInUnavailable() {
        // This is set before sign-in, so the exchange of Google's token for the cloud's goes to a
        // path that gives back no token.
        WatchConfig.INSTANCE.apiUrl2 = "/auth/no-such-exchange";
        signInWith(R.string.login_with_google);
        Activity signIn = AppStart.follow();

        // The user stays on the sign-in screen, and the null access token shows that no session
        // was stored.
        assertEquals(LoginWithSocialActivity.class, signIn.getClass());
        assertTrue(AppStart.shows(signIn).contains("dialog text: " + signIn.getString(R.string.login_service_unavailable_title)));
        assertEquals(null, AppStart.host().mainService().getAccessToken().getAccessToken());
    }

    @Test
    public void refusedProviderSignInKeepsTheStoredSettings() {
        // A setting is saved before sign-in, so the test can check that a refused sign-in does not
        // reset stored settings.
        AppSettings settings = new AppSettings(AppStart.host()).load();
        settings.clockFormat24H = true;
        settings.save();
        WatchConfig.INSTANCE.apiUrl2 = "/auth/no-such-exchange";
        signInWith(R.string.login_with_google);
        Activity signIn = AppStart.follow();

        assertTrue(AppStart.shows(signIn).contains("dialog text: " + signIn.getString(R.string.login_service_unavailable_title)));
        // The settings are loaded afresh rather than read from the earlier object, so the check
        // sees what storage actually kept.
        assertTrue(new AppSettings(AppStart.host()).load().clockFormat24H);
    }

    @Test
    public void decliningTheTermsTellsTheCloudAndSignsOut() throws Exception {
        signInWith(R.string.login_with_google);
        Activity legal = AppStart.follow();
        // The token is kept before declining, because declining signs out and clears the service's
        // token. The cloud is then queried with this earlier token.
        AccessToken token = AppStart.host().mainService().getAccessToken();

        legal.findViewById(R.id.decline_btn).performClick();
        Activity next = AppStart.follow();

        assertEquals(LoginWithSocialActivity.class, next.getClass());
        assertEquals(null, AppStart.host().mainService().getAccessToken().getAccessToken());
        // The refusal reached the cloud under the account that declined.
        assertEquals("DISAGREE", legalAnswers(token).getJSONObject(0).getString("status"));
    }

    @Test
    public void emailSignInTakesThePagesCodeThenTheTermsLeadToPairing() throws Exception {
        signInWith(R.string.login_with_email);
        // Email sign-in opens a web page rather than a dialog. The test opens that next screen
        // itself and waits until its WebView has loaded a URL.
        LoginWithEmailActivity email = (LoginWithEmailActivity) AppStart.open(AppStart.nextScreen());
        LocalCloud.await(() -> shadowOf(email.webView).getLastLoadedUrl() != null);

        String page = shadowOf(email.webView).getLastLoadedUrl();
        // The first page is the cloud's login page under the local cloud's origin.
        assertTrue(page, page.startsWith(cloud.origin() + "/login"));

        // the user opens the page's create-account link and sends its form; the page redirects
        String createPage = page.replace("/login", "/createAccount");
        // The create-account URL is handed to the WebView's client as a link tap would hand it.
        // The form is then posted straight to the local cloud, which answers with the sign-in
        // code.
        shadowOf(email.webView).getWebViewClient().shouldOverrideUrlLoading(email.webView, createPage);
        String code = LocalCloud.submitSignInPage(createPage, "someone@example.com", "secret");
        // Reporting the result page as finished is what makes the screen take the code from the
        // query and exchange it for a token.
        shadowOf(email.webView).getWebViewClient().onPageFinished(email.webView, cloud.origin() + "/result?code=" + code);
        Activity legal = AppStart.follow();

        assertEquals(LegalDocumentsActivity.class, legal.getClass());
        assertTrue(AppStart.shows(legal).contains("text: I have read and agree to the Terms of use."));
        acceptAll(legal);
        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
        // After the terms are accepted, the service holds a cloud access token for the email
        // account.
        assertNotNull(AppStart.host().mainService().getAccessToken().getAccessToken());
    }

    @Test
    public void refusedSignInCodeShowsSignInUnavailable() {
        LoginWithEmailActivity email = (LoginWithEmailActivity) AppStart.open(new Intent(AppStart.host(), LoginWithEmailActivity.class));
        LocalCloud.await(() -> shadowOf(email.webView).getLastLoadedUrl() != null);

        // The code in this result URL is one the cloud never issued, so the exchange fails.
        shadowOf(email.webView).getWebViewClient().onPageFinished(email.webView, cloud.origin() + "/result?code=unknown");
        String refused = "dialog text: " + email.getString(R.string.login_service_unavailable_title);

        // The refusal dialog appears only once the exchange's reply arrives, so the test waits up
        // to 5000 ms for it.
        assertTrue(AppStart.runUntil(() -> AppStart.shows(email).contains(refused), 5000));
    }

    @Test
    public void serviceClosingWarnsThenOffersStandAloneUse() {
        // The cloud announces a closing with stand-alone use offered. The "5" is what accepting
        // the warning records, as the assertion below checks.
        cloud.announceDecommission("standalone", 5, 0, "Service closing", "The online service closes soon.");
        Activity signIn = AppStart.launch();

        // Accepting the warning with OK records it in DecommissionController.
        click(dialog(), "OK");
        assertEquals(List.of("5"), DecommissionController.getInstance().getAcceptedWarnings());
        // Stand-alone use is chosen from the sign-in screen and confirmed in its dialog, and the
        // legal documents still come before pairing.
        click(signIn.getWindow().getDecorView(), signIn.getString(R.string.login_stand_alone_mode));
        click(dialog(), "Continue");

        Activity legal = AppStart.follow();
        assertEquals(LegalDocumentsActivity.class, legal.getClass());
        acceptAll(legal);

        assertEquals(ConnectYourWatchActivity.class, AppStart.follow().getClass());
        assertTrue(DecommissionController.getInstance().isStandAloneModeOn());
    }

    @Test
    public void aDocumentsLinkOpensItAndBackReturnsToTheList() {
        MainService service = AppStart.host().mainService();
        // A cloud token is stored directly, skipping the sign-in screens, and the terms start
        // loading with an empty callback, so the legal screen has documents to show.
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-legal-user"));
        service.getTermsController().loadTerms(loaded -> { });
        // The screen opens as it does at first sign-in, with the sign-in screen as its parent.
        Intent intent = new Intent(AppStart.host(), LegalDocumentsActivity.class)
                .putExtra("parent", LoginWithSocialActivity.class).putExtra("isFirstTimeLegalAgreement", true);
        Activity legal = AppStart.open(intent);

        // The terms label holds its document link as a clickable span, and calling onClick on the
        // first span is what tapping the link does.
        TextView terms = (TextView) find(legal.getWindow().getDecorView(), TextView.class).stream()
                .filter(view -> view.getId() == R.id.terms_lbl).findFirst().get();
        Spanned text = (Spanned) terms.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        // Runs the screen change the click posted, before the WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        WebView document = legal.findViewById(R.id.webview_document);
        assertEquals("http://127.0.0.1:28460/legal/terms", shadowOf(document).getLastLoadedUrl());
        assertTrue(AppStart.shows(legal).contains("text: Terms of use"));
        // Back closes the document view and returns to the list of boxes instead of leaving the
        // screen.
        legal.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, legal.findViewById(R.id.webview_document));
        assertTrue(AppStart.shows(legal).contains("text: I have read and agree to the Terms of use."));
    }

    @Test
    public void expiredSessionShowsItsMessageThenSignIn() {
        Intent intent = new Intent(AppStart.host(), MessageDialogActivity.class);
        // The event is passed by its ordinal, which the message screen reads as SESSION_EXPIRE.
        intent.putExtra(MainService.ACTION_TYPE_KEY, MainService.ServiceEvent.SESSION_EXPIRE.ordinal());
        Activity message = AppStart.open(intent);

        List<String> shown = AppStart.shows(message);
        assertTrue(shown.toString(), shown.contains("dialog text: " + message.getString(R.string.access_tokken_session_expired_message_title)));

        // OK on the expired-session dialog leads to the sign-in screen.
        click(dialog(), message.getString(R.string.btn_OK));
        assertEquals(LoginWithSocialActivity.class, AppStart.follow().getClass());
    }

    @Test
    public void brandPageIsTheOneTheAppFetchedForItsBrand() {
        WatchConfig.INSTANCE.brandKey = "sport";
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The app is given a last known GPS location before the store list is fetched and the page
        // is opened.
        shadowOf(AppStart.host().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SharedPreferences store = AppStart.host().getSharedPreferences("store_preferences", 0);
        // The app fetches the store list in the background. Waiting for store_url to be saved
        // makes the brand page read the fetched list rather than the configured page.
        LocalCloud.await(() -> store.getString("store_url", null) != null);
        // the first sign-in dialog's link
        Activity signIn = AppStart.launch();
        click(signIn.getWindow().getDecorView(), signIn.getString(R.string.login_sign_in_register));
        click(dialog(), signIn.getString(R.string.shop_url_link));
        BrandUrlViewerActivity brand = (BrandUrlViewerActivity) AppStart.follow();

        WebView page = brand.findViewById(R.id.web_view);
        // The page loaded is the fetched one for "sport", requested with an X-HP-GEO header, and
        // the configured country code is shown on screen.
        assertEquals(cloud.origin() + "/store/sport", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().containsKey("X-HP-GEO"));
        assertTrue(AppStart.shows(brand).contains("text: " + WatchConfig.INSTANCE.countryCode));
    }

    @Test
    public void aBrandNotInTheFetchedListKeepsTheConfiguredPage() {
        WatchConfig.INSTANCE.brandKey = "no-such-brand";
        BrandUrlViewerActivity brand = (BrandUrlViewerActivity) AppStart.open(new Intent(AppStart.host(), BrandUrlViewerActivity.class));

        // When the brand is missing from the list, the configured hostUrl is loaded instead.
        assertEquals(WatchConfig.INSTANCE.hostUrl, shadowOf((WebView) brand.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** From the start, the sign-in screen's sign-in button and then this provider's; returns the sign-in screen. */
    static Activity signInWith(int provider) {
        Activity signIn = AppStart.launch();
        click(signIn.getWindow().getDecorView(), signIn.getString(R.string.login_sign_in_register));
        // The dialog the screen's button opens shows the same text again. Its button leads on to
        // the next dialog, where the provider is chosen.
        click(dialog(), signIn.getString(R.string.login_sign_in_register));
        click(dialog(), signIn.getString(provider));
        return signIn;
    }

    /** The answers to the legal documents that the cloud keeps for the account of this token. */
    static JSONArray legalAnswers(AccessToken token) {
        // Blocks until the cloud answers a PREFERENCES read of the legaldocs item for this token's
        // account.
        LocalCloud.Reply reply = LocalCloud.await(listener -> ActivityUtils.sendRequest(token.getAccessToken(), LocalCloud.phoneNodeId(),
                token.getSecret(), ActivityUtils.buildParams(null, "PREFERENCES", "legaldocs"), 0, 0, 0, 0, listener, null));
        List<ProfileItem> kept = ActivityUtils.parseProfileItems(reply.body);
        // Exactly one legaldocs item must be kept, and its hash value is the array of answers, one
        // per document.
        assertEquals(1, kept.size());
        return (JSONArray) kept.get(0).getHashValue();
    }

    /** Ticks every box on the legal documents screen and accepts them. */
    static void acceptAll(Activity legal) {
        // Ticks every checkbox anywhere in the window, whatever it labels, before pressing accept.
        for (View box : find(legal.getWindow().getDecorView(), CheckBox.class)) {
            box.performClick();
        }
        legal.findViewById(R.id.accept_btn).performClick();
    }

    /**
     * The classes of the host's screens in the order it keeps them, used to check which screens
     * opened.
     */
    static List<Class<?>> opened() {
        List<Class<?>> classes = new ArrayList<>();
        AppStart.host().screens.forEach(screen -> classes.add(screen.activity.getClass()));
        return classes;
    }

    static View dialog() {
        // Runs pending main-looper work first, so a dialog that a click just requested is showing
        // before the latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the shown view with this text, as the user does. */
    static void click(View root, String text) {
        for (View view : find(root, TextView.class)) {
            // Only views on screen count, and the text must match exactly. contentEquals compares
            // styled text by its characters too, and buttons are TextViews, so they are found as
            // well.
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                // Lets the effects of the click run before the caller's next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The test fails here if no shown view has this text.
        throw new AssertionError("nothing shows " + text);
    }

    /**
     * Collects views of the type depth-first, root included, in child order. For a window holding
     * two checkboxes, it returns both, the one laid out first coming first.
     */
    static List<View> find(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
