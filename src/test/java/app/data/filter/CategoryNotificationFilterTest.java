/*
 * Checks that a category filter set saved under display names reads back as enum names once
 * CategoryNotificationFilter is built over it.
 */
package app.data.filter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Category filters stored under the categories' display names are renamed to the enum names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CategoryNotificationFilterTest {

    @Test
    public void legacyDisplayNamesAreMigrated() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 4 is Context.MODE_MULTI_PROCESS. The set is written before the filter is
        // constructed, so the constructor finds it.
        app.getSharedPreferences("notification_category_filter", 4).edit()
                .putStringSet("notification_filter_set", new HashSet<>(Arrays.asList("Email", "Other", "Favorite")))
                .apply();

        // Sets are compared, so order is ignored. Note that "Other" and "Favorite" become the
        // plural OTHERS and FAVORITES.
        assertEquals(new HashSet<>(Arrays.asList("EMAIL", "OTHERS", "FAVORITES")),
                new HashSet<>(new CategoryNotificationFilter(app).getFilters()));
    }
}
