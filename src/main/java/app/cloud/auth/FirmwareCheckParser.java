/*
 * Maps a firmware-check reply onto FirmwareCheckJSON with Gson; malformed JSON is logged under the
 * UpdateService tag and yields null.
 */
package app.cloud.auth;

import app.util.LogHelper;

import com.google.gson.Gson;
import com.hp.models.cloudservicemodel.FirmwareCheckJSON;

public class FirmwareCheckParser {

    public FirmwareCheckJSON parseFirmwareCheck(String response) {
        FirmwareCheckJSON firmwareCheckJSON = null;
        try {
            Gson mapper = new Gson();
            // Gson also returns null, without an exception, for a null or empty reply, so callers
            // must check for null in both cases.
            firmwareCheckJSON = mapper.fromJson(response, FirmwareCheckJSON.class);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("parseFirmwareCheckResponse.Exception = "), "UpdateService");
            return null;
        }

        return firmwareCheckJSON;
    }
}
