/*
 * A plain GET with an empty body and no extra headers, so nothing is signed.
 */
package app.cloud.request;

import app.net.model.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class SimpleGetRequest extends BaseRequest {
    public SimpleGetRequest() {
        this.httpMethod = HttpMethod.GET;
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        return new HashMap<String, String>();
    }
}
