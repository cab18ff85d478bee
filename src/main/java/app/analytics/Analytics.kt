package app.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class Analytics {
    companion object {
        fun logFeatureToggle(context: Context, event: AnalyticsEvent, on: Boolean) {
            // A non-toggle event throws IllegalArgumentException here instead of being logged with
            // a wrong key.
            require(event.category == EventCategory.FEATURE_TOGGLE) {
                "This event should be a feature toggle one: " +
                        event
            }
            val state = if (on) "On" else "Off"

            val bundle = Bundle()
            bundle.putString(event.description, state)
            FirebaseAnalytics.getInstance(context).logEvent(event.category.category, bundle)
        }

        fun setUserProperty(context: Context, property: AnalyticsEvent, propertyValue: String) {
            // Any entry outside USER_PROPERTY throws IllegalArgumentException.
            require(property.category == EventCategory.USER_PROPERTY) {
                "This property should be a User_property one: " +
                        property
            }
            FirebaseAnalytics.getInstance(context).setUserProperty(property.description, propertyValue)
        }

        /**
         * No category check here, so any entry, toggles included, is logged with its description
         * under "description".
         */
        fun logEvent(context: Context, event: AnalyticsEvent) {
            val description = event.description
            val bundle = Bundle()
            bundle.putString("description", description)
            FirebaseAnalytics.getInstance(context).logEvent(event.category.category, bundle)
        }
    }
}
