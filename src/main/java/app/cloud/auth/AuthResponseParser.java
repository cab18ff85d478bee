/*
 * Starts the sign-in and node-registration calls to the cloud service and turns their JSON replies
 * into model objects. Each request method builds a BaseRequest subclass, attaches the caller's
 * listener and executes it against an endpoint from the WatchConfig singleton, so results reach
 * the listener rather than a return value. The parse methods take the reply text the listener
 * receives. On any failure they log and fall back to null, an empty list or a None status instead
 * of throwing. parseToken also accepts an encrypted reply, running it through decrypt first.
 */
package app.cloud.auth;

import android.util.Base64;
import android.util.Log;

import app.cloud.request.AuthCodeRequest;
import app.cloud.request.BaseRequest;
import app.cloud.request.BearerGetRequest;
import app.cloud.request.DeviceRegistrationRequest;
import app.cloud.request.ProviderAuthRequest;
import app.net.model.RegNode;
import app.net.model.RegistrationStatus;
import app.node.callbacks.NodeRegisterListener;
import app.settings.WatchConfig;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.DeviceInfo;
import com.hp.models.cloudservicemodel.LoginResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthResponseParser
{
    private static final String LOG_TAG = "ObtainUserToken";
    /**
     * Charset name used for the key and IV bytes and for the decrypted text.
     */
    protected static final String UTF_SPEC = "UTF-8";
    /**
     * Key in a node's host object whose value decides whether the node is a watch or a phone.
     */
    private static final String HW_PLATFORM = "hw_platform";

    public AuthResponseParser()
    {
    }

    // Asks for the sign-in page of this node (BearerGetRequest); the reply goes to getLoginUrl.
    public void requestNodeForLoginUrl(String nodeId, NodeRegisterListener listener)
    {
        BaseRequest request = new BearerGetRequest(nodeId);
        request.addListener(listener);
        request.execute(WatchConfig.INSTANCE.apiUrl);
    }

    // The sign-in page in the login-URL reply ({"access_path": url}); null when it has none.
    public LoginResult getLoginUrl(String json)
    {
        try
        {
            // Any parse failure, not only a missing key, ends in the catch with a null result;
            // String.valueOf keeps a null exception message from reaching Log.e as null.
            return new LoginResult(new JSONObject(json).getString("access_path"));
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
        }
        return null;
    }

    // Exchanges the code the sign-in page ended with for this node's token (AuthCodeRequest).
    public void fetchOAuthTokenResult(String code, String nodeId, NodeRegisterListener listener)
    {
        BaseRequest request = new AuthCodeRequest(code, nodeId);
        request.addListener(listener);
        request.execute(WatchConfig.INSTANCE.apiUrl2);
    }

    // Exchanges a provider's ("facebook", "google") sign-in token for a token. The request sends
    // its first argument as auth_accesstoken and its last as auth_provider, and no node id.
    public void requestWithToken(String providerToken, String nodeId, String provider, NodeRegisterListener listener)
    {
        // Runs against apiUrl2, the same endpoint fetchOAuthTokenResult uses.
        BaseRequest request = new ProviderAuthRequest(providerToken, WatchConfig.INSTANCE.apiUrl2, provider);
        request.addListener(listener);
        request.execute(WatchConfig.INSTANCE.apiUrl2);
    }

    // Registers the nodes, signed with the phone's node id (DeviceRegistrationRequest); the reply
    // goes to parseNodes.
    public void registerNodes(AccessToken token, List<DeviceInfo> devices, NodeRegisterListener listener)
    {
        // The list is copied into a new ArrayList, so later changes to the caller's list don't
        // change the devices the request sends.
        BaseRequest request = new DeviceRegistrationRequest(token, new ArrayList<DeviceInfo>(devices));
        request.addListener(listener);
        request.execute(WatchConfig.INSTANCE.apiUrl3);
    }

    // The first node of a reply on one node (as to DeleteNodeRequest): its status ("OK" when
    // done) and reference; status None when the reply cannot be read.
    public RegNode parseNode(String json)
    {
        RegNode item = new RegNode();
        item.status = RegistrationStatus.None;
        try
        {
            // Only the first entry of nodes is read; an empty array or a missing status object
            // throws and leaves status None with no reference.
            JSONObject status = new JSONObject(json).getJSONArray("nodes").getJSONObject(0).getJSONObject("status");
            // Codes are compared exactly and case-sensitively: OK and REJECTED_UNAUTH get their
            // own statuses, and every other code, ACCEPTED included, becomes Rejected.
            item.status = status.getString("code").equals("OK") ? RegistrationStatus.OK
                    : status.getString("code").equals("REJECTED_UNAUTH") ? RegistrationStatus.RejectedUnAuth
                    : RegistrationStatus.Rejected;
            // optString falls back to null instead of throwing, so a missing reference still keeps
            // the status just set.
            item.ref = status.optString("reference", null);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
        }
        return item;
    }

    /**
     * Decodes Base64 text and reverses AES/CBC with PKCS5 padding. The key and IV are the UTF-8
     * bytes of two WatchConfig strings, so the key must be 16, 24 or 32 bytes and the IV 16, or
     * init throws. Bad Base64, bad padding or a wrong key all print the trace and return null.
     */
    public static String decrypt(String encrypted)
    {
        try
        {
            IvParameterSpec sp = new IvParameterSpec(WatchConfig.INSTANCE.baseUrl.getBytes(UTF_SPEC));
            SecretKeySpec key = new SecretKeySpec(WatchConfig.INSTANCE.aliasName.getBytes(UTF_SPEC), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, sp);
            byte[] raw = android.util.Base64.decode(encrypted, Base64.DEFAULT);
            return new String(cipher.doFinal(raw), UTF_SPEC);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads a registration reply into one RegNode per entry of its nodes array, in reply order.
     * The host's hw_platform sets the type: a case-insensitive match with any entry of
     * WatchConfig's timeZoneIds makes a smartWatch, anything else a phone. For example, a platform
     * "ABC" against a list holding "abc" gives smartWatch.
     */
    public ArrayList<RegNode> parseNodes(String json)
    {

        try
        {
            ArrayList<RegNode> nodes = new ArrayList<RegNode>();
            List<String> watches = Arrays.asList(WatchConfig.INSTANCE.timeZoneIds);
            JSONObject decrypted = new JSONObject(json);
            JSONArray regNodes = new JSONArray(decrypted.getString("nodes"));
            for (int i = 0; i < regNodes.length(); i++)
            {
                RegNode item = new RegNode();
                JSONObject profile = new JSONObject(regNodes.getJSONObject(i).getString("profile"));
                JSONObject host = new JSONObject(profile.getString("host"));
                String hwPlatform = host.getString(HW_PLATFORM);
                boolean found = false;
                for (String it : watches)
                {
                    if (it.equalsIgnoreCase(hwPlatform))
                    {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    item.type = RegNode.DeviceType.smartWatch;
                } else {
                    item.type = RegNode.DeviceType.phone;
                }
                JSONObject status = new JSONObject(regNodes.getJSONObject(i).getString("status"));
                // only accepted nodes carry a reference
                boolean accepted = true;
                // A code outside these four keeps whatever status RegNode starts with, and the
                // node is still added to the list.
                switch (status.getString("code"))
                {
                    case "ACCEPTED":
                        item.status = RegistrationStatus.Accepted;
                        break;
                    case "ACCEPTED_UPD":
                        item.status = RegistrationStatus.AcceptedUpd;
                        break;
                    case "REJECTED":
                        item.status = RegistrationStatus.Rejected;
                        accepted = false;
                        break;
                    case "REJECTED_UNAUTH":
                        item.status = RegistrationStatus.RejectedUnAuth;
                        accepted = false;
                        break;
                    default:
                        accepted = false;
                }
                if (accepted) {
                    // getString throws when an accepted node has no reference, and the catch then
                    // discards every node parsed so far, not just this one.
                    item.ref = status.getString("reference");
                }
                nodes.add(item);
            }

            return nodes;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
        }
        // an unreadable reply holds no nodes
        return new ArrayList<RegNode>();
    }

    /**
     * The reply is taken as plain JSON when its text contains "token" anywhere, and otherwise is
     * decrypted first. A null from decrypt makes the JSONObject constructor throw, so the method
     * returns null. Missing token or account objects leave those fields unset, and anon is stored
     * as given.
     */
    public final AccessToken parseToken(String json, int anon)
    {
        try
        {
            AccessToken token = new AccessToken();
            JSONObject decrypted = json.contains("token") ? new JSONObject(json) : new JSONObject(decrypt(json));
            if (decrypted.has("token"))
            {
                JSONObject jsonToken = new JSONObject(decrypted.getString("token"));
                // Each of access, secret and refresh becomes null when absent rather than
                // throwing.
                token.setToken(jsonToken.has("access") ? jsonToken.getString("access") : null);
                token.setSecret(jsonToken.has("secret") ? jsonToken.getString("secret") : null);
                token.setRefresh(jsonToken.has("refresh") ? jsonToken.getString("refresh") : null);
                int t = jsonToken.has("expires") ? jsonToken.getInt("expires") : 0;
                // expires is seconds since the epoch; widening to long before multiplying keeps
                // large values from overflowing int, e.g. 3000000 becomes 3000000000 ms. The text
                // uses the device's default time zone, and a missing expires gives the epoch start
                // itself.
                String d = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(Long.valueOf(t) * 1000L));
                token.setExpires(d);
            }
            if (decrypted.has("account"))
            {
                JSONObject jsonAccount = new JSONObject(decrypted.getString("account"));
                token.setAccountId(jsonAccount.has("id") ? jsonAccount.getString("id") : null);
            }
            token.setIsAnon(anon);
            return token;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, ex.getMessage());
        }
        return null;
    }
}
