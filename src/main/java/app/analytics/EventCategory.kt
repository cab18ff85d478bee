/*
 * Names the analytics categories; each string is the event name Analytics logs for that category.
 */
package app.analytics

enum class EventCategory(val category: String) {
    SCREEN_ACCESS("Screen_Access"),
    LOGIN("Login"),
    WATCH("Watch"),
    FEATURE_TOGGLE("Feature_Toggle"),
    WORLD_CLOCK("World_Clock"),
    PERMISSION("Permission_Asking"),
    USER_PROPERTY("User_Property"),
    ERROR("Error")
}
