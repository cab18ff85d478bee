/*
 * An unsigned POST with no body that trades a sign-in provider's token for a cloud token, carrying
 * everything in the Authorization header.
 */
package app.cloud.request;

import app.util.LogHelper;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class ProviderAuthRequest extends BaseRequest {
    public String clientId;
    public String accessToken;

    /**
     * As AuthResponseParser calls it, token holds the provider name and clientId the provider's
     * token; baseUrl is not stored.
     */
    public ProviderAuthRequest(String clientId, String baseUrl, String token) {
        this.httpMethod = HttpMethod.POST;
        this.clientId = clientId;
        this.accessToken = token;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        StringBuilder sb = new StringBuilder();
        timestamp();
        sb.append("auth_provider");
        sb.append("=\"");

        // The field order is auth_provider, auth_accesstoken and then auth_clientid, whose value
        // is WatchConfig's iconName; no signature or timestamp field is added.
        LogHelper.appendParam(sb, accessToken, "\",", "auth_accesstoken", "=\"");
        LogHelper.appendParam(sb, clientId, "\",", "auth_clientid", "=\"");
        sb.append(WatchConfig.INSTANCE.iconName);
        sb.append("\"");

        String authH = "Bearer " + sb.toString();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authH);

        return headers;
    }
}
