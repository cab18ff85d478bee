/*
 * Gson-mapped data holding a list of support contacts, each with an email, phone, location, zone
 * and a service window given by start and end day and hour.
 */
package com.hp.models.dtos

import com.google.gson.annotations.SerializedName

data class SupportContacts(
    @SerializedName("support_contacts")
    val supportContacts: List<SupportContact>
) {
    /**
     * Day fields are parsed as integers while hour fields stay strings, so this class does no time
     * parsing.
     */
    data class SupportContact(
        val email: String,
        @SerializedName("end_day")
        val endDay: Int,
        @SerializedName("end_hour")
        val endHour: String,
        @SerializedName("full_time_service")
        val fullTimeService: Boolean,
        val location: String,
        val phone: String,
        @SerializedName("start_day")
        val startDay: Int,
        @SerializedName("start_hour")
        val startHour: String,
        val zone: String
    )

    object Location {
        const val INDIA = "INDIA"
        const val UNITED_KINGDOM = "UK"
        const val USA = "US"
    }
}
