/*
 * Groups permissions that are requested together. permissions() builds a group's members for the
 * running SDK, and fromPermission maps a member back to its group, or to NONE for any other
 * permission.
 */
package app.permissions

import android.os.Build

import app.permission.Permission
import app.permission.Permission.ANSWER_CALLS
import app.permission.Permission.CALL_LOG
import app.permission.Permission.CALL_PHONE
import app.permission.Permission.PHONE_STATE
import app.permission.Permission.READ_SMS
import app.permission.Permission.RECEIVE_MMS
import app.permission.Permission.RECEIVE_SMS

/**
 * Defines group of permissions
 */
enum class PermissionGroup {
    SMS,
    PHONE,
    NONE;

    fun permissions(): Array<Permission> = when (this) {
        PHONE -> {
            // The list depends on the SDK. Below 26 it is PHONE_STATE, CALL_PHONE, CALL_LOG; on
            // 26–27 it is PHONE_STATE, ANSWER_CALLS, CALL_LOG; from 28 on it is PHONE_STATE,
            // ANSWER_CALLS.
            var perms = arrayOf(PHONE_STATE)

            perms += if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ANSWER_CALLS
            } else {
                CALL_PHONE
            }

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                perms += CALL_LOG
            }

            perms
        }
        SMS -> arrayOf(READ_SMS, RECEIVE_SMS, RECEIVE_MMS)
        NONE -> arrayOf()
    }

    companion object {
        /**
         * The group a permission is requested with, NONE for one that stands alone.
         */
        fun fromPermission(permission: Permission): PermissionGroup = when (permission) {
            READ_SMS, RECEIVE_SMS, RECEIVE_MMS -> SMS
            // Both CALL_PHONE and ANSWER_CALLS map to PHONE, although PHONE's list holds only one
            // of them on any given SDK.
            PHONE_STATE, CALL_PHONE, ANSWER_CALLS, CALL_LOG -> PHONE
            else -> NONE
        }
    }
}
