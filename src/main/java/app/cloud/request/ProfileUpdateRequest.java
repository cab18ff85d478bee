/*
 * A signed POST that uploads profile items as a JSON array body, one object per item. The header
 * follows the signed Bearer pattern: access token, client id from config, cnonce and a signature
 * over the access token, secret, cnonce and a single timestamp.
 */
package app.cloud.request;

import app.util.LogHelper;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.models.cloudservicemodel.ProfileItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileUpdateRequest extends BaseRequest {
    public List<ProfileItem> profileItems;
    public String accessToken;
    public String cnonce;
    public String secret;

    public ProfileUpdateRequest(String accessToken, String cnonce, String secret,
                                List<ProfileItem> profileItems) {
        this.accessToken = accessToken;
        this.cnonce = cnonce;
        this.secret = secret;
        this.httpMethod = HttpMethod.POST;
        this.profileItems = profileItems;
    }

    @Override
    public String getPayload() {
        try {
            JSONArray json = new JSONArray();
            // at most 250 items go into one request
            for (int i = 0; i < profileItems.size() && i < 250; i++) {
                ProfileItem p = profileItems.get(i);
                JSONObject profile = new JSONObject();
                // device, scope, key and datatype appear only when ProfileConstant.isValidTerm
                // accepts them, while value and timeref are always put.
                if (ProfileConstant.isValidTerm(p.getDevice()))
                    profile.put("device", p.getDevice());
                if (ProfileConstant.isValidTerm(p.getScopeString()))
                    profile.put("scope", p.getScopeString());
                if (ProfileConstant.isValidTerm(p.getHashKey()))
                    profile.put("key", p.getHashKey());
                if (ProfileConstant.isValidTerm(p.getDataTypeString()))
                    profile.put("datatype", p.getDataTypeString());
                // If getHashValue gives null, org.json leaves the value key out of this object.
                profile.put("value", p.getHashValue());
                profile.put("timeref", p.getTimeRef());
                json.put(profile);
            }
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

        // Signs the access token, secret, cnonce and timestamp; the payload is not part of the
        // signature inputs.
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
