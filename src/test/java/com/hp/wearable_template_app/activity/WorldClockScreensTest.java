package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cloud.LocalCloud;
import app.worldclock.WorldClockController;
import cloud.CloudServer;
import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;

/** The world clocks and the city search, opened from Home's tile and the list's Add button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorldClockScreensTest {

    private ScreenService screens;

    @Before
    public void setUp() {
        screens = new ScreenService();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsLocalTimeThenTheStoredClocks() {
        WorldClockController.getInstance(screens.service).updateClocks(Collections.singletonList(
                new WorldClockDto("2988507", "Paris", "", "France", 3600, 0, 0, 0)));

        WorldClockListActivity list = screens.open(WorldClockListActivity.class, new Intent());

        RecyclerView rows = list.findViewById(R.id.recycler_world_clocks);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(list.getString(R.string.world_clock_edit_local_time_item), label(rows.getChildAt(0), R.id.text_view_location_name));
        assertEquals("Paris, France", label(rows.getChildAt(1), R.id.text_view_location_name));
    }

    @Test
    public void addShowsTheCitiesTheCloudFinds() throws Exception {
        CloudServer cloud = LocalCloud.start();
        try {
            screens.service.dataStorage.storage.saveAccessToken(LocalCloud.signIn("google-clock-user"));
            WorldClockAddActivity add = screens.open(WorldClockAddActivity.class, new Intent());

            add.searchBar.setText("Pari");
            add.searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            ListView results = add.findViewById(R.id.list_view);
            LocalCloud.await(() -> results.getAdapter() != null);

            assertEquals(View.VISIBLE, results.getVisibility());
            assertTrue(add.worldClocks.stream().anyMatch(clock -> clock.getCity().equals("Paris")));
        } finally {
            cloud.stop();
        }
    }
}
