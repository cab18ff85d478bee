/*
 * Builds node identifiers for the phone and for a watch by joining WatchConfig parts around a
 * length-prefixed id. The phone id comes from the secure ANDROID_ID setting and the watch id from
 * a MAC address. Both ids are padded to an even length and prefixed with their character count as
 * four uppercase hex digits. The watch model is byte-reversed through reverseHexString.
 */
package app.net.model;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.settings.WatchConfig;

import app.util.LogHelper;

public class NodeIds {
    // Builds the phone node id from the config parts and the length-prefixed android id.
    public static String makeNodeId(Context context, WatchConfig config) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String type = config.entryPoint;
        // The id is padded with a leading zero when odd and then stripped of dashes. Stripping can
        // make it odd again, so the check below repeats.
        String id = (androidId.length() % 2 != 0 ? LogHelper.concat("0", androidId) : androidId).replace("-", "");
        if (id.length() % 2 != 0) {
            id = LogHelper.concat("0", id);
        }
        // Length in characters as four uppercase hex digits, e.g. 16 characters give 0010.
        String length = String.format("%04X", Integer.valueOf(id.length()));
        // featureFlags is a short printed as four hex digits. Parts are joined in this order:
        // description, hostName, flags, entryPoint, length, id, groupName.
        return config.description + config.hostName + String.format("%04X", Short.valueOf(config.featureFlags)) + type + length + id + config.groupName;
    }

    public static String makeWatchNodeId(String macAddr, String model, WatchConfig config) {
        String result = "";
        // Any missing input yields an empty string instead of an exception.
        if (macAddr == null || macAddr.isEmpty() || model == null || model.isEmpty() || config == null) {
            return "";
        }
        try {
            // Dashes and surrounding whitespace are removed and other separators are kept, e.g.
            // AA-BB-CC becomes AABBCC with length 0006.
            String id = macAddr.replace("-", "").trim();
            if (id.length() % 2 != 0) {
                id = "0" + id;
            }
            String length = String.format("%04X", Integer.valueOf(id.length()));
            // An odd-length model reverses to an empty string, so its slot is then empty.
            return String.format("%s%s%s%s%s%s", config.description, reverseHexString(model), config.fileName, length, id, config.groupName);
        } catch (Exception ex) {
            // Failures are logged and yield an empty string.
            LogHelper.logException(ex, LogHelper.newBuilder("makeWatchNodeId.Exception = "), "NodeId");
            return result;
        }
    }

    // Reverses the byte order of an even-length hex string.
    public static String reverseHexString(String hexdata) {
        String result = "";
        try {
            if (hexdata != null) {
                if (!hexdata.isEmpty()) {
                    // Odd-length, null or empty input is logged and returns an empty string.
                    if (hexdata.length() % 2 != 0) {
                        Log.e("NodeId", "reverseHexString.InvalidInput");
                        return result;
                    }
                    String result2 = "";
                    // Walks from the end two characters at a time, e.g. A1B2C3 becomes C3B2A1.
                    for (int i = hexdata.length(); i - 2 >= 0; i -= 2) {
                        result2 = result2 + hexdata.substring(i - 2, i);
                    }
                    return result2;
                }
            }
            Log.e("NodeId", "reverseHexString.InvalidInput");
            return "";
        } catch (Exception ex) {
            LogHelper.logException(ex, LogHelper.newBuilder("reverseHexString.Exception = "), "NodeId");
            return result;
        }
    }
}
