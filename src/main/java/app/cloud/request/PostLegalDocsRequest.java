/*
 * Uploads the consent states of legal documents as a POST. The header is built like the node
 * requests but uses deviceId both as auth_nodeid and as the node input to buildAuthHeader. The
 * body wraps a list of id, version and status entries in a PREFERENCES record keyed legaldocs for
 * that device. Fields are set once in the constructor and read on each call.
 */
package app.cloud.request;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import com.hp.models.cloudservicemodel.LegalDocsStatus;
import com.hp.models.cloudservicemodel.ProfileConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传保存同意条款
 */

public class PostLegalDocsRequest extends BaseRequest {

    public List<LegalDocsStatus> legalDocs;
    public String accessToken;
    public String deviceId;
    public String secret;

    public PostLegalDocsRequest(String accessToken, String deviceId, String secret, List<LegalDocsStatus> legalDocs) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.secret = secret;
        this.legalDocs = legalDocs;
        httpMethod = HttpMethod.POST;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        Map<String, String> headerMap = new HashMap<>();
        StringBuilder headerBuilder = new StringBuilder();

        // One timestamp serves auth_cnonce, auth_timestamp and the signature input, keeping them
        // equal.
        String timestamp = timestamp();
        headerBuilder.append("auth_accesstoken").append("=\"")
                .append(accessToken).append("\",")
                .append("auth_clientid").append("=\"")
                .append(WatchConfig.INSTANCE.iconName).append("\",")
                .append("auth_nodeid").append("=\"")
                .append(deviceId).append("\",")
                .append("auth_cnonce").append("=\"")
                .append(timestamp).append("\",")
                .append("auth_signature").append("=\"")
                .append(buildAuthHeader(accessToken, secret, deviceId, timestamp)).append("\",")
                .append("auth_signature_method").append("=\"hmac-sha256\",")
                .append("auth_timestamp").append("=\"")
                .append(timestamp).append("\"");

        String authorization = "Bearer " + headerBuilder.toString();
        headerMap.put("Authorization", authorization);
        return headerMap;
    }

    @Override
    public String getPayload() {

        JSONObject payloadObj = null;

        // Any exception here, such as a null legalDocs list or a null status on an entry, is
        // printed and turns the whole payload into null, so no partial body is returned.
        try {
            payloadObj = new JSONObject();

            JSONArray legalDocsList = new JSONArray();
            for(LegalDocsStatus legalDocsStatus : legalDocs) {
                JSONObject legalDocsObj = new JSONObject();
                // The id is written only when ProfileConstant.isValidTerm accepts it; otherwise
                // the entry carries just version and status.
                if(ProfileConstant.isValidTerm(legalDocsStatus.getId())) {
                    legalDocsObj.put("id", legalDocsStatus.getId());
                }
                legalDocsObj.put("version", legalDocsStatus.getVersion());
                // Status is sent as its toString text.
                legalDocsObj.put("status", legalDocsStatus.getStatus().toString());
                legalDocsList.put(legalDocsObj);
            }

            // For device D1 with one entry the body holds device "D1", scope "PREFERENCES",
            // datatype "scamall/legaldocstatus", key "legaldocs" and value as a one-element array
            // of the entry objects.
            payloadObj.put("device", deviceId);
            payloadObj.put("scope", "PREFERENCES");
            payloadObj.put("datatype", "scamall/legaldocstatus");
            payloadObj.put("key", "legaldocs");
            payloadObj.put("value", legalDocsList);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return payloadObj == null ? null : payloadObj.toString();
    }
}
