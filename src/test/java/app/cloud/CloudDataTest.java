/*
 * Checks that the local cloud registers the watch and phone nodes, stores and returns profile
 * items, keeps legal-document answers and lists firmware updates, with every call made through the
 * app's own request and parser classes. setUp starts a new CloudServer, signs in and builds both
 * node ids; tearDown stops the server, so no test sees another's data. The helpers register, query
 * and upload wrap LocalCloud calls and assert HTTP 200 before parsing, so a failed request stops
 * the test at the helper. Uploads for a node only take effect after that node is registered, which
 * is why most tests call register first.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cloud.auth.AuthResponseParser;
import app.cloud.auth.FirmwareCheckParser;
import app.cloud.request.PostLegalDocsRequest;
import app.cloud.request.ProfileUpdateRequest;
import app.cloud.request.SignedPostRequest;
import app.device.cmd.CityZone;
import app.net.model.NodeIds;
import app.net.model.RegNode;
import app.net.model.RegistrationStatus;
import app.settings.WatchConfig;
import app.util.ActivityUtils;

import cloud.CloudServer;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.DeviceInfo;
import com.hp.models.cloudservicemodel.FirmwareCheckJSON;
import com.hp.models.cloudservicemodel.LegalDocsStatus;
import com.hp.models.cloudservicemodel.ProfileItem;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Node registration, profile and steps, legal documents and firmware checks against the local cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudDataTest {

    /**
     * A new instance for each test, from LocalCloud.start; tearDown stops it.
     */
    CloudServer server;
    final AuthResponseParser parser = new AuthResponseParser();
    AccessToken token;
    String phoneId;
    String watchId;

    @Before
    public void setUp() throws Exception {
        // Must run before sign-in: start rewrites the WatchConfig addresses that share the
        // configured origin to the local server's origin, and every later request uses those
        // addresses.
        server = LocalCloud.start();
        // The access token and secret in this token sign every later request in these tests.
        token = LocalCloud.signIn("google-data-user");
        phoneId = LocalCloud.phoneNodeId();
        // Built from fixed arguments and WatchConfig; the same id is put into devices() and used
        // as the device of uploaded and queried items.
        watchId = NodeIds.makeWatchNodeId("C0-FF-EE-01-02-03", "4200", WatchConfig.INSTANCE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The watch and the phone as NodeRegisterHelper describes them. */
    List<DeviceInfo> devices() {
        // The order matters: the watch is index 0 and the phone index 1, and the tests read the
        // registration reply by these indexes.
        DeviceInfo watch = new DeviceInfo();
        watch.mDeviceType = WatchConfig.INSTANCE.fileName;
        watch.mHwPlatform = CityZone.fromCode(WatchConfig.INSTANCE.modelIds[0]).toString();
        watch.mHwRevision = "0003";
        watch.mSerial = "SN-0001";
        watch.mSfwPlatform = WatchConfig.INSTANCE.jsonText;
        watch.mCommRevision = "1.00";
        watch.mNodeId = watchId;
        DeviceInfo phone = new DeviceInfo();
        phone.mDeviceType = WatchConfig.INSTANCE.entryPoint;
        phone.mHwPlatform = "Maker Phone";
        phone.mHwRevision = "Phone";
        // Same value that LocalCloud.start writes as ANDROID_ID.
        phone.mSerial = "5a1b2c3d4e5f6071";
        phone.mSfwPlatform = WatchConfig.INSTANCE.platformName;
        phone.mNodeId = phoneId;
        return Arrays.asList(watch, phone);
    }

    List<RegNode> register(AccessToken as) {
        // await hands parser.registerNodes a listener and runs the main looper until that listener
        // has a result. parseNodes then returns one RegNode per device, in the order sent.
        LocalCloud.Reply reply = LocalCloud.await(listener -> parser.registerNodes(as, devices(), listener));
        assertEquals(200, reply.result.code);
        return parser.parseNodes(reply.body);
    }

    List<ProfileItem> query(String device, String scope, String key, long timeFrom, long timeTo) {
        // The tests pass 0, 0 as the time window when they want every item in the scope. The steps
        // test passes 2000 to 3000 to narrow the result.
        LocalCloud.Reply reply = LocalCloud.await(listener -> ActivityUtils.sendRequest(token.getAccessToken(), phoneId,
                token.getSecret(), ActivityUtils.buildParams(device, scope, key), 0, 0, timeFrom, timeTo, listener, null));
        assertEquals(200, reply.result.code);
        // The server reports success as the description "0" next to the 200 code.
        assertEquals("0", reply.result.description);
        return ActivityUtils.parseProfileItems(reply.body);
    }

    List<ProfileItem> upload(List<ProfileItem> items) {
        LocalCloud.Reply reply = LocalCloud.send(new ProfileUpdateRequest(token.getAccessToken(), phoneId, token.getSecret(), items),
                WatchConfig.INSTANCE.displayName);
        assertEquals(200, reply.result.code);
        // The reply holds one item per uploaded item, in the same order, each carrying its own
        // status code and reference.
        return ActivityUtils.parseProfileItems(reply.body);
    }

    /**
     * The key may be null, as the step counts are uploaded without one.
     */
    static ProfileItem item(String device, String scope, String key, String type, Object value, long timeRef) {
        ProfileItem item = new ProfileItem();
        item.setDevice(device);
        item.setScope(scope);
        item.setHashKey(key);
        item.setDataType(type);
        item.setHashValue(value);
        item.setTimeRef(timeRef);
        return item;
    }

    @Test
    public void nodeRegistrationGivesEachNodeAKeptReference() {
        // Registering twice with the same token, then once with a different account's token.
        List<RegNode> first = register(token);
        List<RegNode> again = register(token);
        List<RegNode> stranger = register(LocalCloud.signIn("google-someone-else"));

        assertEquals(RegNode.DeviceType.smartWatch, first.get(0).type);
        assertEquals(RegNode.DeviceType.phone, first.get(1).type);
        assertEquals(RegistrationStatus.Accepted, first.get(0).status);
        // Each node gets its own reference, and registering again returns the same one.
        assertFalse(first.get(0).ref.equals(first.get(1).ref));
        assertEquals(first.get(0).ref, again.get(0).ref);
        // A node already held by another account is refused, and no reference comes back.
        assertEquals(RegistrationStatus.RejectedUnAuth, stranger.get(0).status);
        assertNull(stranger.get(0).ref);
    }

    @Test
    public void profileItemsUploadedComeBackToTheirQuery() {
        register(token);
        // The second item names a node that was never registered; it gets status -201 and is not
        // stored, so the query finds only one item.
        List<ProfileItem> answer = upload(Arrays.asList(
                item(watchId, "PREFERENCES", "PREFERENCES_USER_SETTING", "application/json", "{\"IsHourFormat12H\":true}", 1000L),
                item("unknown-node", "PREFERENCES", "PREFERENCES_USER_SETTING", "application/json", "{}", 1000L)));
        // A null device and key ask for every device and key in the scope.
        List<ProfileItem> found = query(null, "PREFERENCES", null, 0, 0);

        assertEquals(0, answer.get(0).getStatusCode());
        assertFalse(answer.get(0).getReference().isEmpty());
        assertEquals(-201, answer.get(1).getStatusCode());
        assertEquals(1, found.size());
        assertEquals(watchId, found.get(0).getDevice());
        assertEquals("{\"IsHourFormat12H\":true}", found.get(0).getHashValueString());
    }

    @Test
    public void stepsDownloadKeepsToTheDeviceAndTimeWindow() {
        register(token);
        upload(Arrays.asList(item(watchId, "STEP_COUNT", null, "scamall/integer", 100, 1000L),
                item(watchId, "STEP_COUNT", null, "scamall/integer", 200, 2000L),
                item(watchId, "STEP_COUNT", null, "scamall/integer", 300, 3000L),
                item(phoneId, "STEP_COUNT", null, "scamall/integer", 999, 2500L)));

        // Of the four items, 1000 lies before the window and the phone's 2500 is another device.
        // That leaves 2000 and 3000: both ends are inclusive, and the results come back in time
        // order.
        List<ProfileItem> steps = query(watchId, "STEP_COUNT", null, 2000L, 3000L);

        assertEquals(2, steps.size());
        assertEquals("200", steps.get(0).getHashValueString());
        assertEquals("300", steps.get(1).getHashValueString());
    }

    @Test
    public void legalDocumentAnswersAreKeptLatestFirst() throws Exception {
        // The two posts differ only in the privacy answer, false and then true.
        LocalCloud.Reply first = LocalCloud.send(new PostLegalDocsRequest(token.getAccessToken(), phoneId, token.getSecret(),
                Arrays.asList(new LegalDocsStatus("eula", 3, true), new LegalDocsStatus("privacy", 2, false))), WatchConfig.INSTANCE.cloudUrl);
        LocalCloud.Reply second = LocalCloud.send(new PostLegalDocsRequest(token.getAccessToken(), phoneId, token.getSecret(),
                Arrays.asList(new LegalDocsStatus("eula", 3, true), new LegalDocsStatus("privacy", 2, true))), WatchConfig.INSTANCE.cloudUrl);
        List<ProfileItem> kept = query(null, "PREFERENCES", "legaldocs", 0, 0);

        assertEquals(200, first.result.code);
        assertEquals(200, second.result.code);
        // Both posts end up as a single item under the legaldocs key, holding the second post's
        // answers.
        assertEquals(1, kept.size());
        // For this item the stored value comes back as a JSONArray, not a string, so it is cast.
        JSONArray docs = (JSONArray) kept.get(0).getHashValue();
        assertEquals("privacy", docs.getJSONObject(1).getString("id"));
        assertEquals("AGREE", docs.getJSONObject(1).getString("status"));
    }

    @Test
    public void firmwareCheckListsOnlyNewerRevisions() {
        // The watch's reference from registration (index 0) identifies the device in the firmware
        // check.
        String watchRef = register(token).get(0).ref;
        short model = WatchConfig.INSTANCE.modelIds[0];

        // Both revision arguments are 0.10 here and 99.0 below. The server lists only revisions
        // newer than those given, so the second reply has none.
        LocalCloud.Reply old = LocalCloud.send(new SignedPostRequest(token.getAccessToken(), phoneId, watchRef, token.getSecret(),
                model, "0.10", "0.10"), WatchConfig.INSTANCE.cloudEnvironment);
        LocalCloud.Reply latest = LocalCloud.send(new SignedPostRequest(token.getAccessToken(), phoneId, watchRef, token.getSecret(),
                model, "99.0", "99.0"), WatchConfig.INSTANCE.cloudEnvironment);
        FirmwareCheckJSON oldCheck = new FirmwareCheckParser().parseFirmwareCheck(old.body);
        FirmwareCheckJSON latestCheck = new FirmwareCheckParser().parseFirmwareCheck(latest.body);

        assertFalse(oldCheck.getUpdates().isEmpty());
        // The revision is a string, parsed as a double and compared numerically.
        assertTrue(Double.parseDouble(oldCheck.getUpdates().get(0).getRevision()) > 0.10);
        assertTrue(latestCheck.getUpdates().isEmpty());
    }
}
