/*
 * A signed POST that updates the software state of one registered node, named by its reference.
 * The body is {"reference":…,"profile":{"state":{…}}}, and the header follows the signed Bearer
 * pattern with a single timestamp.
 */
package app.cloud.request;

import app.util.LogHelper;

import app.util.ActivityUtils;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignedPostRequest extends BaseRequest {
    public String reference;
    public String accessToken;
    public String cnonce;
    public String secret;
    public String sfwRevision;
    public String commRevision;
    /**
     * Bit mask that ActivityUtils.hasSoftwareRevision checks to decide whether sfw_revision is
     * sent.
     */
    public short platformMask;

    public SignedPostRequest(String accessToken, String cnonce, String ref, String secret, short platformMask,
                             String sfwRevision, String commRevision) {
        this.reference = ref;
        this.accessToken = accessToken;
        this.cnonce = cnonce;
        this.secret = secret;
        this.sfwRevision = sfwRevision;
        this.commRevision = commRevision;
        this.platformMask = platformMask;
        this.httpMethod = HttpMethod.POST;
    }

    @Override
    public String getPayload() {
        JSONObject json = new JSONObject();
        JSONObject profile = new JSONObject();
        JSONObject state = new JSONObject();
        try {
            // comm_revision is always put and sfw_revision only when the mask allows it; org.json
            // drops either key when its value is null.
            if (ActivityUtils.hasSoftwareRevision(platformMask)) {
                state.put("sfw_revision", sfwRevision);
            }
            state.put("comm_revision", commRevision);
            profile.put("state", state);
            json.put("reference", reference);
            json.put("profile", profile);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        StringBuilder sb = new StringBuilder();
        // Taken once, so the signed timestamp and the one sent as auth_timestamp match.
        String timeStamp = timestamp();

        sb.append("auth_accesstoken");
        sb.append("=\"");

        LogHelper.appendParam(sb, accessToken, "\",", "auth_clientid", "=\"");
        LogHelper.appendParam(sb, WatchConfig.INSTANCE.iconName, "\",", "auth_nodeid", "=\"");
        LogHelper.appendParam(sb, cnonce, "\",", "auth_cnonce", "=\"");
        LogHelper.appendParam(sb, timeStamp, "\",", "auth_signature", "=\"");

        // Signs the access token, secret, cnonce and timestamp; the reference and revisions are
        // not signature inputs.
        String sig = buildAuthHeader(accessToken, secret, cnonce, timeStamp);

        LogHelper.appendParam(sb, sig, "\",", "auth_signature_method", "=\"");
        LogHelper.appendParam(sb, "hmac-sha256", "\",", "auth_timestamp", "=\"");
        sb.append(timeStamp);
        sb.append("\"");

        String authH = "Bearer " + sb.toString();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authH);

        return headers;
    }
}
