/*
 * Checks sign-in, token validation and refresh, and request signing against the local cloud,
 * through the app's parser, tasks and requests. The shared callback collects every token and
 * ValidationResult that ValidationTask or TokenTask reports into results, in arrival order. The
 * tests wait on that list with LocalCloud.await and clear it between steps. The refresh test moves
 * the server clock past the token lifetime, so the next validation has to renew the token.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cloud.auth.AuthResponseParser;
import app.cloud.auth.task.TokenTask;
import app.cloud.auth.task.ValidationTask;
import app.cloud.request.SignedGetRequest;
import app.net.model.ErrorResult;
import app.net.model.ValidationResult;
import app.node.callbacks.ResultListener;
import app.settings.WatchConfig;

import cloud.CloudServer;

import com.hp.models.cloudservicemodel.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sign-in, token validation and refresh against the local cloud, through the app's requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudSignInTest {

    CloudServer server;
    final AuthResponseParser parser = new AuthResponseParser();
    /**
     * The phone's node id, built after LocalCloud.start has loaded the settings.
     */
    String nodeId;

    /** What ValidationTask reports. */
    final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * Tokens and results go into one list, so the refresh test reads the renewed token by its
     * index.
     */
    final ResultListener callback = new ResultListener() {
        @Override
        public void onToken(AccessToken token) {
            results.add(token);
        }

        @Override
        public void onNode(ValidationResult result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalCloud.start();
        nodeId = LocalCloud.phoneNodeId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSignInCodeServesOnceAndOnlyItsNode() throws Exception {
        LocalCloud.Reply page = LocalCloud.await(listener -> parser.requestNodeForLoginUrl(nodeId, listener));
        String loginUrl = parser.getLoginUrl(page.body).getAccessPath();
        // An unknown user gets no 302 redirect from the login page, so no code comes back.
        assertNull(LocalCloud.submitSignInPage(loginUrl, "nobody@example.org", "x"));
        // Swapping /login? for /createAccount? posts the same query to account creation, which
        // redirects with a code.
        String code = LocalCloud.submitSignInPage(loginUrl.replace("/login?", "/createAccount?"), "bo@example.org", "pw");

        // Using the code for another node is refused, and that attempt already spends the code, so
        // its own node is refused after it.
        assertEquals(401, LocalCloud.await(listener -> parser.fetchOAuthTokenResult(code, "another-node", listener)).result.code);
        assertEquals(401, LocalCloud.await(listener -> parser.fetchOAuthTokenResult(code, nodeId, listener)).result.code);
    }

    @Test
    public void providerSignInTakesAKnownProvidersToken() {
        AccessToken first = LocalCloud.signIn("google-token-1");
        // The same provider token signs into the same account but gets a new access token each
        // time.
        AccessToken again = LocalCloud.signIn("google-token-1");
        // The provider name "myspace" is not known to the server, which answers 401.
        LocalCloud.Reply unknown = LocalCloud.await(listener -> parser.requestWithToken("t", nodeId, "myspace", listener));

        assertTrue(first.isValidToken());
        assertEquals(first.getAccountId(), again.getAccountId());
        assertNotEquals(first.getAccessToken(), again.getAccessToken());
        assertEquals(401, unknown.result.code);
    }

    @Test
    public void validationKeepsAFreshTokenAndRefreshesAnExpiredOne() {
        AccessToken token = LocalCloud.signIn("google-token-2");
        new ValidationTask(token, nodeId, RuntimeEnvironment.getApplication(), callback).validate();
        LocalCloud.await(() -> results.contains(ValidationResult.Validated));
        // A fresh token validates with exactly one result and no refresh.
        assertEquals(1, results.size());

        results.clear();
        // Twice the lifetime guarantees the token is expired. The next validation must therefore
        // renew it: ExtensionSucceed, plus a new token for the same account.
        server.advanceClock(2 * CloudServer.TOKEN_LIFETIME);
        new ValidationTask(token, nodeId, RuntimeEnvironment.getApplication(), callback).validate();
        LocalCloud.await(() -> results.contains(ValidationResult.ExtensionSucceed));
        AccessToken renewed = (AccessToken) results.get(1);
        assertNotEquals(token.getAccessToken(), renewed.getAccessToken());
        assertEquals(token.getAccountId(), renewed.getAccountId());

        results.clear();
        // The renewed token validates on its own, again with a single result.
        new ValidationTask(renewed, nodeId, RuntimeEnvironment.getApplication(), callback).validate();
        LocalCloud.await(() -> results.contains(ValidationResult.Validated));
        assertEquals(1, results.size());
    }

    @Test
    public void aBadSignatureIsRefused() {
        AccessToken token = LocalCloud.signIn("google-token-3");
        LocalCloud.Reply good = LocalCloud.send(new SignedGetRequest(token.getAccessToken(), nodeId, token.getSecret()),
                WatchConfig.INSTANCE.validationUrl);
        // The same request signed with the wrong secret is refused with 403, and the detail names
        // the signature.
        LocalCloud.Reply bad = LocalCloud.send(new SignedGetRequest(token.getAccessToken(), nodeId, "not-the-secret"),
                WatchConfig.INSTANCE.validationUrl);

        assertEquals(200, good.result.code);
        assertEquals("0", good.result.description);
        assertEquals(403, bad.result.code);
        assertTrue(bad.result.detail.contains("bad signature"));
    }

    @Test
    public void validationReportsARefusalAndARefreshWithoutAToken() {
        AccessToken token = LocalCloud.signIn("google-token-4");
        // Points validation at a path the server does not serve, so the task reports
        // ValidationFailed.
        WatchConfig.INSTANCE.validationUrl = "/auth/no-such-check";
        new ValidationTask(token, nodeId, RuntimeEnvironment.getApplication(), callback).validate();
        LocalCloud.await(() -> !results.isEmpty());
        assertEquals(ValidationResult.ValidationFailed, results.get(0));

        results.clear();
        ErrorResult ok = new ErrorResult();
        ok.code = 200;
        // Feeds TokenTask a 200 reply whose body holds no token. It reports ExtensionFail and
        // passes on no AccessToken.
        new TokenTask(token, nodeId, RuntimeEnvironment.getApplication(), callback).onResponse("{}", ok);
        assertEquals(1, results.size());
        assertEquals(ValidationResult.ExtensionFail, results.get(0));
        assertFalse(results.get(0) instanceof AccessToken);
    }
}
