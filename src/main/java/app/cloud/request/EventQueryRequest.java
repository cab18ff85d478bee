/*
 * A signed GET that queries events, putting the time bounds in the Authorization header instead of
 * a body. The signature covers the access token, secret, cnonce and a single timestamp, which is
 * also sent as auth_timestamp.
 */
package app.cloud.request;

import app.util.LogHelper;

import app.net.model.HttpMethod;
import app.settings.WatchConfig;

import java.util.HashMap;
import java.util.Map;

public class EventQueryRequest extends BaseRequest {

    public String accessToken;
    public String cnonce;
    public String secret;
    public long postedFrom;
    public long postedTo;
    public long timeFrom;
    public long timeTo;

    public EventQueryRequest(String accessToken, String cnonce, String secret,
                             long postedFrom, long postedTo, long timeFrom, long timeTo) {
        this.accessToken = accessToken;
        this.cnonce = cnonce;
        this.secret = secret;
        this.postedFrom = postedFrom;
        this.postedTo = postedTo;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.httpMethod = HttpMethod.GET;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public Map<String, String> getExtraHeaders() {
        StringBuilder sb = new StringBuilder();
        // Taken once so the signed value and the auth_timestamp field match.
        String timeStamp = timestamp();

        sb.append("auth_accesstoken");
        sb.append("=\"");

        LogHelper.appendParam(sb, accessToken, "\",", "auth_clientid", "=\"");
        LogHelper.appendParam(sb, WatchConfig.INSTANCE.iconName,"\",","auth_nodeid", "=\"");
        LogHelper.appendParam(sb, cnonce,"\",", "auth_cnonce", "=\"");
        LogHelper.appendParam(sb, timeStamp,"\",", "auth_signature", "=\"");

        // The bounds are not passed to the signature, so they can change without altering it.
        String sig = buildAuthHeader(accessToken, secret, cnonce, timeStamp);

        LogHelper.appendParam(sb, sig,"\",","auth_signature_method", "=\"");
        LogHelper.appendParam(sb, "hmac-sha256", "\",", "auth_timestamp", "=\"");
        sb.append(timeStamp);
        sb.append("\"");

        // Each bound is added only when positive, so zero or less leaves that side open; e.g.
        // postedFrom 0 and postedTo 500 add just postedto="500".
        if (postedFrom > 0) {
            sb.append(",");
            sb.append("postedfrom");
            sb.append("=\"");
            sb.append(postedFrom);
            sb.append("\"");
        }

        if (postedTo > 0) {
            sb.append(",");
            sb.append("postedto");
            sb.append("=\"");
            sb.append(postedTo);
            sb.append("\"");
        }

        if (timeFrom > 0) {
            sb.append(",");
            sb.append("timefrom");
            sb.append("=\"");
            sb.append(timeFrom);
            sb.append("\"");
        }

        if (timeTo > 0) {
            sb.append(",");
            sb.append("timeto");
            sb.append("=\"");
            sb.append(timeTo);
            sb.append("\"");
        }

        // The bound fields follow the signed fields, after auth_timestamp, inside the same Bearer
        // value.
        String authH = LogHelper.newBuilder("Bearer ").append(sb.toString()).toString();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authH);

        return headers;
    }
}
