package app.config.notify;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vendor.android.notifications.data.favorite.FavoriteEntry;

import app.filter.mode.ListMode;
import app.filter.mode.StrictnessMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;

/**
 * The read side of the filters kept by FavoriteStore: decides whether a value passes a filter and
 * which override applies. It reloads whenever any FavoriteStore commits and then tells its
 * listeners.
 */
public class FilterRules extends FavoriteStore {

    public interface Listener {
        void onFilterChanged();
    }

    public List<Listener> listeners = new CopyOnWriteArrayList<>();

    public FilterRules(Context context) {
        super(context);
    }

    public void registerListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSaved() {
        for (Listener listener : listeners) {
            listener.onFilterChanged();
        }
    }

    public ListMode modeFor(FilterKind kind) {
        return getListMode(kind);
    }

    /**
     * BLACKLIST passes a value that is not listed, WHITELIST one that is, DISABLED (also a kind
     * with no stored mode) every value. CONTACT entries are serialized FavoriteEntry strings, so
     * they are matched by their exact contact id.
     */
    public synchronized boolean matches(FilterKind kind, String value) {
        boolean listed = false;
        for (String entry : getEntries(kind)) {
            String id = kind == FilterKind.CONTACT ? new FavoriteEntry(entry).id : entry;
            if (id != null && id.equals(value)) {
                listed = true;
                break;
            }
        }
        switch (getListMode(kind)) {
            case BLACKLIST:
                return !listed;
            case WHITELIST:
                return listed;
            default:
                return true;
        }
    }

    /**
     * Whether a value that cannot be looked up passes: only a whitelist stops it.
     */
    public boolean defaultFor(FilterKind kind) {
        return getListMode(kind) != ListMode.WHITELIST;
    }

    /**
     * STRICT gives the value mapped to the package, else the stored default, else fallback. DEFAULT
     * gives the mapped value or currentValue. DISABLED, or no stored mode, gives currentValue.
     */
    public synchronized String getOverride(OverrideKind kind, String packageName, String currentValue, String fallback) {
        StrictnessMode mode = overrideModes.get(kind);
        Map<String, String> values = overrideValues.get(kind);
        String mapped = values != null && packageName != null ? values.get(packageName) : null;
        if (mode == StrictnessMode.STRICT) {
            if (mapped != null) {
                return mapped;
            }
            String stored = overrideDefaults.get(kind);
            return stored != null ? stored : fallback;
        } else if (mode == StrictnessMode.DEFAULT) {
            return mapped != null ? mapped : currentValue;
        }
        return currentValue;
    }
}
