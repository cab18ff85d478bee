/*
 * A signed POST that registers a list of devices, sending each device's hardware and software
 * profile as JSON. The constructor picks the signing node id from the device list. getPayload
 * builds the body and getExtraHeaders the signed Bearer header, and both read the fields the
 * constructor set.
 */
package app.cloud.request;

import app.util.LogHelper;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrationRequest extends BaseRequest {
    public ArrayList<DeviceInfo> devices;
    public String accessToken;
    public String secret;
    public String nodeId;

    public DeviceRegistrationRequest(AccessToken accessToken, ArrayList<DeviceInfo> deviceList) {
        this.accessToken = accessToken.getAccessToken();
        this.secret = accessToken.getSecret();
        this.devices = deviceList;
        // Every device whose type equals WatchConfig's entryPoint overwrites nodeId, so the last
        // match wins and no match leaves it null; each device needs a non-null mDeviceType.
        for (DeviceInfo n : deviceList) {
            if (n.mDeviceType.equals(WatchConfig.INSTANCE.entryPoint))
                this.nodeId = n.mNodeId;
        }
        this.httpMethod = HttpMethod.POST;
    }

    @Override
    public String getPayload() {
        JSONArray json = new JSONArray();
        try {
            for (DeviceInfo d : devices) {
                JSONObject node = new JSONObject();
                JSONObject profile = new JSONObject();
                JSONObject host = new JSONObject();
                JSONObject state = new JSONObject();
                // org.json drops a key whose value is null, so a device without a serial is sent
                // without that field.
                host.put("hw_platform", d.mHwPlatform);
                host.put("hw_revision", d.mHwRevision);
                host.put("serial", d.mSerial);
                state.put("sfw_platform", d.mSfwPlatform);
                // Revisions go in only when non-null and non-empty, so an empty string is never
                // sent as a value.
                if (d.mSfwRevision != null && !d.mSfwRevision.isEmpty())
                    state.put("sfw_revision", d.mSfwRevision);
                if (d.mCommRevision != null && !d.mCommRevision.isEmpty())
                    state.put("comm_revision", d.mCommRevision);
                profile.put("host", host);
                profile.put("state", state);
                node.put("self", d.mNodeId);
                node.put("profile", profile);
                json.put(node);
            }
            JSONObject obj = new JSONObject();
            // One device gives {"nodes":[{"self":id,"profile":{"host":{…},"state":{…}}}]}, the
            // shape parseNodes reads back, where hw_platform sets the node type.
            obj.put("nodes", json);

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        StringBuilder sb = new StringBuilder();
        // One timestamp is sent both as cnonce and as timestamp and is also the one signed, so
        // header and signature agree; calling timestamp() twice could split them.
        String timeStamp = timestamp();

        sb.append("auth_clientid");
        sb.append("=\"");

        LogHelper.appendParam(sb, WatchConfig.INSTANCE.iconName, "\",", "auth_accesstoken", "=\"");
        LogHelper.appendParam(sb, accessToken, "\",", "auth_nodeid", "=\"");
        LogHelper.appendParam(sb, nodeId, "\",", "auth_signature", "=\"");

        // The signature covers the access token, secret, node id and timestamp; the node id takes
        // the place the other signed requests give to a cnonce.
        String sig = buildAuthHeader(accessToken, secret, nodeId, timeStamp);

        LogHelper.appendParam(sb, sig, "\",", "auth_signature_method", "=\"");
        LogHelper.appendParam(sb, "hmac-sha256", "\",", "auth_cnonce", "=\"");
        LogHelper.appendParam(sb, timeStamp, "\",", "auth_timestamp", "=\"");
        sb.append(timeStamp);
        sb.append("\"");

        String authH = "Bearer " + sb.toString();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authH);
        return headers;

    }
}
