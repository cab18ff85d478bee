package app.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import app.cloud.auth.AuthResponseParser;
import app.cloud.request.BaseRequest;
import app.net.model.ErrorResult;
import app.net.model.NodeIds;
import app.settings.WatchConfig;

import cloud.CloudServer;

import com.hp.models.cloudservicemodel.AccessToken;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts the local cloud (stubs/cloud) on a free port with the app's settings and
 * points the WatchConfig addresses at it; sends requests as the app does and waits for them.
 */
public final class LocalCloud {

    public static final class Reply {
        public String body;
        public ErrorResult result;
    }

    public static CloudServer start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        WatchConfig config = WatchConfig.INSTANCE;
        config.loadSettings(context);
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open("settings.properties")) {
            settings.load(in);
        }
        CloudServer server = new CloudServer(settings, 0).start();
        URI base = URI.create(config.baseUrl);
        String origin = base.getScheme() + "://" + base.getAuthority();
        for (Field field : WatchConfig.class.getFields()) {
            if (field.getType() == String.class && field.get(config) != null && ((String) field.get(config)).startsWith(origin)) {
                field.set(config, server.origin() + ((String) field.get(config)).substring(origin.length()));
            }
        }
        return server;
    }

    public static String phoneNodeId() {
        return NodeIds.makeNodeId(RuntimeEnvironment.getApplication(), WatchConfig.INSTANCE);
    }

    /** Sends the request to url (a path, as the app passes it) and waits for its completion. */
    public static Reply send(BaseRequest request, String url) {
        Reply reply = new Reply();
        request.addListener((body, result) -> {
            reply.body = body;
            reply.result = result;
        });
        request.execute(url);
        await(() -> reply.result != null);
        return reply;
    }

    /** A reply slot for the app's own methods that take a listener. */
    public static Reply await(java.util.function.Consumer<app.node.callbacks.NodeRegisterListener> call) {
        Reply reply = new Reply();
        call.accept((body, result) -> {
            reply.body = body;
            reply.result = result;
        });
        await(() -> reply.result != null);
        return reply;
    }

    /** Runs the main looper, where requests complete, until done holds (at most 20 s). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in with a provider token, as LoginWithSocialActivity does. */
    public static AccessToken signIn(String providerToken) {
        AuthResponseParser parser = new AuthResponseParser();
        Reply reply = await(listener -> parser.requestWithToken(providerToken, phoneNodeId(), "google", listener));
        return parser.parseToken(reply.body, 1);
    }

    /**
     * What the user does on the sign-in page the WebView shows: sends the form, and returns the
     * code from the redirect (or null when the page refuses).
     */
    public static String submitSignInPage(String pageUrl, String email, String password) throws Exception {
        URL url = new URL(pageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write((url.getQuery() + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String location = connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
        connection.disconnect();
        return location == null ? null : location.substring(location.indexOf("code=") + 5);
    }
}
