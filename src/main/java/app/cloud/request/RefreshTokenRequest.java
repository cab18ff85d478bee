/*
 * Builds a bodiless GET request for a token refresh whose Authorization header is signed inline,
 * not through buildAuthHeader. The same pairs are written once into the header and once into a
 * separate string. That string goes to the inherited hmacSha256Hex with sha256Hex(secretKey) as
 * its second argument, and the result is appended as auth_signature. The header lists
 * auth_timestamp before auth_signature_method, while the signed string lists them the other way
 * round.
 */
package app.cloud.request;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class RefreshTokenRequest extends BaseRequest {

    public String refreshToken;
    public String secretKey;
    public String cnonce;
    public String clientId;

    public RefreshTokenRequest(String refreshToken, String secretKey,
            String cnonce, String clientId) {
        httpMethod = HttpMethod.GET;

        this.refreshToken = refreshToken;
        this.secretKey = secretKey;
        this.cnonce = cnonce;
        this.clientId = clientId;
    }

    /**
     * http headers: (auth_accesstoken="XYZ2Z",auth_refreshtoken="ABC1Z",
     * auth_clientid="Watch123WW",auth_nodeid="Device987UU",
     * auth_cnonce="ZZZ999",auth_timestamp="1307091895",auth_signature_method
     * ="hmac-sha256",auth_signature="" )
     */
    @Override
    public Map<String, String> getExtraHeaders() {

        Map<String, String> headerMap = new HashMap<String, String>();
        StringBuilder headerBuilder = new StringBuilder();
        String timestamp = timestamp();

        // auth_accesstoken is filled from refreshToken and auth_refreshtoken from clientId. The
        // signed string below uses the same mapping, so the two must change together.
        headerBuilder.append("auth_accesstoken").append("=\"")
                .append(this.refreshToken).append("\",")
                .append("auth_refreshtoken").append("=\"")
                .append(this.clientId).append("\",")
                .append("auth_clientid").append("=\"")
                .append(WatchConfig.INSTANCE.iconName).append("\",")
                .append("auth_nodeid").append("=\"")
                .append(this.cnonce).append("\",")
                .append("auth_cnonce").append("=\"")
                .append(timestamp).append("\",")
                .append("auth_timestamp").append("=\"")
                .append(timestamp).append("\",")
                .append("auth_signature_method").append("=\"hmac-sha256\",")
                .append("auth_signature").append("=\"");

        String refreshToken = this.refreshToken;
        String clientId = this.clientId;
        String secretKey = this.secretKey;
        String cnonce = this.cnonce;

        // If signing throws, the exception is printed and the header still goes out with
        // auth_signature="".
        String signature = "";
        try {
            // Same pairs as the header except auth_signature, e.g. timestamp T ends in
            // auth_cnonce="T",auth_signature_method="hmac-sha256",auth_timestamp="T".
            String toEncrypt = new StringBuilder()
                    .append("auth_accesstoken").append("=\"")
                    .append(refreshToken).append("\",").append("auth_refreshtoken")
                    .append("=\"").append(clientId).append("\",")
                    .append("auth_clientid").append("=\"")
                    .append(WatchConfig.INSTANCE.iconName).append("\",").append("auth_nodeid")
                    .append("=\"").append(cnonce).append("\",")
                    .append("auth_cnonce").append("=\"").append(timestamp)
                    .append("\",").append("auth_signature_method")
                    .append("=\"hmac-sha256\",").append("auth_timestamp")
                    .append("=\"").append(timestamp).append("\"")
                    .toString();
            signature = hmacSha256Hex(toEncrypt, sha256Hex(secretKey));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Appends the signature and closes the quote opened at the end of the header pairs.
        headerBuilder.append(signature).append("\"");
        String authorization = "Bearer " + headerBuilder.toString();
        headerMap.put("Authorization", authorization);
        return headerMap;
    }


    @Override
    public String getPayload() {
        return null;
    }
    
}
