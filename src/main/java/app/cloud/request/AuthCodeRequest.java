/*
 * Builds a bodiless POST request whose Authorization header carries the auth code, the configured
 * client id and the node id as quoted key=value pairs. Nothing is signed or timestamped. The
 * header is rebuilt on each getExtraHeaders call from the fields set in the constructor.
 */
package app.cloud.request;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class AuthCodeRequest extends BaseRequest {

    public String authCode;
    public String nodeId;

    public AuthCodeRequest(String authCode, String nodeId) {
        httpMethod = HttpMethod.POST;

        this.authCode = authCode;
        this.nodeId = nodeId;
    }

    /**
     * http headers: (auth_code="AWERTY123",auth_clientid="Watch123WW",
     * auth_nodeid="Device987UU" )
     */
    @Override
    public Map<String, String> getExtraHeaders() {

        Map<String, String> headerMap = new HashMap<String, String>();
        StringBuilder headerBuilder = new StringBuilder();

        // The value starts with a space before Bearer, e.g. code A1 and node N1 give ' Bearer
        // auth_code="A1",auth_clientid="<iconName>",auth_nodeid="N1"'.
        headerBuilder.append(" Bearer ").append("auth_code").append("=\"")
                .append(authCode).append("\",")
                .append("auth_clientid").append("=\"")
                .append(WatchConfig.INSTANCE.iconName).append("\"").append(",")
                .append("auth_nodeid").append("=\"").append(nodeId)
                .append("\"");

        String authorization = headerBuilder.toString();
        headerMap.put("Authorization", authorization);
        return headerMap;
    }

    @Override
    public String getPayload() {
        // Returns null, so this request carries no payload.
        return null;
    }
}
