/*
 * Keeps notification categories as NotificationCategory enum names in the
 * "notification_category_filter" preferences. The constructor loads the stored set, writes it back
 * once, then replaces entries stored under older display names with the matching enum names and
 * saves again if any were replaced. addFilter and removeFilter turn a numeric code into a category
 * through NotificationCategory.fromCode and change only the in-memory set until save is called.
 */
package app.data.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.data.store.FilterStore;

import app.model.NotificationCategory;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CategoryNotificationFilter implements FilterStore {
    public SharedPreferences preferences;
    public Set<String> filterSet;

    @SuppressLint("WrongConstant")
    public CategoryNotificationFilter(Context context) {
        preferences = context.getSharedPreferences("notification_category_filter", 4);
        filterSet = new HashSet<>(preferences.getStringSet("notification_filter_set", new HashSet<>()));
        save();
        // Set by any of the seven replacements below, so the second save runs only when an entry
        // changed.
        boolean needToUpdate = false;
        // For example, a stored set {"Call", "Email"} becomes {"CALL", "EMAIL"}, since name()
        // returns the enum constant's name; "Other" and "Favorite" map to OTHERS and FAVORITES.
        if (this.filterSet.contains("Call")) {
            this.filterSet.remove("Call");
            this.filterSet.add(NotificationCategory.CALL.name());
            needToUpdate = true;
        }
        if (this.filterSet.contains("Calendar")) {
            this.filterSet.remove("Calendar");
            this.filterSet.add(NotificationCategory.CALENDAR.name());
            needToUpdate = true;
        }
        if (this.filterSet.contains("Messaging")) {
            this.filterSet.remove("Messaging");
            this.filterSet.add(NotificationCategory.MESSAGING.name());
            needToUpdate = true;
        }
        if (this.filterSet.contains("Email")) {
            this.filterSet.remove("Email");
            this.filterSet.add(NotificationCategory.EMAIL.name());
            needToUpdate = true;
        }
        if (this.filterSet.contains("Social")) {
            this.filterSet.remove("Social");
            this.filterSet.add(NotificationCategory.SOCIAL.name());
            needToUpdate = true;
        }
        if (this.filterSet.contains("Other")) {
            this.filterSet.remove("Other");
            this.filterSet.add(NotificationCategory.OTHERS.name());
            needToUpdate = true;
        }
        if (this.filterSet.contains("Favorite")) {
            this.filterSet.remove("Favorite");
            this.filterSet.add(NotificationCategory.FAVORITES.name());
            needToUpdate = true;
        }
        if (needToUpdate) {
            this.save();
        }
    }

    @Override
    public void addFilter(long id) {
        // The long is narrowed to int before lookup, so 4294967297 becomes 1.
        NotificationCategory category = NotificationCategory.fromCode((int) id);
        filterSet.add(category.name());
    }

    @Override
    public void removeFilter(long id) {
        NotificationCategory category = NotificationCategory.fromCode((int) id);
        filterSet.remove(category.name());
    }

    @Override
    public void save() {
        // Writes the whole in-memory set, replacing what was stored under this key.
        preferences.edit().putStringSet("notification_filter_set", filterSet).apply();
    }

    @Override
    public void clearFilters() {
        // Removes every key in this preferences file at once, without needing save, and empties
        // the in-memory set.
        preferences.edit().clear().apply();
        filterSet.clear();
    }

    @Override
    public List<String> getFilters() {
        // A new list each call, so callers can change it without affecting filterSet.
        List<String> result = new LinkedList<>();
        result.addAll(filterSet);
        return result;
    }


}
