/*
 * Builds a bodiless GET request with a signed Bearer Authorization header. The clientId field goes
 * out as auth_accesstoken, while auth_clientid takes the configured value. The signature comes
 * from the inherited buildAuthHeader over clientId, secret, cnonce and one fresh timestamp.
 */
package app.cloud.request;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class SignedGetRequest extends BaseRequest {

    public String clientId;
    public String cnonce;
    public String secret;

    public SignedGetRequest(String clientId, String cnonce, String secret) {
        httpMethod = HttpMethod.GET;
        this.clientId = clientId;
        this.cnonce = cnonce;
        this.secret = secret;
    }

    @Override
    public Map<String, String> getExtraHeaders() {

        Map<String, String> headerMap = new HashMap<String, String>();
        StringBuilder headerBuilder = new StringBuilder();
        // Reused for the signature input, auth_cnonce and auth_timestamp so they agree.
        String timestamp = timestamp();

        // The client id comes first and the signature precedes the method pair, with cnonce and
        // timestamp last. The cnonce field is sent as auth_nodeid.
        headerBuilder.append("auth_clientid").append("=\"")
                .append(WatchConfig.INSTANCE.iconName).append("\",")
                .append("auth_accesstoken").append("=\"")
                .append(clientId).append("\",")
                .append("auth_nodeid").append("=\"")
                .append(cnonce).append("\",")
                .append("auth_signature").append("=\"")
                .append(buildAuthHeader(clientId, secret, cnonce, timestamp))
                .append("\",")
                .append("auth_signature_method").append("=\"hmac-sha256\",")
                .append("auth_cnonce").append("=\"")
                .append(timestamp).append("\",")
                .append("auth_timestamp").append("=\"")
                .append(timestamp).append("\"");
        String authorization = "Bearer " + headerBuilder.toString();
        headerMap.put("Authorization", authorization);
        return headerMap;
    }

    @Override
    public String getPayload() {
        return null;
    }

}
