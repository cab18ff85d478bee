package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.progress.fragments.WeekProgressFragment;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.BarChartView;
import com.hp.wearable_template_app.views.ProgressTabsView;

/** Step progress, opened from Home's Activity tile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StepsScreenTest {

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
    public void stepsShowTodaysCountThenTheWeekOnItsTab() {
        screens.service.getNotificationHelper().saveDailySteps(4321);
        StepsProgressActivity steps = screens.open(StepsProgressActivity.class, new Intent());

        assertEquals("4,321", ((TextView) steps.findViewById(R.id.daily_step_number)).getText().toString());

        ProgressTabsView tabs = steps.findViewById(R.id.progress_tabs);
        tabs.tabViews[ProgressTabsView.Tab.WEEK.ordinal()].performClick();
        ScreenService.idle();
        assertEquals(ProgressTabsView.Tab.WEEK, tabs.getSelectedTab());
        WeekProgressFragment week = (WeekProgressFragment) steps.getSupportFragmentManager()
                .findFragmentById(R.id.container_progress_content);
        BarChartView chart = week.getView().findViewById(R.id.bar_chart_view);
        assertEquals(7, chart.chartItems.size());
        assertEquals(steps.getString(R.string.activity_week_sun), chart.chartItems.get(0).label);
    }

    @Test
    public void theMonthTabKeepsWorkingAfterTheScreenIsLeftAndResumed() {
        ActivityController<StepsProgressActivity> opened = Robolectric.buildActivity(StepsProgressActivity.class,
                new Intent(screens.context, StepsProgressActivity.class)).setup();
        ScreenService.idle();
        StepsProgressActivity steps = opened.get();
        ((ProgressTabsView) steps.findViewById(R.id.progress_tabs)).tabViews[ProgressTabsView.Tab.MONTH.ordinal()].performClick();
        ScreenService.idle();

        // Each pause lets go of the midnight alarm receiver that the resume before it took.
        opened.pause().resume().pause().resume();
        ScreenService.idle();

        Calendar now = Calendar.getInstance();
        String month = steps.getResources().getStringArray(R.array.month)[now.get(Calendar.MONTH)];
        assertEquals(steps.getString(R.string.activity_label_month_formatted, month, now.get(Calendar.YEAR)),
                ((TextView) steps.findViewById(R.id.month_view)).getText().toString());
    }
}
