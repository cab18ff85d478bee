/*
 * Sends analytics through FirebaseAnalytics, using each AnalyticsEvent's category string as the
 * event name and a one-entry Bundle for its detail. Plain events put the description under a fixed
 * "description" key. Toggle and permission events use the description itself as the key, with
 * "On"/"Off" or the permission name as the value. User properties go to setUserProperty instead.
 * The typed calls check the event's category with require first, so a mismatched event throws
 * IllegalArgumentException before anything is logged.
 */
package app.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import app.permission.Permission

/**
 * Java reaches the same calls through the shared instance, under the names its callers use:
 * logEvent/track/trackEvent log an event, logEvent with a state or logFeatureToggle log a toggle.
 */
class Analytics {
    fun logEvent(context: Context, event: AnalyticsEvent) = Companion.logEvent(context, event)

    fun track(context: Context, event: AnalyticsEvent) = Companion.logEvent(context, event)

    fun trackEvent(context: Context, event: AnalyticsEvent) = Companion.logEvent(context, event)

    fun logEvent(context: Context, event: AnalyticsEvent, on: Boolean) =
        Companion.logFeatureToggle(context, event, on)

    fun logFeatureToggle(context: Context, event: AnalyticsEvent, on: Boolean) =
        Companion.logFeatureToggle(context, event, on)

    /**
     * Logs a permission event (granted, denied, settings hint) with the permission's name under
     * the event's description.
     */
    fun logPermissionEvent(context: Context, event: AnalyticsEvent, permission: Permission) {
        require(event.category == EventCategory.PERMISSION) {
            "This event should be a permission one: " +
                    event
        }
        val bundle = Bundle()
        bundle.putString(event.description, permission.name)
        FirebaseAnalytics.getInstance(context).logEvent(event.category.category, bundle)
    }

    companion object {
        /**
         * instance and INSTANCE name the same single object, and both are exposed to Java as
         * static fields.
         */
        @JvmField
        val instance = Analytics()

        @JvmField
        val INSTANCE = instance

        fun logFeatureToggle(context: Context, event: AnalyticsEvent, on: Boolean) {
            require(event.category == EventCategory.FEATURE_TOGGLE) {
                "This event should be a feature toggle one: " +
                        event
            }
            // For example, logFeatureToggle(context, FEATURE_SILENCE_WATCH, true) logs
            // "Feature_Toggle" with Silence_Watch = "On".
            val state = if (on) "On" else "Off"

            val bundle = Bundle()
            bundle.putString(event.description, state)
            FirebaseAnalytics.getInstance(context).logEvent(event.category.category, bundle)
        }

        fun setUserProperty(context: Context, property: AnalyticsEvent, propertyValue: String) {
            require(property.category == EventCategory.USER_PROPERTY) {
                "This property should be a User_property one: " +
                        property
            }
            // The property is named by the description, for example "watch_serial".
            FirebaseAnalytics.getInstance(context).setUserProperty(property.description, propertyValue)
        }

        fun logEvent(context: Context, event: AnalyticsEvent) {
            val description = event.description
            val bundle = Bundle()
            // The key is fixed here and no category is checked, so SCREEN_SHOP logs
            // "Screen_Access" with description = "Shop".
            bundle.putString("description", description)
            FirebaseAnalytics.getInstance(context).logEvent(event.category.category, bundle)
        }
    }
}
