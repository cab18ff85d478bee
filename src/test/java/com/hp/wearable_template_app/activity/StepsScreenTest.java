/*
 * Drives StepsProgressActivity against a connected simulated watch and the local cloud server,
 * each test connecting its own user. Tests set the watch's step count or the cloud's stored
 * history, open the screen through AppStart, then poll with runUntil until the views or stored
 * data show the expected counts. They cover the day, week and month tabs, the goal dialog and the
 * goal-reached notification, a download with no cloud, and the ActivityEntryReader that reads the
 * watch's entries. Tracking off is set through AppSettings and checked to stop reads from the
 * watch.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import app.AppStart;
import app.SetUpWatch;
import app.cloud.LocalCloud;
import app.cloud.request.ProfileUpdateRequest;
import app.net.model.NodeIds;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.progress.fragments.MonthProgressFragment;
import app.sync.ActivityEntryReader;
import app.sync.ActivityUtility;
import cloud.CloudServer;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.BarChartView;
import com.hp.wearable_template_app.views.BarChartViewTest;
import com.hp.wearable_template_app.views.ProgressTabsView;

/** Step progress, opened as Home's Activity tile opens it, with the stand-in watch and the local cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.Host.class)
public class StepsScreenTest {

    /**
     * Stopped in tearDown, and earlier in the offline test to make the download fail.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.startCloudAndWatch();
    }

    @After
    public void tearDown() {
        SetUpWatch.end();
        cloud.stop();
    }

    private static StepsProgressActivity openSteps() {
        return (StepsProgressActivity) AppStart.open(new Intent(AppStart.host(), StepsProgressActivity.class));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tab(StepsProgressActivity steps, ProgressTabsView.Tab tab) {
        ((ProgressTabsView) steps.findViewById(R.id.progress_tabs)).tabViews[tab.ordinal()].performClick();
        // Runs for 200 ms so the tab switch and its fragment settle.
        AppStart.runUntil(() -> false, 200);
    }

    /** Steps the watch counted on a day, uploaded to the cloud by the phone it was set up with. */
    private static void uploadedEarlier(MainService service, long time, long count) {
        // The watch's node reference must exist before its data can be uploaded under the watch's
        // node id.
        service.requestNodeRegistration();
        assertTrue(AppStart.runUntil(() -> !service.preferences().getString("SmartWatchNodeReference", "").isEmpty(), 5000));
        ProfileItem item = new ProfileItem();
        // The item is filed under the watch's node id, as the watch's own uploads would be.
        item.setDevice(NodeIds.makeWatchNodeId(service.getDeviceIdentifier(), service.getServiceData(), WatchConfig.INSTANCE));
        item.setScope("STEP_COUNT");
        item.setDataType("scamall/integer");
        // The day's step count goes in the hash value field.
        item.setHashValue(count);
        item.setTimeRef(time);
        AccessToken token = service.getAccessToken();
        LocalCloud.Reply reply = LocalCloud.send(new ProfileUpdateRequest(token.getAccessToken(), LocalCloud.phoneNodeId(),
                token.getSecret(), Collections.singletonList(item)), WatchConfig.INSTANCE.displayName);
        // 200 means the cloud accepted the item.
        assertEquals(200, reply.result.code);
    }

    @Test
    public void stepsShowTheWatchsCountAndTheHistoryDownloadedFromTheCloud() {
        MainService service = SetUpWatch.connect("google-steps-user");
        // The watch was set up two months ago; the cloud holds its steps of the 1st of last month.
        Calendar first = Calendar.getInstance();
        // The 1st of last month at 10:00. The watch's enable time is set 30 days before it, so
        // that day falls within the history the screen downloads.
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 10);
        service.updateWatchEnableTime(first.getTimeInMillis() - 30 * 86400_000L);
        uploadedEarlier(service, first.getTimeInMillis(), 3210);
        AppStart.watch.watch.firmware.stepsToday = 6543;

        StepsProgressActivity steps = openSteps();

        // The first download runs, then the day's count read from the watch shows.
        assertTrue(AppStart.runUntil(() -> steps.progressContainer.getVisibility() == View.VISIBLE
                && "6,543".equals(text(steps, R.id.daily_step_number)), 5000));
        // The first download must be marked done once the screen shows.
        assertFalse(service.getWristSensor().isFirstDownload());
        tab(steps, ProgressTabsView.Tab.MONTH);
        // The left arrow moves the month view back to last month.
        steps.findViewById(R.id.left_arrow_botton).performClick();
        MonthProgressFragment month = steps.monthProgressFragment;
        BarChartView chart = month.getView().findViewById(R.id.bar_chart_view);
        // The bar's value is carried in timestamp; bar 0 is the 1st, holding the uploaded 3210.
        assertTrue(AppStart.runUntil(() -> chart.getVisibility() == View.VISIBLE && chart.chartItems.get(0).timestamp == 3210, 3000));
        // One bar for each day of that month.
        assertEquals(first.getActualMaximum(Calendar.DAY_OF_MONTH), chart.chartItems.size());
        // The week, from its Sunday, with today's count read from the watch.
        tab(steps, ProgressTabsView.Tab.WEEK);
        BarChartView week = steps.findViewById(R.id.container_progress_content).findViewById(R.id.bar_chart_view);
        Calendar today = Calendar.getInstance();
        assertEquals(7, week.chartItems.size());
        // Bars run from Sunday; for example, on a Wednesday the index is 4 − 1 = 3.
        assertEquals(6543, week.chartItems.get(today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY).timestamp);
        BarChartViewTest.Drawn.of(week).assertInside(week);
    }

    @Test
    public void inALocaleWhoseWeekStartsOnMondayTodaysCountStandsUnderTodaysName() {
        SetUpWatch.connect("google-monday-user");
        AppStart.watch.watch.firmware.stepsToday = 6543;
        Locale before = Locale.getDefault();
        // In the German locale weeks start on Monday; the old default is restored in finally so
        // other tests keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            StepsProgressActivity steps = openSteps();
            assertTrue(AppStart.runUntil(() -> steps.progressContainer.getVisibility() == View.VISIBLE, 5000));
            tab(steps, ProgressTabsView.Tab.WEEK);
            BarChartView week = steps.findViewById(R.id.container_progress_content).findViewById(R.id.bar_chart_view);
            assertTrue(AppStart.runUntil(() -> week.chartItems.stream().anyMatch(item -> item.timestamp == 6543), 5000));

            // The bar is found by its English day label, not by index, because its position
            // depends on the week's first day.
            String today = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
            assertEquals(6543, week.chartItems.stream().filter(item -> item.label.equals(today)).findFirst().get().timestamp);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aReachedGoalIsToldAndTheNoticeOpensTheSteps() {
        SetUpWatch.connect("google-goal-user");
        AppStart.watch.watch.firmware.stepsToday = 10500;

        AppStart.watch.watch.raiseEvent(1);

        NotificationManager notifications = AppStart.host().getSystemService(NotificationManager.class);
        // Polls until a notification with id 0 is posted.
        assertTrue(AppStart.runUntil(() -> shadowOf(notifications).getNotification(0) != null, 3000));
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals(AppStart.host().getString(R.string.activity_reach_goal_notification_title),
                String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // Tapping the notice opens the steps screen.
        assertEquals(StepsProgressActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDownloadThatCannotReachTheCloudOffersRetry() {
        SetUpWatch.connect("google-offline-user");
        // Stopped after connecting, so the screen's download cannot reach the cloud.
        cloud.stop();

        StepsProgressActivity steps = openSteps();

        assertTrue(AppStart.runUntil(() -> steps.downloadFailedContainer.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, steps.progressContainer.getVisibility());
        ((Button) steps.downloadFailedContainer.getChildAt(1)).performClick();
        // Retry shows the progress view at once and then fails again.
        assertEquals(View.VISIBLE, steps.downloadProgressContainer.getVisibility());
        assertTrue(AppStart.runUntil(() -> steps.downloadFailedContainer.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void theGoalIsSetWhileTrackingIsOnAndWithTrackingOffTheKeptCountShows() {
        MainService service = SetUpWatch.connect("google-tracking-user");
        AppStart.watch.watch.firmware.stepsToday = 4321;
        StepsProgressActivity steps = openSteps();
        assertTrue(AppStart.runUntil(() -> "4,321".equals(text(steps, R.id.daily_step_number)), 5000));

        steps.dayProgressFragment.goalButton.performClick();
        AppStart.runUntil(() -> false, 200);
        DialogFragment dialog = (DialogFragment) steps.getSupportFragmentManager().findFragmentByTag("GoalTracker_fragment");
        ((EditText) dialog.getView().findViewById(R.id.edit_text_goal_step)).setText("8000");
        dialog.getView().findViewById(R.id.btnSave).performClick();
        // The new goal must reach both the watch and the saved settings.
        assertTrue(AppStart.runUntil(() -> AppStart.watch.watch.firmware.goalTarget == 8000
                && new AppSettings(steps).load().dailyGoalStep == 8000, 3000));
        assertEquals("8,000", steps.dayProgressFragment.goalButton.getText().toString());
        // Saved unchanged, the goal closes the dialog too.
        steps.dayProgressFragment.goalButton.performClick();
        AppStart.runUntil(() -> false, 200);
        ((DialogFragment) steps.getSupportFragmentManager().findFragmentByTag("GoalTracker_fragment"))
                .getView().findViewById(R.id.btnSave).performClick();
        AppStart.runUntil(() -> false, 200);
        // Saving an unchanged goal also closes the dialog.
        assertNull(steps.getSupportFragmentManager().findFragmentByTag("GoalTracker_fragment"));

        // Tracking turned off (in Settings): the watch is no longer read, the kept count shows.
        AppSettings settings = new AppSettings(steps).load();
        settings.activityTrackingEnabled = false;
        settings.save();
        // The watch now has a different count, so reading it would show 9,000.
        AppStart.watch.watch.firmware.stepsToday = 9000;
        steps.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        AppStart.runUntil(() -> false, 500);
        // The count kept from before still shows, and the goal cannot be changed.
        assertEquals("4,321", text(steps, R.id.daily_step_number));
        assertFalse(steps.dayProgressFragment.goalButton.isEnabled());
        assertEquals(4321, service.getNotificationHelper().loadDailySteps());
    }

    @Test
    public void theWatchsEntriesAreReadOneReadAtATimeAndAWatchWithNoneIsNoFailure() {
        MainService service = SetUpWatch.connect("google-entries-user");
        ActivityEntryReader reader = service.scheduler;
        // Waits for any read started while connecting to finish, so the requests below start from
        // idle.
        assertTrue(AppStart.runUntil(() -> !reader.reading, 3000));
        Calendar now = Calendar.getInstance();
        ActivityUtility steps = service.getNotificationHelper();
        long before = steps.getStepsByDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        AppStart.watch.watch.firmware.activity.clear();
        // One entry a minute ago, in seconds, with 250 steps.
        AppStart.watch.watch.firmware.activity.add(new long[]{now.getTimeInMillis() / 1000 - 60, 250});
        List<Boolean> results = new CopyOnWriteArrayList<>();
        reader.listeners.add(results::add);

        // A second request while the first runs is turned down.
        reader.requestRead();
        // The second request comes while the first runs and is answered false before the first
        // finishes with true.
        reader.requestRead();
        assertTrue(AppStart.runUntil(() -> results.size() == 2, 3000));
        // The watch has no more entries: that is an answer too.
        reader.requestRead();
        assertTrue(AppStart.runUntil(() -> results.size() == 3, 3000));
        // With tracking off the watch is not asked.
        AppSettings settings = new AppSettings(AppStart.host()).load();
        settings.activityTrackingEnabled = false;
        settings.save();
        reader.requestRead();
        assertTrue(AppStart.runUntil(() -> results.size() == 4, 3000));

        // The results, in order: turned down, read, nothing left to read, tracking off.
        assertEquals(List.of(false, true, true, false), results);
        // Only the single entry was added, and only once.
        assertEquals(before + 250, steps.getStepsByDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void theMonthTabKeepsWorkingAfterTheScreenIsLeftAndResumed() {
        SetUpWatch.connect("google-month-user");
        StepsProgressActivity steps = openSteps();
        tab(steps, ProgressTabsView.Tab.MONTH);

        // Each pause lets go of the midnight alarm receiver that the resume before it took.
        AppStart.top().controller.pause().resume().pause().resume();
        AppStart.runUntil(() -> false, 200);

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is 0-based, matching the index into the month names array.
        String month = steps.getResources().getStringArray(R.array.month)[now.get(Calendar.MONTH)];
        assertEquals(steps.getString(R.string.activity_label_month_formatted, month, now.get(Calendar.YEAR)),
                text(steps, R.id.month_view));
    }
}
