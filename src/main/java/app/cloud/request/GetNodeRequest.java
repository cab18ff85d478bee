/*
 * Builds a bodiless GET request whose only extra header is a Bearer Authorization value of quoted
 * pairs. These are the access token, the configured client id, the cnonce under auth_nodeid, and
 * one fresh timestamp under both auth_cnonce and auth_timestamp. The pairs also include the value
 * returned by the inherited buildAuthHeader for those same inputs.
 */
package app.cloud.request;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class GetNodeRequest extends BaseRequest {

    public String accessToken;
    public String cnonce;
    public String secret;

    public GetNodeRequest(String accessToken, String cnonce, String secret) {
        this.accessToken = accessToken;
        this.cnonce = cnonce;
        this.secret = secret;
        httpMethod = HttpMethod.GET;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        Map<String, String> headerMap = new HashMap<>();
        StringBuilder headerBuilder = new StringBuilder();

        // Read once, so the signature input and both time fields share one value.
        String timestamp = timestamp();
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
        // Returns null, so no body goes with this GET.
        return null;
    }
}
