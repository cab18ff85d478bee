/*
 * Keeps calendar ids as strings in a set loaded from the "notification_calendar_filter"
 * preferences. addFilter and removeFilter change only this in-memory set until save writes the
 * whole set back, while clearFilters empties both the stored file and the set at once.
 */
package app.data.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.data.store.FilterStore;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CalendarNotificationFilter implements FilterStore {
    public SharedPreferences preferences;
    public Set<String> filterSet;
    @SuppressLint("WrongConstant") public CalendarNotificationFilter(Context context) {
        preferences = context.getSharedPreferences("notification_calendar_filter", 4);
        // Copying into a new HashSet lets later edits leave the set returned by getStringSet
        // untouched.
        filterSet = new HashSet<String>(preferences.getStringSet("notification_filter_set", new HashSet<>()));
    }

    @Override
    public void addFilter(long id) {
        // Ids are kept as decimal strings, so 42 is stored as "42"; adding an id already present
        // changes nothing.
        filterSet.add(String.valueOf(id));
    }

    @Override
    public void removeFilter(long id) {
        filterSet.remove(String.valueOf(id));
    }

    @Override
    public void save() {
        preferences.edit().putStringSet("notification_filter_set", filterSet).apply();
    }

    @Override
    public void clearFilters() {
        // Clearing removes every key in this preferences file and is applied immediately, without
        // a call to save.
        preferences.edit().clear().apply();
        filterSet.clear();
    }

    @Override
    public List<String> getFilters() {
        // Returns a new list, so changes to it do not touch filterSet; its order is the HashSet's
        // iteration order, not insertion order.
        List<String> result = new LinkedList<>();
        result.addAll(filterSet);
        return result;
    }

}
