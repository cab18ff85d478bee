/*
 * Lists the runtime permissions the app requests and maps each one to its Android manifest string
 * and to a request code shared by its group. permissionsFor picks the permissions a notification
 * category needs on the running SDK level, fromRequestCode maps a request code back to that
 * category, and fromPermissionConstant turns a manifest string into a constant.
 * getPermissionConstant and getRequestCode each have a case for all twelve constants. areGranted
 * checks any set of them through ContextCompat.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.model.NotificationCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runtime permissions used by the app, with their request codes.
 */

public enum Permission {
    /**
     * Fine location
     */
    LOCATION,

    /* ----- SMS ----- */

    /**
     * Read SMS content
     */
    READ_SMS,
    /**
     * Receive SMS broadcast
     */
    RECEIVE_SMS,
    /**
     * Receive MMS
     */
    RECEIVE_MMS,

    /* ----- Call ----- */

    /**
     * Answer phone call
     */
    ANSWER_CALLS,

    /* ----- Calendar ----- */

    /**
     * Read calendar
     */
    CALENDAR,

    /* ----- Contact ----- */

    /**
     * Read contacts for call notifications
     */
    CALL_READ_CONTACTS,

    /**
     * Read call log
     */
    CALL_LOG,

    /**
     * Listen to phone call state
     */
    PHONE_STATE,

    /**
     * Read contact and look up favorite contact (for notification)
     */
    FAVORITE_READ_CONTACTS,

    /**
     * Read contact and look up for sender (for SMS notification)
     */
    SMS_READ_CONTACTS,

    /**
     * Place phone calls
     */
    CALL_PHONE;

    /**
     * Checks every permission without stopping at the first denial and returns true for an empty
     * argument list.
     */
    public static boolean areGranted(Context context,  Permission... permissions) {
        boolean ok = true;
        for (Permission p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p.getPermissionConstant()) !=
                    PackageManager.PERMISSION_GRANTED) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * The three contact entries all map to READ_CONTACTS. fromPermissionConstant therefore turns
     * that constant back into CALL_READ_CONTACTS only.
     */
    public String getPermissionConstant() {
        switch (this) {
            case LOCATION:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case READ_SMS:
                return Manifest.permission.READ_SMS;
            case RECEIVE_SMS:
                return Manifest.permission.RECEIVE_SMS;
            case RECEIVE_MMS:
                return Manifest.permission.RECEIVE_MMS;
            case ANSWER_CALLS:
                return Manifest.permission.ANSWER_PHONE_CALLS;
            case CALENDAR:
                return Manifest.permission.READ_CALENDAR;
            case CALL_READ_CONTACTS:
            case FAVORITE_READ_CONTACTS:
            case SMS_READ_CONTACTS:
                return Manifest.permission.READ_CONTACTS;
            case CALL_LOG:
                return Manifest.permission.READ_CALL_LOG;
            case PHONE_STATE:
                return Manifest.permission.READ_PHONE_STATE;
            case CALL_PHONE:
                return Manifest.permission.CALL_PHONE;
            default:
                // Every current constant has a case, so this throws only for a constant added
                // without one.
                throw new IllegalStateException("getPermissionConstant() not implemented for this permission " + this);
        }
    }

    /**
     * Permissions of one category share a code: 9000 location, 9001 SMS, 9002 call, 9003 calendar,
     * 9004 favorites. A result for any of them leads back to one category through fromRequestCode,
     * which must stay in step with these values.
     */
    public Integer getRequestCode() {
        switch (this) {
            case PHONE_STATE:
            case CALL_PHONE:
            case CALL_LOG:
            case CALL_READ_CONTACTS:
            case ANSWER_CALLS:
                return 9002;

            case CALENDAR:
                return 9003;

            case FAVORITE_READ_CONTACTS:
                return 9004;

            case LOCATION:
                return 9000;

            case READ_SMS:
            case RECEIVE_SMS:
            case RECEIVE_MMS:
            case SMS_READ_CONTACTS:
                return 9001;

            default:
                throw new IllegalStateException("RequestCode not implemented for Permission " + this);
        }
    }

