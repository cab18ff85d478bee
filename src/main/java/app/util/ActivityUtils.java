package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.cloud.auth.PairingState;
import app.cloud.request.EventQueryRequest;
import app.device.cmd.CityZone;
import app.model.NotificationCategory;
import app.node.callbacks.CodeListener;
import app.node.callbacks.NodeRegisterListener;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.timeout.KeyValue;
import app.ui.dialog.AlertPopup;

import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, the sync tasks and the cloud requests: action bar, toasts
 * and dialogs, network/location/asset checks, the watch family, and the profile (de)serialisation.
 */
public final class ActivityUtils {

    /**
     * Context of the running firmware update; set by DfuBleController when it registers its
     * receiver.
     */
    public static Context dfuContext;

    /**
     * MCU version (system attribute 3) and radio version (system attribute 4), as last read from
     * the watch by SystemAttributeReader. Both go into the User-Agent of the cloud requests.
     */
    public static String mcuVersion;
    public static String radioVersion;

    /**
     * Product version for the User-Agent; nothing sets it yet, so the User-Agent leaves it out.
     */
    public static String productVersion;

    private ActivityUtils() {
    }

    /**
     * Shows the title in the toolbar and, when showUp is set, the Up arrow. Up runs upListener, or
     * goes back when upListener is null.
     */
    public static void setupActionBar(final AppCompatActivity activity, String title,
                                      View.OnClickListener upListener, boolean showUp) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showUp);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar_widget);
        if (toolbar != null && showUp) {
            toolbar.setNavigationOnClickListener(upListener != null ? upListener : v -> activity.onBackPressed());
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Popup with title, message and an OK button; OK closes it and then runs listener (if any).
     */
    public static void showErrorDialog(AppCompatActivity activity, String message, String title,
                                       View.OnClickListener listener) {
        AlertPopup popup = new AlertPopup(activity);
        popup.setTitle(title);
        popup.setContent(message);
        popup.setButtons(activity.getString(R.string.btn_OK), listener, null, null);
        popup.show();
    }

    /**
     * Returns true when there is no network, after showing the network error popup whose OK runs
     * listener.
     */
    public static boolean checkNoConnection(AppCompatActivity activity, View.OnClickListener listener) {
        if (isNetworkAvailable(activity)) {
            return false;
        }
        showErrorDialog(activity, activity.getString(R.string.login_webview_network_no_available),
                activity.getString(R.string.internet_error_title), listener);
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(ContentResolver resolver) {
        return Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True for the Limerick family (no world clock, its own pairing and tutorial media and texts,
     * incoming calls only); false for Tralee and for a model id not in WatchConfig.modelIds.
     */
    public static boolean matches(short modelId) {
        CityZone zone = CityZone.fromCode(modelId);
        return zone == CityZone.LIMERICK_I || zone == CityZone.LIMERICK_II;
    }

    /**
     * True for the Tralee family, the models whose software revision (system attribute 3) is
     * reported apart from the radio version.
     */
    public static boolean hasSoftwareRevision(short modelId) {
        CityZone zone = CityZone.fromCode(modelId);
        return zone == CityZone.TRALEE_I || zone == CityZone.TRALEE_II;
    }

    /**
     * Label of the goal line in the step charts, e.g. 10000 gives "10,000".
     */
    public static String formatGoalLabel(int goal) {
        return new DecimalFormat(",###").format(goal);
    }

    public static boolean exists(AssetManager assets, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            assets.open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("ActivityUtils", "readAsset(" + path + ") = " + e.getMessage());
            return null;
        }
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Sends intent once more, explicitly, to each receiver of this app that the manifest declares
     * for its action: from API 26 on an implicit broadcast does not reach manifest receivers.
     */
    public static void sendExplicitBroadcast(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            if (info.activityInfo == null || !context.getPackageName().equals(info.activityInfo.packageName)) {
                continue;
            }
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            context.sendBroadcast(explicit);
        }
    }

    /**
     * Tells the open screens and NewSoftwareAvailableReceiver whether the cloud offers a firmware
     * update for the watch.
     */
    public static void setFirmwareUpdateAvailable(Context service, boolean available) {
        Intent intent = new Intent(service.getPackageName() + ".SoftwareUpdate");
        intent.putExtra("IsFirmwareUpdateAvailable", available);
        service.sendBroadcast(intent);
        sendExplicitBroadcast(service, intent);
    }

    /**
     * Orders world clocks by city name, ignoring case.
     */
    public static int compareByCity(WorldClockDto first, WorldClockDto second) {
        return String.CASE_INSENSITIVE_ORDER.compare(first.getCity(), second.getCity());
    }

    /**
     * Orders pairs by key (the app label), ignoring case.
     */
    public static int compareByKey(KeyValue first, KeyValue second) {
        return String.CASE_INSENSITIVE_ORDER.compare(first.key, second.key);
    }

    /**
     * Splits "a=1;b=2" (with separator ";") into {a=1, b=2}. A part without '=' maps to "". Null
     * or empty text gives an empty map.
     */
    public static Map<String, String> splitToMap(String text, String separator) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String part : text.split(Pattern.quote(separator))) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int index = part.indexOf('=');
            if (index < 0) {
                map.put(part.trim(), "");
            } else {
                map.put(part.substring(0, index).trim(), part.substring(index + 1).trim());
            }
        }
        return map;
    }

    /**
     * The path filters of a profile query, in the order device, scope, key; null or empty values
     * are left out.
     */
    public static Map<String, String> buildParams(String device, String scope, String key) {
        Map<String, String> params = new LinkedHashMap<>();
        if (ProfileConstant.isValidTerm(device)) {
            params.put(ProfileConstant.sDataDevice, device);
        }
        if (ProfileConstant.isValidTerm(scope)) {
            params.put(ProfileConstant.sDataScope, scope);
        }
        if (ProfileConstant.isValidTerm(key)) {
            params.put(ProfileConstant.sDataHashKey, key);
        }
        return params;
    }

    /**
     * Sends a profile query for the given time window, with the params (encodeParams) after the
     * service url. The result arrives through listener.
     */
    public static void sendRequest(String accessToken, String nodeId, String secret, Map<String, String> params,
                                   long postedFrom, long postedTo, long timeFrom, long timeTo,
                                   NodeRegisterListener listener, CodeListener progressListener) {
        EventQueryRequest request = new EventQueryRequest(accessToken, nodeId, secret, postedFrom, postedTo, timeFrom, timeTo);
        request.addListener(listener);
        if (progressListener != null) {
            request.manageListeners(EventQueryRequest.ListenerEvent.AddNew, progressListener);
        }
        request.execute(WatchConfig.INSTANCE.displayName + encodeParams(params));
    }

    /**
     * The params joined as "key/value/key/value" and URL-encoded; "" for none.
     */
    public static String encodeParams(Map<String, String> params) {
        String paramString = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramString = paramString + entry.getKey() + "/" + entry.getValue() + "/";
            }
        }

        String encodedParams = "";
        if (paramString.length() > 0) {
            try {
                encodedParams = URLEncoder.encode(paramString.substring(0, paramString.length() - 1), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encodedParams;
    }

    /**
     * Reads the JSON array of a profile reply. Missing fields keep the ProfileItem defaults; text
     * that is not a JSON array gives an empty list.
     */
    public static List<ProfileItem> parseProfileItems(String json) {
        List<ProfileItem> items = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ProfileItem item = new ProfileItem();
                item.setPostTime(object.optLong(ProfileConstant.sDataPostedTime, ProfileConstant.sTimeStampUndefined));
                item.setTimeRef(object.optLong(ProfileConstant.sDataTimeRef, ProfileConstant.sTimeStampUndefined));
                item.setDevice(object.optString(ProfileConstant.sDataDevice, ProfileConstant.sDeviceUndefined));
                item.setScope(object.optString(ProfileConstant.sDataScope, ProfileConstant.sScopeUndefined));
                item.setHashKey(object.optString(ProfileConstant.sDataHashKey, ProfileConstant.sKeyUndefined));
                item.setDataType(object.optString(ProfileConstant.sDataType, ProfileConstant.sDataTypeUndefined));
                Object value = object.opt(ProfileConstant.sDataHashValue);
                item.setHashValue((value == null || value == JSONObject.NULL) ? ProfileConstant.sValueUndefined : value);
                item.setReference(object.optString(ProfileConstant.sDataReference, ProfileConstant.sDefaultString));
                JSONObject status = object.optJSONObject(ProfileConstant.sDataStatus);
                if (status != null) {
                    item.setStatusCode(status.optInt(ProfileConstant.sDataStatusCode, ProfileConstant.sDataStatusCodeSuccess));
                    item.setStatusMessage(status.optString(ProfileConstant.sDataStatusMsg, ProfileConstant.sDefaultString));
                }
                items.add(item);
            }
        } catch (JSONException e) {
            Log.e("ActivityUtils", "parseProfileItems.Exception = " + e.getMessage());
        }
        return items;
    }

    /**
     * Applies the global preference value ({"GoalSteps": n}) to settings.
     */
    public static void applyGlobalSettings(String json, AppSettings settings) throws JSONException {
        JSONObject global = new JSONObject(json);
        if (global.has(ProfileConstant.sValuePrefGlobalSettingActivityGoal)) {
            settings.dailyGoalStep = global.getLong(ProfileConstant.sValuePrefGlobalSettingActivityGoal);
        }
    }

    /**
     * The user preference value: the settings, the world clocks and the notification filters
     * (switch, vibration, enabledItems per category). The DND times are minutes after midnight.
     * Returns "" when it cannot be built.
     */
    public static String buildUserSettings(AppSettings settings, List<WorldClockDto> clocks,
                                           Map<NotificationCategory, PairingState> filters) {
        try {
            JSONObject user = new JSONObject();
            user.put(ProfileConstant.sValuePrefUserSettingClockFormat12H, !settings.clockFormat24H);
            user.put(ProfileConstant.sValuePrefUserSettingMetricUnit, settings.dateFormatMetric);
            user.put(ProfileConstant.sValuePrefUserSettingNotification, settings.notificationEnabled);
            user.put(ProfileConstant.sValuePrefUserSettingDoNotDisturb, settings.dndEnabled);
            user.put(ProfileConstant.sValuePrefUserSettingDndStartTime,
                    settings.dndStartHour * ProfileConstant.sConstHourMinute + settings.dndStartMinute);
            user.put(ProfileConstant.sValuePrefUserSettingDndFinishTime,
                    settings.dndEndHour * ProfileConstant.sConstHourMinute + settings.dndEndMinute);
            user.put(ProfileConstant.sValuePrefUserSettingActivityTracking, settings.activityTrackingEnabled);
            user.put(ProfileConstant.sValuePrefUserSettingBrightness, settings.brightness);

            JSONArray clockArray = new JSONArray();
            if (clocks != null) {
                for (WorldClockDto clock : clocks) {
                    clockArray.put(clock.toJson());
                }
            }
            user.put(ProfileConstant.sValuePrefUserSettingWorldClockList, clockArray);

            JSONObject filterObject = new JSONObject();
            if (filters != null) {
                for (Map.Entry<NotificationCategory, PairingState> entry : filters.entrySet()) {
                    String name = filterName(entry.getKey());
                    if (name == null || entry.getValue() == null) {
                        continue;
                    }
                    JSONObject filter = new JSONObject();
                    filter.put(ProfileConstant.sValuePrefUserSettingNotifSwitch, entry.getValue().valid);
                    filter.put(ProfileConstant.sValuePrefUserSettingNotifVibration, entry.getValue().index);
                    filter.put(ProfileConstant.sValuePrefUserSettingNotifEnabledItems, new JSONArray(entry.getValue().items));
                    filterObject.put(name, filter);
                }
            }
            user.put(ProfileConstant.sValuePrefUserSettingNotifFilters, filterObject);
            return user.toString();
        } catch (JSONException e) {
            Log.e("ActivityUtils", "buildUserSettings.Exception = " + e.getMessage());
            return "";
        }
    }

    /**
     * Reads what buildUserSettings writes: the settings it names are set (a missing one keeps its
     * value), and the world clocks and the filters found are added to clocks and filters.
     */
    public static void applyUserSettings(String json, AppSettings settings, ArrayList<WorldClockDto> clocks,
                                         LinkedHashMap<NotificationCategory, PairingState> filters) throws JSONException {
        JSONObject user = new JSONObject(json);
        settings.clockFormat24H = !user.optBoolean(ProfileConstant.sValuePrefUserSettingClockFormat12H, !settings.clockFormat24H);
        settings.dateFormatMetric = user.optBoolean(ProfileConstant.sValuePrefUserSettingMetricUnit, settings.dateFormatMetric);
        settings.notificationEnabled = user.optBoolean(ProfileConstant.sValuePrefUserSettingNotification, settings.notificationEnabled);
        settings.dndEnabled = user.optBoolean(ProfileConstant.sValuePrefUserSettingDoNotDisturb, settings.dndEnabled);
        int start = user.optInt(ProfileConstant.sValuePrefUserSettingDndStartTime,
                settings.dndStartHour * ProfileConstant.sConstHourMinute + settings.dndStartMinute);
        settings.dndStartHour = start / ProfileConstant.sConstHourMinute;
        settings.dndStartMinute = start % ProfileConstant.sConstHourMinute;
        int end = user.optInt(ProfileConstant.sValuePrefUserSettingDndFinishTime,
                settings.dndEndHour * ProfileConstant.sConstHourMinute + settings.dndEndMinute);
        settings.dndEndHour = end / ProfileConstant.sConstHourMinute;
        settings.dndEndMinute = end % ProfileConstant.sConstHourMinute;
        settings.activityTrackingEnabled = user.optBoolean(ProfileConstant.sValuePrefUserSettingActivityTracking, settings.activityTrackingEnabled);
        settings.brightness = user.optInt(ProfileConstant.sValuePrefUserSettingBrightness, settings.brightness);

        JSONArray clockArray = user.optJSONArray(ProfileConstant.sValuePrefUserSettingWorldClockList);
        if (clockArray != null) {
            for (int i = 0; i < clockArray.length(); i++) {
                clocks.add(WorldClockDto.fromJson(clockArray.getJSONObject(i)));
            }
        }

        JSONObject filterObject = user.optJSONObject(ProfileConstant.sValuePrefUserSettingNotifFilters);
        if (filterObject != null) {
            for (NotificationCategory category : NotificationCategory.values()) {
                String name = filterName(category);
                if (name == null) {
                    continue;
                }
                JSONObject filter = filterObject.optJSONObject(name);
                // Older values name these two "Others" and "Favorites".
                if (filter == null && category == NotificationCategory.OTHERS) {
                    filter = filterObject.optJSONObject(ProfileConstant.sOldValuePrefUserSettingNotifFilterOther);
                } else if (filter == null && category == NotificationCategory.FAVORITES) {
                    filter = filterObject.optJSONObject(ProfileConstant.sOldValuePrefUserSettingNotifFilterFavorite);
                }
                if (filter == null) {
                    continue;
                }
                List<String> items = new ArrayList<>();
                JSONArray itemArray = filter.optJSONArray(ProfileConstant.sValuePrefUserSettingNotifEnabledItems);
                if (itemArray != null) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        items.add(itemArray.getString(i));
                    }
                }
                filters.put(category, new PairingState(filter.optBoolean(ProfileConstant.sValuePrefUserSettingNotifSwitch, true),
                        filter.optInt(ProfileConstant.sValuePrefUserSettingNotifVibration, -1), items));
            }
        }
    }

    // name of a category in the NotificationFilters of the user preference value; null for none
    private static String filterName(NotificationCategory category) {
        switch (category) {
            case CALL:
                return ProfileConstant.sValuePrefUserSettingNotifFilterCall;
            case CALENDAR:
                return ProfileConstant.sValuePrefUserSettingNotifFilterCalendar;
            case EMAIL:
                return ProfileConstant.sValuePrefUserSettingNotifFilterEmail;
            case MESSAGING:
                return ProfileConstant.sValuePrefUserSettingNotifFilterMessaging;
            case OTHERS:
                return ProfileConstant.sValuePrefUserSettingNotifFilterOther;
            case SOCIAL:
                return ProfileConstant.sValuePrefUserSettingNotifFilterSocial;
            case FAVORITES:
                return ProfileConstant.sValuePrefUserSettingNotifFilterFavorite;
            default:
                return null;
        }
    }
}
