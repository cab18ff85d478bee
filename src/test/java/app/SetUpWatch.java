package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import app.cloud.LocalCloud;
import app.settings.WatchConfig;
import app.sync.SystemAttributeReader;

import com.hp.controller.MainService;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper, on AppStart.Host with AppStart.startCloudAndWatch run: the app as the setup leaves
 * it for a user (signed in with a provider token for the account, the legal documents accepted,
 * the stand-in watch paired and enabled, its attributes read), with MainService connected to the
 * watch again as it connects an enabled watch.
 */
public final class SetUpWatch {

    private SetUpWatch() {
    }

    public static MainService connect(String account) {
        AppStart.Host host = AppStart.host();
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainService service = host.mainService();
        service.dataStorage.storage.saveAccessToken(LocalCloud.signIn(account));
        acceptTerms();
        service.dataStorage.setBtAddress(AppStart.WATCH_ADDRESS);
        service.setWatchModelId(WatchConfig.INSTANCE.modelIds[0]);
        service.updateSyncState(true);
        service.finishSetup();
        service.reconnectDevice(false);
        assertTrue(AppStart.runUntil(service::isBleConnected, 30000));
        List<Boolean> read = new ArrayList<>();
        new SystemAttributeReader().start(service, read::add, 1000, 3);
        assertTrue(AppStart.runUntil(() -> !read.isEmpty(), 30000));
        return service;
    }

    /** The legal documents of this version accepted, as the app stores them. */
    public static void acceptTerms() {
        AppStart.host().getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE).edit()
                .putString("legal_docs_version", WatchConfig.INSTANCE.legalDocsVersion)
                .putString("legal_docs_date", WatchConfig.INSTANCE.legalDocsDate)
                .putBoolean("legal_docs_accepted", true).apply();
    }

    /** The process ends (AppStart.Host.end, which its onTerminate runs after the test anyway). */
    public static void end() {
        AppStart.host().end();
    }
}