    /**
     * Below API 23 (M) every category gets an empty list, since permissions are granted at install
     * there; categories without a case, such as EMAIL, also get one. A null category throws
     * NullPointerException at the switch.
     */
    public static List<Permission> permissionsFor(NotificationCategory category) {
        switch (category) {
            case CALL:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return Collections.emptyList();
                }
                else {
                    // Built fresh on each call, so the caller owns this mutable list.
                    List<Permission> list = new ArrayList<>();
                    list.add(Permission.CALL_READ_CONTACTS);
                    list.add(Permission.PHONE_STATE);
                    list.add(Permission.CALL_LOG);
                    // From API 28 (P) answering calls replaces CALL_PHONE, e.g. on API 28 CALL
                    // yields CALL_READ_CONTACTS, PHONE_STATE, CALL_LOG, ANSWER_CALLS.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        list.add(Permission.ANSWER_CALLS);
                    }
                    else {
                        list.add(Permission.CALL_PHONE);
                    }
                    return list;
                }
            case MESSAGING:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return Collections.emptyList();
                }
                // Unlike the ArrayList built for CALL, this list and the empty ones are
                // fixed-size; adding to them throws UnsupportedOperationException.
                return Arrays.asList(
                        Permission.SMS_READ_CONTACTS,
                        Permission.READ_SMS,
                        Permission.RECEIVE_SMS,
                        Permission.RECEIVE_MMS);

            case CALENDAR:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return Collections.emptyList();
                }
                return Arrays.asList(Permission.CALENDAR);

            case FAVORITES:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return Collections.emptyList();
                }
                return Arrays.asList(Permission.FAVORITE_READ_CONTACTS);

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Inverse of {@link #getRequestCode()}: the notification category for a request code
     */
    public static NotificationCategory fromRequestCode(int requestCode) {
        // Location has a code but no notification category, so it maps to null; codes outside 9000
        // to 9004 throw.
        switch (requestCode) {
            case 9000:
                return null;

            case 9001:
                return NotificationCategory.MESSAGING;

            case 9003:
                return NotificationCategory.CALENDAR;

            case 9002:
                return NotificationCategory.CALL;

            case 9004:
                return NotificationCategory.FAVORITES;

            default:
                throw new IllegalStateException(
                        "Permission not implemented for requestCode " + requestCode);
        }
    }

    /**
     * Given permission code, return permission object defined in this class
     * @param permissionConstant {@link #getPermissionConstant()}
     */
    public static Permission fromPermissionConstant(String permissionConstant) {
        // A null string throws NullPointerException at the switch, and any string not listed
        // throws IllegalStateException.
        switch (permissionConstant) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return LOCATION;

            case Manifest.permission.READ_SMS:
                return READ_SMS;

            case Manifest.permission.RECEIVE_SMS:
                return RECEIVE_SMS;

            case Manifest.permission.RECEIVE_MMS:
                return RECEIVE_MMS;

            case Manifest.permission.ANSWER_PHONE_CALLS:
                return ANSWER_CALLS;

            case Manifest.permission.READ_CALENDAR:
                return CALENDAR;

            case Manifest.permission.READ_CALL_LOG:
                return CALL_LOG;

            case Manifest.permission.READ_PHONE_STATE:
                return PHONE_STATE;

            case Manifest.permission.READ_CONTACTS:
                // So a contacts grant requested by the favorites or SMS group, once mapped back
                // this way, reports request code 9002 and the CALL category.
                return CALL_READ_CONTACTS;

            case Manifest.permission.CALL_PHONE:
                return CALL_PHONE;

            default:
                throw new IllegalStateException(
                        "fromPermissionConstant() not implemented for this permission constant" + permissionConstant);
        }
    }
}
