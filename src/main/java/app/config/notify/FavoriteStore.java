package app.config.notify;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.filter.mode.ListMode;
import app.filter.mode.StrictnessMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;

/**
 * The notification filters as edited by the app: a list mode and a list of entries per FilterKind
 * (packages and keys, serialized FavoriteEntry strings for CONTACT), and per OverrideKind a
 * strictness mode, a map from package or key to value and a default value. Edits stay in memory
 * until commit(), which rewrites the shared preferences file under the kinds' labels. Every
 * instance reloads when another one commits.
 */
public class FavoriteStore {
    public static final String PREFERENCES_NAME = "notification_filters";
    /**
     * Rewritten with a new value on every commit, so each commit is seen as one change.
     */
    public static final String SAVED_KEY = "filters_saved";

    public SharedPreferences preferences;
    public Map<FilterKind, ListMode> filterModes = new HashMap<>();
    public Map<FilterKind, Set<String>> filterLists = new HashMap<>();
    public Map<OverrideKind, StrictnessMode> overrideModes = new HashMap<>();
    public Map<OverrideKind, Map<String, String>> overrideValues = new HashMap<>();
    public Map<OverrideKind, String> overrideDefaults = new HashMap<>();
    public String savedToken;
    public int commitCount = 0;

    /**
     * Held here because SharedPreferences keeps its listeners only weakly.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener saveListener = (prefs, key) -> {
        if (SAVED_KEY.equals(key) && !String.valueOf(prefs.getString(SAVED_KEY, null)).equals(savedToken)) {
            load();
            onSaved();
        }
    };

    public FavoriteStore(Context context) {
        // The mode value 4 is Context.MODE_MULTI_PROCESS, as for the other notification settings.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, 4);
        load();
        preferences.registerOnSharedPreferenceChangeListener(saveListener);
    }

    /**
     * Called on the main thread after another instance committed and this one reloaded.
     */
    public void onSaved() {
    }

    public final synchronized void load() {
        reset();
        for (FilterKind kind : FilterKind.values()) {
            String mode = preferences.getString(kind.label + "_mode", null);
            if (mode != null) {
                filterModes.put(kind, ListMode.valueOf(mode));
            }
            Set<String> values = preferences.getStringSet(kind.label, null);
            if (values != null) {
                filterLists.put(kind, new HashSet<>(values));
            }
        }
        for (OverrideKind kind : OverrideKind.values()) {
            String mode = preferences.getString(kind.label + "_mode", null);
            if (mode != null) {
                overrideModes.put(kind, StrictnessMode.valueOf(mode));
            }
            String values = preferences.getString(kind.label, null);
            if (values != null) {
                Map<String, String> map = new HashMap<>();
                try {
                    JSONObject json = new JSONObject(values);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        map.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                overrideValues.put(kind, map);
            }
            String fallback = preferences.getString(kind.label + "_default", null);
            if (fallback != null) {
                overrideDefaults.put(kind, fallback);
            }
        }
    }

    /**
     * Writes the whole state, replacing what the file held.
     */
    public synchronized void commit() {
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<FilterKind, ListMode> mode : filterModes.entrySet()) {
            editor.putString(mode.getKey().label + "_mode", mode.getValue().name());
        }
        for (Map.Entry<FilterKind, Set<String>> list : filterLists.entrySet()) {
            editor.putStringSet(list.getKey().label, new HashSet<>(list.getValue()));
        }
        for (Map.Entry<OverrideKind, StrictnessMode> mode : overrideModes.entrySet()) {
            editor.putString(mode.getKey().label + "_mode", mode.getValue().name());
        }
        for (Map.Entry<OverrideKind, Map<String, String>> values : overrideValues.entrySet()) {
            editor.putString(values.getKey().label, new JSONObject(values.getValue()).toString());
        }
        for (Map.Entry<OverrideKind, String> fallback : overrideDefaults.entrySet()) {
            editor.putString(fallback.getKey().label + "_default", fallback.getValue());
        }
        savedToken = System.identityHashCode(this) + ":" + (++commitCount) + ":" + System.nanoTime();
        editor.putString(SAVED_KEY, savedToken);
        editor.apply();
    }

    /**
     * Clears every mode, list and override in memory; commit() then stores the empty state.
     */
    public synchronized void reset() {
        filterModes.clear();
        filterLists.clear();
        overrideModes.clear();
        overrideValues.clear();
        overrideDefaults.clear();
    }

    /**
     * A copy of the kind's entries, empty when there are none.
     */
    public synchronized Set<String> getEntries(FilterKind kind) {
        Set<String> entries = filterLists.get(kind);
        return entries == null ? new HashSet<>() : new HashSet<>(entries);
    }

    public synchronized void addEntry(FilterKind kind, String entry) {
        Set<String> entries = filterLists.get(kind);
        if (entries == null) {
            entries = new HashSet<>();
            filterLists.put(kind, entries);
        }
        entries.add(entry);
    }

    public synchronized void removeEntry(FilterKind kind, String entry) {
        Set<String> entries = filterLists.get(kind);
        if (entries != null) {
            entries.remove(entry);
        }
    }

    /**
     * A kind with no stored mode is DISABLED, which lets everything through.
     */
    public synchronized ListMode getListMode(FilterKind kind) {
        ListMode mode = filterModes.get(kind);
        return mode == null ? ListMode.DISABLED : mode;
    }

    public synchronized void putOverride(OverrideKind kind, String key, String value) {
        Map<String, String> values = overrideValues.get(kind);
        if (values == null) {
            values = new HashMap<>();
            overrideValues.put(kind, values);
        }
        values.put(key, value);
    }
}
