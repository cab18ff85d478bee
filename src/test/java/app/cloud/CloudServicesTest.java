/*
 * Checks the world-clock city search and the encrypted decommission check against the local cloud.
 * findPlace sends a signed GET to the world-clock address with the query appended and picks the
 * named place out of the returned array. The city test compares the reported daylight-saving start
 * with the java.time zone rules, and looks the same place up by name and by id. The decommission
 * test announces a warning on the server, fetches it and decrypts it with the key and IV derived
 * the same way as in the app.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cloud.auth.AesCrypt;
import app.cloud.auth.CloudTimeHelper;
import app.cloud.request.GetNodeRequest;
import app.cloud.request.SimpleGetRequest;
import app.settings.WatchConfig;

import cloud.CloudServer;

import com.hp.models.cloudservicemodel.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;

/** World-clock city search and the decommission check against the local cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudServicesTest {

    CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalCloud.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The places found for a WorldClockSearchService query ("?q=name" or "?id=digits"). */
    JSONObject findPlace(AccessToken token, String query, String city) throws Exception {
        // The query string is appended to worldClockUrl, followed by the fixed "&s=1".
        LocalCloud.Reply reply = LocalCloud.send(new GetNodeRequest(token.getAccessToken(), LocalCloud.phoneNodeId(), token.getSecret()),
                WatchConfig.INSTANCE.worldClockUrl + query + "&s=1");
        assertEquals(200, reply.result.code);
        JSONArray places = new JSONArray(reply.body);
        // Scans for an exact name match. If the city is missing, the AssertionError shows the
        // whole reply body.
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getJSONObject("place").getString("name").equals(city)) {
                return places.getJSONObject(i).getJSONObject("place");
            }
        }
        throw new AssertionError(city + " not in " + reply.body);
    }

    @Test
    public void citySearchGivesTheZonesRealOffsetsAndDaylightDates() throws Exception {
        AccessToken token = LocalCloud.signIn("google-clock-user");
        // The partial name "pari" is enough to find Paris; its id then drives a second lookup,
        // which must give identical JSON.
        JSONObject paris = findPlace(token, "?q=pari", "Paris");
        JSONObject byId = findPlace(token, "?id=" + paris.getString("id"), "Paris");
        JSONObject tokyo = findPlace(token, "?q=Tokyo", "Tokyo");

        JSONObject zone = paris.getJSONObject("time").getJSONObject("zone");
        // Offsets are in seconds: 3600 means UTC+1.
        assertEquals(3600, zone.getJSONObject("offsets").getInt("base"));
        JSONObject dst = zone.getJSONObject("dst");
        assertEquals(3600, dst.getInt("curoffset"));
        JSONObject start = dst.getJSONObject("start");
        // The expected start is the zone's first transition after 1 January of the reported year.
        // getDateTimeBefore gives the local wall-clock time before the change, such as 02:00 on
        // the spring change day, and it is read as UTC millis. The reported start fields must give
        // the same millis through CloudTimeHelper.toMillis.
        ZoneOffsetTransition spring = ZoneId.of("Europe/Paris").getRules().nextTransition(
                LocalDateTime.of(start.getInt("year"), 1, 1, 0, 0).toInstant(ZoneOffset.UTC));
        long expected = spring.getDateTimeBefore().toInstant(ZoneOffset.UTC).toEpochMilli();
        assertEquals(expected, new CloudTimeHelper().toMillis(start.getInt("year"), start.getInt("month"), start.getInt("day"),
                start.getInt("hour"), start.getInt("minute"), start.getInt("second")));
        assertEquals(10, dst.getJSONObject("end").getInt("month"));
        assertEquals("Europe", paris.getJSONObject("country").getString("name"));
        assertEquals(paris.toString(), byId.toString());
        JSONObject tokyoZone = tokyo.getJSONObject("time").getJSONObject("zone");
        // 9 * 3600 = 32400 s, which is UTC+9. Tokyo has no daylight saving, so curoffset is 0 and
        // there is no start date.
        assertEquals(9 * 3600, tokyoZone.getJSONObject("offsets").getInt("base"));
        assertEquals(0, tokyoZone.getJSONObject("dst").getInt("curoffset"));
        assertFalse(tokyoZone.getJSONObject("dst").has("start"));
    }

    @Test
    public void decommissionCheckCarriesTheWarningEncrypted() throws Exception {
        // The start time is in seconds and one minute in the past, so the warning is already
        // active when the check is fetched.
        server.announceDecommission("standalone", 7, System.currentTimeMillis() / 1000 - 60, "Service closing", "Sync ends soon.");
        LocalCloud.Reply reply = LocalCloud.send(new SimpleGetRequest(), WatchConfig.INSTANCE.decommissionCheckUrl);

        // as DecommissionController decrypts it
        byte[] keyIV = AesCrypt.createKeyIv(WatchConfig.INSTANCE.decommissionIvSeed, WatchConfig.INSTANCE.decommissionKey);
        // The IV is the first 16 bytes of keyIV in reverse order: iv[0] = keyIV[15], down to
        // iv[15] = keyIV[0].
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = keyIV[iv.length - i - 1];
        }
        JSONObject check = new JSONObject(new AesCrypt(WatchConfig.INSTANCE.decommissionKey, 256, iv).decrypt(reply.body));

        assertEquals(200, reply.result.code);
        // The stage name is missing from the raw body and present only after decryption, which
        // shows the reply is encrypted.
        assertFalse(reply.body.contains("standalone"));
        assertEquals("standalone", check.getString("stage"));
        assertTrue(check.getJSONObject("standalone_message").has("en"));
        JSONObject warning = check.getJSONArray("warnings").getJSONObject(0);
        assertEquals(7, warning.getInt("id"));
        assertEquals("Service closing", warning.getJSONObject("message").getJSONObject("en").getString("title"));
    }
}
