package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hp.wearable.ferrari.R;

/** Home, opened as the start screen and the tutorial open it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeScreenTest {

    private ScreenService screens;

    @Before
    public void setUp() {
        screens = new ScreenService();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void homeShowsTheConfiguredTilesAndTheWatchState() {
        HomeActivity home = screens.open(HomeActivity.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        RecyclerView tiles = home.findViewById(R.id.homeScreen_ctn);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            labels.add(((TextView) tiles.getChildAt(i).findViewById(R.id.homeScreen_lbl)).getText().toString());
        }
        // The settings' five tiles in their order, on a grid padded to an even count.
        assertEquals(List.of("Shop", "Activity", "Notifications", "World clock", "Settings", ""), labels);
        assertEquals(home.getString(R.string.home_not_connected_label),
                ((TextView) home.findViewById(R.id.connectionStatus_lbl)).getText().toString());
    }
}
