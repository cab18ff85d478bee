/*
 * Maps each permission to the text shown when explaining why it is asked for: rationaleReason
 * gives the explanation and rationaleTitle the heading, both from string resources. Related
 * permissions share one text. Every reason except location's fills in WatchConfig's brand name as
 * a format argument, while titles take no argument. Both functions throw IllegalStateException for
 * a permission they don't list, so a new permission needs an entry in each.
 */
@file:JvmName("PermissionRationale")

package app.permissions

import android.content.Context

import app.permission.Permission
import app.permission.Permission.ANSWER_CALLS
import app.permission.Permission.CALL_LOG
import app.permission.Permission.CALL_PHONE
import app.permission.Permission.LOCATION
import app.permission.Permission.PHONE_STATE
import app.permission.Permission.CALENDAR as READ_CALENDAR
import app.permission.Permission.CALL_READ_CONTACTS as READ_CONTACTS
import app.permission.Permission.READ_SMS
import app.permission.Permission.RECEIVE_MMS
import app.permission.Permission.RECEIVE_SMS
import app.permission.Permission.FAVORITE_READ_CONTACTS as SYNC_CONTACTS
import app.permission.Permission.SMS_READ_CONTACTS as WRITE_CONTACTS
import app.settings.WatchConfig

import com.hp.wearable.ferrari.R

/**
 * Rationale title and reason for each permission
 */

fun rationaleReason(context: Context, permission: Permission): String {
    // WatchConfig.getInstance() is read on every call, so the text carries the brand name the
    // config holds at that moment.
    return when (permission) {
        // The location reason reuses the location-services-off description and takes no brand
        // name.
        LOCATION -> context.getString(R.string.location_services_off_description)

        READ_SMS,
        RECEIVE_MMS,
        RECEIVE_SMS -> context.getString(R.string.runtime_permission_read_sms_reason, WatchConfig.getInstance().mBrandName)

        // CALL_LOG is not in this branch; it gets its own text below, even though PermissionGroup
        // puts it in the phone group.
        CALL_PHONE,
        PHONE_STATE,
        ANSWER_CALLS -> context.getString(R.string.runtime_permission_phone_state_reason, WatchConfig.getInstance().mBrandName)

        READ_CALENDAR -> context.getString(R.string.runtime_permission_read_calendar_reason, WatchConfig.getInstance().mBrandName)

        // The three contact permissions (call, favourites and SMS; imported above under these
        // names) share the read-contacts text.
        READ_CONTACTS,
        SYNC_CONTACTS,
        WRITE_CONTACTS -> context.getString(R.string.runtime_permission_read_contacts_reason, WatchConfig.getInstance().mBrandName)

        CALL_LOG -> context.getString(R.string.runtime_permission_call_log_reason, WatchConfig.getInstance().mBrandName)

        else -> {
            // An unlisted permission produces an exception rather than an empty text.
            throw IllegalStateException("getRationaleReason() not implemented for Permission $permission")
        }
    }
}

fun rationaleTitle(context: Context, permission: Permission): String {
    // This must list the same permissions as rationaleReason, because a permission with a reason
    // but no title would throw here.
    return when (permission) {
        LOCATION -> context.getString(R.string.runtime_permission_location_services_title)

        READ_SMS,
        RECEIVE_MMS,
        RECEIVE_SMS -> context.getString(R.string.runtime_permission_read_sms_title)

        CALL_PHONE,
        PHONE_STATE,
        ANSWER_CALLS -> context.getString(R.string.runtime_permission_phone_state_title)

        READ_CALENDAR -> context.getString(R.string.runtime_permission_read_calendar_title)

        READ_CONTACTS,
        SYNC_CONTACTS,
        WRITE_CONTACTS -> context.getString(R.string.runtime_permission_read_contacts_title)

        CALL_LOG -> context.getString(R.string.runtime_permission_call_log_title)

        else ->
            throw IllegalStateException("getRationaleTitle() not implemented for Permission $permission")
    }
}
