/*
 * Checks that the app's string resources resolve under Robolectric on a plain Application rather
 * than AppStart.Host, so app_name must read Smartwatch.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.hp.wearable.ferrari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Smartwatch", context.getString(R.string.app_name));
    }
}
