/*
 * A GET with no body whose Authorization header is a Bearer value naming the configured client id
 * and this node's id; it is used to ask for a node's sign-in page.
 */
package app.cloud.request;

import app.util.LogHelper;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class BearerGetRequest extends BaseRequest {
    public String nodeId;

    public BearerGetRequest(String nodeId) {
        this.nodeId = nodeId;
        this.httpMethod = HttpMethod.GET;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        StringBuilder sb = new StringBuilder();

        sb.append(" Bearer ");
        sb.append("auth_clientid");
        sb.append("=\"");

        // The client id comes from WatchConfig's iconName, and the nodeId field ends the header as
        // the last quoted value.
        LogHelper.appendParam(sb, WatchConfig.INSTANCE.iconName, "\"", ",", "auth_nodeid");
        sb.append("=\"");
        sb.append(nodeId);
        sb.append("\"");

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", sb.toString());

        return headers;
    }
}
