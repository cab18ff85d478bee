package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import app.cloud.LocalCloud;
import app.config.notify.FavoriteStore;
import app.data.DataService;
import app.filter.mode.ListMode;
import app.filter.rule.FilterKind;
import app.settings.WatchConfig;
import app.sync.FilterManager;

import cloud.CloudServer;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.HomeActivity;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;
import com.hp.wearable_template_app.activity.SplashActivity;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start from the launcher: where the splash screen routes. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = AppStart.Host.class)
public class AppStartTest {

    /**
     * The server from startCloudAndWatch, kept so tearDown can stop the one that this test
     * started.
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
    public void freshInstallStartsAtSignIn() {
        // Nothing is stored before this launch, so the app starts as a fresh install would.
        Activity screen = AppStart.launch();

        // The whole list is compared, so exactly these two screens must open, splash first.
        assertEquals(List.of(SplashActivity.class, LoginWithSocialActivity.class), opened());
        // The label is read from the string resource rather than written out, so it matches
        // whatever text that resource holds.
        assertTrue(AppStart.shows(screen).contains("button: " + screen.getString(R.string.login_sign_in_register)));
    }

    @Test
    public void signedInWithSetUpWatchStartsAtHome() {
        AppStart.Host host = AppStart.host();
        // The start tests grant fine location before they fetch MainService.
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainService service = host.mainService();
        // These steps store a signed-in user, accepted terms, a watch address and model, sync
        // turned on and the setup finished.
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-start-user"));
        SetUpWatch.acceptTerms();
        service.dataStorage.setBtAddress(AppStart.WATCH_ADDRESS);
        service.setWatchModelId(WatchConfig.INSTANCE.modelIds[0]);
        service.updateSyncState(true);
        service.finishSetup();

        AppStart.launch();

        // Only the first two screens are compared, so screens that open after Home do not fail the
        // test.
        assertEquals(List.of(SplashActivity.class, HomeActivity.class), opened().subList(0, 2));
    }

    @Test
    public void watchPairedButNotEnabledIsEnabledAtTheStart() {
        AppStart.Host host = AppStart.host();
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // as the last process left it: paired, then ended before Next
        DataService stored = new DataService(host);
        stored.setBtAddress(AppStart.WATCH_ADDRESS);
        stored.setPairedWatchModelId(String.valueOf(WatchConfig.INSTANCE.modelIds[0]));
        stored.storage.saveAccessToken(LocalCloud.signIn("google-enable-user"));
        SetUpWatch.acceptTerms();
        // the system restarts the process for its sticky service, which finds the watch
        assertTrue(AppStart.runUntil(() -> host.mainService().isBleConnected(), 10000));

        AppStart.launch();

        // The launch must enable the watch within 20000 of run time, and the stored address must
        // stay the paired one.
        assertTrue(AppStart.runUntil(() -> host.mainService().isWatchEnabled(), 20000));
        assertEquals(AppStart.WATCH_ADDRESS, host.mainService().getBtAddress());
    }

    @Test
    public void signedInWithUnansweredTermsStartsAtThem() {
        AppStart.Host host = AppStart.host();
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainService service = host.mainService();
        // acceptTerms is not called here, so the legal documents are stored as unanswered.
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-terms-user"));
        // shown at sign-in and left unanswered

        Activity legal = AppStart.launch();

        // The list must be exactly splash and then the legal documents, with no Home after them.
        assertEquals(List.of(SplashActivity.class, LegalDocumentsActivity.class), opened());
        assertTrue(AppStart.shows(legal).contains("text: I have read and agree to the Terms of use."));
    }

    @Test
    public void standAloneWithSetUpWatchStartsAtHome() {
        AppStart.Host host = AppStart.host();
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainService service = host.mainService();
        // Stand-alone mode stores no token, accepted terms or model id, yet it must still reach
        // Home.
        service.setStandAloneModeOn(true);
        service.dataStorage.setBtAddress(AppStart.WATCH_ADDRESS);
        service.updateSyncState(true);
        service.finishSetup();

        AppStart.launch();

        assertEquals(List.of(SplashActivity.class, HomeActivity.class), opened().subList(0, 2));
    }

    /** Two starts in one JVM, as two tests run (in this order): the second keeps none of the first's filters. */
    @Test
    public void aFirstStartFiltersAnApp() {
        // Nothing is asserted here; the test only leaves a filter behind for the next test to look
        // for.
        filterOut("com.example.first");
    }

    @Test
    public void aSecondStartKeepsNoneOfTheFirstStartsFilters() {
        filterOut("com.example.second");

        // Only the second package may be stored, which shows that the first start's filter did not
        // carry over.
        assertEquals(Set.of("com.example.second"), new FavoriteStore(AppStart.host()).getEntries(FilterKind.PACKAGE));
    }

    static void filterOut(String app) {
        FilterManager filters = FilterManager.getInstance(AppStart.host());
        // The package list is put in blacklist mode before the call, and false then marks the app
        // as filtered out.
        filters.store.filterModes.put(FilterKind.PACKAGE, ListMode.BLACKLIST);
        filters.setPackageFilter(app, false);
    }

    static List<Class<?>> opened() {
        List<Class<?>> classes = new ArrayList<>();
        // Host screens are kept in the order they opened, and each one is mapped to its activity's
        // class.
        AppStart.host().screens.forEach(screen -> classes.add(screen.activity.getClass()));
        return classes;
    }
}
