/*
 * Robolectric tests of the world clock list and add screens: opening the list from Home's tile,
 * searching the cloud for a city, adding, reordering and deleting clocks, and checking that the
 * watch's clock labels and the stored clocks follow. setUp starts the cloud and the watch and
 * connects a signed-in service through SetUpWatch; tearDown ends that setup and then stops the
 * cloud. Helpers read the list's laid-out rows, store clocks straight through
 * WorldClockController's dao, and read the stored cities back. The watch field is the firmware
 * object whose clockLabels show what has reached the watch.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.AppStart;
import app.SetUpWatch;
import app.worldclock.WorldClockController;
import cloud.CloudServer;
import com.hp.controller.MainService;
import com.hp.models.dtos.WorldClockDto;
import com.hp.wearable.ferrari.R;
import standin.watch.WatchFirmware;

/** The world clocks, from Home's tile, with the stand-in watch connected and the cloud's city search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class WorldClockScreensTest {

    private CloudServer cloud;
    private MainService service;
    /**
     * The firmware of the watch AppStart connects; its clockLabels list is what the list screen
     * has sent.
     */
    private WatchFirmware watch;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
        service = SetUpWatch.connect("google-clock-user");
        watch = AppStart.watch.watch.firmware;
    }

    @After
    public void tearDown() {
        SetUpWatch.end();
        cloud.stop();
    }

    /**
     * Only the children the RecyclerView has laid out are read, so rows beyond the visible area
     * are not returned.
     */
    private static List<String> rows(WorldClockListActivity list) {
        RecyclerView rows = list.findViewById(R.id.recycler_world_clocks);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.text_view_location_name)).getText().toString());
        }
        return names;
    }

    /** Home, then its World clock tile. */
    private static WorldClockListActivity openFromHome() {
        // Launch lands on Home because setUp has already connected a signed-in watch.
        Activity home = AppStart.launch();
        assertEquals(HomeActivity.class, home.getClass());
        RecyclerView tiles = home.findViewById(R.id.homeScreen_ctn);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            // Each tile whose label equals the world clock title is clicked; if none matches,
            // nothing is started and nextScreen has no intent to open.
            if (((TextView) tile.findViewById(R.id.homeScreen_lbl)).getText().toString().equals(home.getString(R.string.home_tiles_worldclock_titletext))) {
                tile.performClick();
            }
        }
        // The intent the tile started is opened as the list activity.
        return (WorldClockListActivity) AppStart.open(AppStart.nextScreen());
    }

    /** Clocks set up earlier: stored, as a sync stores them. */
    private void store(String... cities) {
        List<WorldClockDto> clocks = new ArrayList<>();
        for (String city : cities) {
            // The city fills the first two fields and the rest are empty strings or zeros.
            clocks.add(new WorldClockDto(city, city, "", "", 0, 0, 0, 0));
        }
        WorldClockController controller = WorldClockController.getInstance(service);
        controller.dao.insertWorldClocks(clocks);
        // reload runs after the insert so that the controller works from the rows just written.
        controller.reload();
    }

    private List<String> stored() {
        List<String> cities = new ArrayList<>();
        // Reads the static instance, so getInstance must have run before, through store or the
        // screens; a null list counts as no clocks.
        List<WorldClockDto> clocks = WorldClockController.instance.dao.selectAllWorldClocks();
        if (clocks != null) {
            clocks.forEach(clock -> cities.add(clock.getCity()));
        }
        return cities;
    }

    private static WorldClockListActivity openList() {
        return (WorldClockListActivity) AppStart.open(new Intent(AppStart.host(), WorldClockListActivity.class));
    }

    @Test
    public void aCityFoundInTheSearchIsAddedAndSentToTheWatch() {
        WorldClockListActivity list = openFromHome();
        // A fresh list holds only the local-time row.
        assertEquals(List.of(list.getString(R.string.world_clock_edit_local_time_item)), rows(list));

        list.findViewById(R.id.button_add).performClick();
        WorldClockAddActivity add = (WorldClockAddActivity) AppStart.open(AppStart.nextScreen());
        add.searchBar.setText("Pari");
        // The Enter key on the search bar starts the search.
        add.searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = add.findViewById(R.id.list_view);
        // The adapter is set only once the search results arrive.
        assertTrue(AppStart.runUntil(() -> results.getAdapter() != null, 10000));
        int paris = 0;
        // Linear search for Paris in the results; if it is absent, get throws once the index
        // passes the end.
        while (!add.worldClocks.get(paris).getCity().equals("Paris")) {
            paris++;
        }
        // The click is sent with no view, using Paris's index for both position and id.
        results.performItemClick(null, paris, paris);

        // Back on the list, the new clock goes to the watch, and is stored once the watch has it.
        AppStart.follow();
        // Waits for the watch first, since the clock is stored only once the watch has it.
        assertTrue(AppStart.runUntil(() -> watch.clockLabels.contains("Paris"), 10000));
        assertEquals(List.of("Paris"), watch.clockLabels);
        assertEquals(List.of("Paris"), stored());
        // The added row reads "Paris, Europe", the city followed by its region.
        assertEquals(List.of(list.getString(R.string.world_clock_edit_local_time_item), "Paris, Europe"), rows(list));
    }

    @Test
    public void aSearchThatFindsNoCitySaysSo() {
        WorldClockListActivity list = openList();
        list.findViewById(R.id.button_add).performClick();
        WorldClockAddActivity add = (WorldClockAddActivity) AppStart.open(AppStart.nextScreen());
        add.searchBar.setText("Qqqxz");
        add.searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        TextView error = add.findViewById(R.id.text_error);
        assertTrue(AppStart.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals(add.getString(R.string.world_clock_add_no_world_clock_found), error.getText().toString());
    }

    @Test
    public void theAddScreenClosedBeforeTheServiceConnectsClosesCleanly() {
        WorldClockListActivity list = openList();
        list.findViewById(R.id.button_add).performClick();

        // Closed at once, before the system has handed it MainService.
        ActivityController<WorldClockAddActivity> add = Robolectric.buildActivity(WorldClockAddActivity.class, AppStart.nextScreen()).create();
        // Right after create, before any binding has connected, the activity holds no service.
        assertNull(add.get().service);
        add.destroy();
        assertTrue(add.get().isDestroyed());
    }

    @Test
    public void editingReordersAndDeletesAndTheWatchGetsTheNewList() {
        store("Paris", "Tokyo", "Lima");
        WorldClockListActivity list = openList();

        shadowOf(list).clickMenuItem(R.id.action_edit_list);
        // Lima dragged to the top, then Paris removed.
        list.adapter.onItemMoved(3, 1);
        // A condition that never holds only lets 100 pass for the move to be applied.
        AppStart.runUntil(() -> false, 100);
        RecyclerView rows = list.findViewById(R.id.recycler_world_clocks);
        rows.getChildAt(2).findViewById(R.id.image_view_remove).performClick();
        // Clicking edit again ends edit mode, which sends the new list.
        shadowOf(list).clickMenuItem(R.id.action_edit_list);

        // The watch gets Lima and Tokyo, in the new order.
        assertTrue(AppStart.runUntil(() -> watch.clockLabels.equals(List.of("Lima", "Tokyo")), 10000));
        assertTrue(AppStart.runUntil(() -> stored().equals(List.of("Lima", "Tokyo")), 1000));
    }

    @Test
    public void aListTheWatchDidNotGetIsSentAgainOnRetry() {
        store("Paris", "Tokyo");
        WorldClockListActivity list = openList();
        // In edit mode child 1 is Paris, the first clock after the local-time row, so removing it
        // leaves Tokyo.
        shadowOf(list).clickMenuItem(R.id.action_edit_list);
        ((RecyclerView) list.findViewById(R.id.recycler_world_clocks)).getChildAt(1)
                .findViewById(R.id.image_view_remove).performClick();
        // The link is dropped before edit mode ends, so the send that follows fails.
        AppStart.watch.loseLink();
        assertTrue(AppStart.runUntil(() -> !service.isBleConnected(), 5000));
        shadowOf(list).clickMenuItem(R.id.action_edit_list);
        // Lets 300 pass for the send error dialog to show.
        AppStart.runUntil(() -> false, 300);

        assertTrue(AppStart.shows(list).contains("dialog text: " + list.getString(R.string.world_clock_list_message_content_send_error)));
        // store wrote only to the dao, so the watch has never received any list.
        assertEquals(List.of(), watch.clockLabels);
        // The app connects the watch again; Retry sends the list.
        assertTrue(AppStart.runUntil(service::isBleConnected, 15000));
        // The error dialog's left button sends the list again once the link is back.
        ShadowDialog.getLatestDialog().findViewById(R.id.popupMsgButtonLeft_btn).performClick();
        assertTrue(AppStart.runUntil(() -> watch.clockLabels.equals(List.of("Tokyo")), 10000));
    }
}
