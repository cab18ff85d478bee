/*
 * Requests Android runtime permissions and keeps, in the "wearables" preferences, a string set of
 * permission constants whose denial came without a rationale. Call requestPermission before asking
 * for a permission. When the system wants a rationale, it clears the permission's mark and shows
 * an accept/decline popup whose accept button issues the system request; otherwise it requests at
 * once. Feed handlePermissionResult the arrays from the permission-result callback. A denial that
 * still has a rationale clears the mark. The first denial without a rationale sets the mark, and a
 * later one shows a dialog that sends the user to the app settings.
 */
package app.permissions;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.permission.Permission;
import app.ui.dialog.AlertPopup;
import app.util.LogHelper;

import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;

import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Helper class to handle the Runtime permission from Android
 */
public class PermissionHelper {

    /**
     * A rationale being due means the permission can still be asked for, so any earlier mark is
     * dropped before showing the popup. onNegativeClick is called only when the user declines in
     * this popup.
     */
    public static void requestPermission(AppCompatActivity activity, View.OnClickListener onNegativeClick, Permission permission) {
        // check if we need to show a custom (different than Android default) dialog
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionConstant())) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("wearables", 0);
            String permissionConstant = permission.getPermissionConstant();
            if (sharedPreferences == null) {
                throw LogHelper.createError("DataService",
                        "SharedPreferencesHelper, removeNeverAskAgainPermission() mSharedPreferences is null",
                        "DataService SharedPreferencesHelper removeNeverAskAgainPermission() mSharedPreferences is null");
            }
            // The set returned by getStringSet must not be modified in place, so it is copied into
            // a new HashSet before the constant is removed and the set is written back.
            Set<String> neverAskAgain = new HashSet<>(sharedPreferences.getStringSet("sSharedPreferencesNeverAskAgainClicked",
                    new HashSet<>()));
            neverAskAgain.remove(permissionConstant);
            sharedPreferences.edit().putStringSet("sSharedPreferencesNeverAskAgainClicked", neverAskAgain).apply();

            String reason = PermissionRationale.rationaleReason(activity, permission);
            String title = PermissionRationale.rationaleTitle(activity, permission);

            // Uses the permission's own request code, so the result comes back tagged the same way
            // as a direct request.
            View.OnClickListener onPositiveClick = view -> ActivityCompat.requestPermissions(activity, new String[] { permission.getPermissionConstant() }, permission.getRequestCode());

            AlertPopup dialog = new AlertPopup(activity);
            dialog.setTitle(title);
            dialog.setContent(reason);
            dialog.setButtons(
                    activity.getString(R.string.btn_decline), onNegativeClick,
                    activity.getString(R.string.btn_accept), onPositiveClick);
            dialog.show();

        } else {
            ActivityCompat.requestPermissions(activity, new String[] { permission.getPermissionConstant() }, permission.getRequestCode());
        }
    }

    @SneakyThrows
    public static void handlePermissionResult(AppCompatActivity activity, String[] permissions, int[] grantResults) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("wearables", 0);

        // process the results
        for (int i = 0; i < permissions.length; i++) {
            Permission permission = Permission.fromPermissionConstant(permissions[i]);

            // check if permission is granted
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            // Denied, but a rationale is still due: the system dialog can show again, so the mark
            // is cleared rather than set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionConstant())) {
                String permissionConstant = permission.getPermissionConstant();
                if (sharedPreferences == null) {
                    throw LogHelper.createError("DataService",
                            "SharedPreferencesHelper, removeNeverAskAgainPermission() mSharedPreferences is null",
                            "DataService SharedPreferencesHelper removeNeverAskAgainPermission() mSharedPreferences is null");
                }
                Set<String> neverAskAgain = new HashSet<>(sharedPreferences.getStringSet("sSharedPreferencesNeverAskAgainClicked",
                        new HashSet<>()));
                neverAskAgain.remove(permissionConstant);
                sharedPreferences.edit().putStringSet("sSharedPreferencesNeverAskAgainClicked", neverAskAgain).apply();
            } else {
                String permissionConstant = permission.getPermissionConstant();
                if (sharedPreferences == null) {
                    throw LogHelper.createError("DataService",
                            "SharedPreferencesHelper, isANeverAskAgainPermission() mSharedPreferences is null",
                            "DataService SharedPreferencesHelper isANeverAskAgainPermission() mSharedPreferences is null");
                }
                // Denied with no rationale. If the constant is already marked, this is at least
                // the second such denial and the settings hint is shown. Otherwise the constant is
                // only marked, so the next such denial reaches the settings dialog.
                if (sharedPreferences.getStringSet("sSharedPreferencesNeverAskAgainClicked", new HashSet<>())
                        .contains(permissionConstant)) {
                    // the system dialog won't show again -> point the user to the app settings
                    Analytics.instance.logPermissionEvent(activity, AnalyticsEvent.PERMISSION_SETTINGS_ALERT, permission);

                    String message = PermissionRationale.rationaleReason(activity, permission);

                    // permission group whose label is shown in the settings hint
                    String permissionGroup;
                    // Chooses the group by the Permission's ordinal, so reordering the Permission
                    // constants changes which group label is shown. An ordinal above 11 throws
                    // IllegalStateException.
                    switch (permission.ordinal()) {
                        case 0:
                            permissionGroup = "android.permission-group.LOCATION";
                            break;
                        case 1:
                        case 2:
                        case 3:
                            permissionGroup = "android.permission-group.SMS";
                            break;
                        // Ordinal 7 uses CALL_LOG on API 28 and above; below that it falls through
                        // into the PHONE cases.
                        case 7:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                permissionGroup = "android.permission-group.CALL_LOG";
                                break;
                            }
                            // older versions fall back to the phone group
                        case 4:
                        case 8:
                        case 11:
                            permissionGroup = "android.permission-group.PHONE";
                            break;
                        case 5:
                            permissionGroup = "android.permission-group.CALENDAR";
                            break;
                        case 6:
                        case 9:
                        case 10:
                            permissionGroup = "android.permission-group.CONTACTS";
                            break;
                        default:
                            throw new IllegalStateException("getRationaleReason() not implemented for Permission "
                                    + permission);
                    }
                    // Looks up the human-readable label of the group through the package manager.
                    // A group name the system does not know throws NameNotFoundException, which
                    // the @SneakyThrows above lets escape.
                    String groupLabel = activity.getPackageManager()
                            .getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA)
                            .loadLabel(activity.getPackageManager()).toString();

                    // Builds the message as the rationale, a blank line, then the go-to-settings
                    // sentence with the group label inserted.
                    message = String.format("%s\n\n%s",
                            message,
                            activity.getString(R.string.runtime_permission_go_to_settings, groupLabel));
                    String title = PermissionRationale.rationaleTitle(activity, permission);

                    AlertPopup dialog = new AlertPopup(activity);
                    dialog.setTitle(title);
                    dialog.setContent(message);

                    // The settings button opens this app's settings page through ActivityUtils.
                    // The cancel button has no listener.
                    dialog.setButtons(
                            activity.getString(R.string.btn_cancel), null,
                            activity.getString(R.string.btn_settings), view -> ActivityUtils.openAppSettings(activity));
                    dialog.show();

                } else {
                    // remember the denial, so the next one shows the settings hint
                    Set<String> neverAskAgain = new HashSet<>(sharedPreferences.getStringSet("sSharedPreferencesNeverAskAgainClicked",
                            new HashSet<>()));
                    // Works on a copy of the stored set for the same reason as above, then stores
                    // the enlarged set.
                    neverAskAgain.add(permissionConstant);
                    sharedPreferences.edit().putStringSet("sSharedPreferencesNeverAskAgainClicked", neverAskAgain)
                            .apply();
                }
            }
        }
    }
}
