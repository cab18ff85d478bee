/*
 * Checks that FilterRules follows what FavoriteStore commits. Modes and entries are set on a
 * store, and each commit makes the rules reload and notify their listener once. matches decides by
 * each kind's list mode, and getOverride chooses between the stored override, the item's own value
 * and a default according to the strictness mode. The tests set the public mode maps directly,
 * then add entries and commit.
 */
package app.config.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vendor.android.notifications.data.favorite.FavoriteEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.filter.mode.ListMode;
import app.filter.mode.StrictnessMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;

/**
 * The rules ListenerService filters by, as the app's FavoriteStore writes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterRulesTest {
    Application app;
    FilterRules rules;
    FavoriteStore store;
    /**
     * Gets one entry each time the rules report a reload.
     */
    List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        rules = new FilterRules(app);
        rules.registerListener(() -> changes.add("changed"));
        store = new FavoriteStore(app);
    }

    @Test
    public void eachCommitOfAnotherStoreReloadsTheRulesOnce() {
        // The mode is set in the store's public map and persisted only by commit; a new
        // FavoriteStore reads it back.
        store.filterModes.put(FilterKind.PACKAGE, ListMode.WHITELIST);
        store.addEntry(FilterKind.PACKAGE, "a");
        store.commit();

        // Exactly one reload per commit.
        assertEquals(1, changes.size());
        assertTrue(rules.matches(FilterKind.PACKAGE, "a"));
        assertFalse(rules.matches(FilterKind.PACKAGE, "b"));
        assertEquals(ListMode.WHITELIST, new FavoriteStore(app).getListMode(FilterKind.PACKAGE));
    }

    @Test
    public void listModesDecideWhatPasses() {
        // With no stored mode, any value passes.
        assertTrue("no stored mode lets everything through", rules.matches(FilterKind.PRIORITY, "3"));
        store.filterModes.put(FilterKind.PACKAGE, ListMode.BLACKLIST);
        store.addEntry(FilterKind.PACKAGE, "a");
        // Under DISABLED, a listed value still passes.
        store.filterModes.put(FilterKind.CATEGORY, ListMode.DISABLED);
        store.addEntry(FilterKind.CATEGORY, "3");
        store.filterModes.put(FilterKind.CONTACT, ListMode.WHITELIST);
        // Contact entries are stored serialized. Matching uses the exact id, so "12" matches while
        // "1" does not.
        store.addEntry(FilterKind.CONTACT, new FavoriteEntry("12", 1).serialize());
        store.commit();

        assertFalse(rules.matches(FilterKind.PACKAGE, "a"));
        assertTrue(rules.matches(FilterKind.PACKAGE, "b"));
        assertTrue(rules.matches(FilterKind.CATEGORY, "3"));
        assertTrue(rules.matches(FilterKind.CONTACT, "12"));
        assertFalse("contacts match by exact id", rules.matches(FilterKind.CONTACT, "1"));
        // A whitelist defaults to refusing and a blacklist to passing.
        assertFalse(rules.defaultFor(FilterKind.CONTACT));
        assertTrue(rules.defaultFor(FilterKind.PACKAGE));
    }

    @Test
    public void overridesFollowTheirStrictness() {
        store.overrideModes.put(OverrideKind.CATEGORY, StrictnessMode.STRICT);
        store.putOverride(OverrideKind.CATEGORY, "mail", "3");
        store.overrideModes.put(OverrideKind.PRIORITY, StrictnessMode.DEFAULT);
        store.putOverride(OverrideKind.PRIORITY, "mail", "5");
        store.commit();

        // Under STRICT, a listed key gets its stored value ("3"); any other key gets the default
        // argument ("255"), not the item's own value ("6").
        assertEquals("3", rules.getOverride(OverrideKind.CATEGORY, "mail", "6", "255"));
        assertEquals("255", rules.getOverride(OverrideKind.CATEGORY, "chat", "6", "255"));
        // Under DEFAULT, a listed key gets its stored value ("5"); any other key keeps the item's
        // own value ("2").
        assertEquals("5", rules.getOverride(OverrideKind.PRIORITY, "mail", "2", "255"));
        assertEquals("2", rules.getOverride(OverrideKind.PRIORITY, "chat", "2", "255"));

        // A stored default ("240") replaces the passed default for unlisted keys. Under DISABLED,
        // even the listed "mail" keeps its own value.
        store.overrideDefaults.put(OverrideKind.CATEGORY, "240");
        store.overrideModes.put(OverrideKind.PRIORITY, StrictnessMode.DISABLED);
        store.commit();
        assertEquals("240", rules.getOverride(OverrideKind.CATEGORY, "chat", "6", "255"));
        assertEquals("2", rules.getOverride(OverrideKind.PRIORITY, "mail", "2", "255"));
    }
}
