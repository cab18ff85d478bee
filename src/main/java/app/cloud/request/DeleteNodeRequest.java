/*
 * Builds a DELETE request that removes one node. The Authorization header is a Bearer list of
 * quoted pairs that declares hmac-sha256 and carries the value returned by the inherited
 * buildAuthHeader for the access token, secret, cnonce and one fresh timestamp. The body is a JSON
 * object naming the node under "self".
 */
package app.cloud.request;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除设备
 */

public class DeleteNodeRequest extends BaseRequest {

    public String accessToken;
    public String cnonce;
    public String nodeId;
    public String secret;

    public DeleteNodeRequest(String accessToken, String cnonce, String nodeId, String secret) {
        httpMethod = HttpMethod.DELETE;
        this.accessToken = accessToken;
        this.cnonce = cnonce;
        this.nodeId = nodeId;
        this.secret = secret;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        Map<String, String> headerMap = new HashMap<>();
        StringBuilder headerBuilder = new StringBuilder();

        // A single timestamp feeds auth_cnonce, auth_timestamp and the signature input, so all
        // three carry the same value.
        String timestamp = timestamp();
        // auth_nodeid is filled from the cnonce field, not from nodeId, and auth_cnonce is filled
        // from the timestamp.
        headerBuilder.append("auth_accesstoken").append("=\"")
                .append(accessToken).append("\",")
                .append("auth_clientid").append("=\"")
                .append(WatchConfig.INSTANCE.iconName).append("\",")
                .append("auth_nodeid").append("=\"")
                .append(cnonce).append("\",")
                .append("auth_cnonce").append("=\"")
                .append(timestamp).append("\",")
                .append("auth_signature").append("=\"")
                .append(buildAuthHeader(accessToken, secret, cnonce, timestamp)).append("\",")
                .append("auth_signature_method").append("=\"hmac-sha256\",")
                .append("auth_timestamp").append("=\"")
                .append(timestamp).append("\"");

        String authorization = "Bearer " + headerBuilder.toString();
        headerMap.put("Authorization", authorization);
        return headerMap;
    }

    @Override
    public String getPayload() {

        // Produces {"nodes":[{"self":"<nodeId>"}]}, e.g. nodeId N1 gives
        // {"nodes":[{"self":"N1"}]}. A null nodeId leaves the inner object empty, because org.json
        // put with a null value stores nothing. A JSONException is printed and yields null.
        JSONObject payloadObj = null;

        JSONArray nodeList = new JSONArray();
        JSONObject self = new JSONObject();
        try {
            self.put("self", nodeId);
            nodeList.put(self);

            payloadObj = new JSONObject();
            payloadObj.put("nodes", nodeList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return payloadObj == null ? null : payloadObj.toString();
    }
}
