/*
 * Shows the current Sunday-to-Saturday week as seven step bars with goal lines and, where
 * supported, the week's daily average. refreshSteps pulls each day's count from the progress model
 * into weeklySteps and reads the goal. refreshChart then builds the bars and lines from those
 * fields, so onCreateView and setSteps run the two in that order. Without a progress model,
 * refreshSteps does nothing and the chart shows the previous values, which start as all zero.
 */
package app.progress.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.settings.WatchConfig;
import app.sync.ActivityUtility;
import app.ui.views.ChartView;

import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.BarChartView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekProgressFragment extends Fragment implements StepDataListener {
    public NumberFormat numberFormat = new DecimalFormat(",###");

    public BarChartView barChart;
    public static float barScale = 1.2f;

    public TextView dailyStepsText;
    public TextView averageHintText;

    public ActivityUtility progressModel;
	
	public long dailySteps = 0;
	
    // save steps by day
    public long[] weeklySteps = new long[]{0,0,0,0,0,0,0};
    /**
     * Stays zero until refreshSteps reads the model's stored goal; the chart scale and the goal
     * line are both derived from it.
     */
    public int goal = 0;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progressweek, container, false);

        barChart = (BarChartView)v.findViewById(R.id.bar_chart_view);
        dailyStepsText = (TextView) v.findViewById(R.id.daily_step_number);
        averageHintText = (TextView)v.findViewById(R.id.averageStepHintTextView);
        if(dailyStepsText != null) {
            dailyStepsText.setVisibility(WatchConfig.INSTANCE.supportsActivityProgressAverage ? View.VISIBLE : View.INVISIBLE);
        }
        if(averageHintText != null) {
            averageHintText.setVisibility(WatchConfig.INSTANCE.supportsActivityProgressAverage ? View.VISIBLE : View.INVISIBLE);
        }

        refreshSteps();
        refreshChart();
        return v;
    }

    public final void refreshSteps() {
        if(progressModel == null) {
            return;
        }

        // Stays all zero when the model has no service, which keeps the average below at 0.
        long[] steps = new long[]{0,0,0,0,0,0,0};
        // walk through the current week starting at its first day
        Calendar dayCalendar = Calendar.getInstance();
        // Index 0 is the Sunday of the current week, matching the refreshChart labels.
        dayCalendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - dayCalendar.get(Calendar.DAY_OF_WEEK));
        for(int i = 0; i < 7; ++i) {
            int year = dayCalendar.get(Calendar.YEAR);
            int month = dayCalendar.get(Calendar.MONTH);
            int day = dayCalendar.get(Calendar.DAY_OF_MONTH);
            Calendar yesterdayCalendar = Calendar.getInstance();
            yesterdayCalendar.add(Calendar.DAY_OF_WEEK, -1);
            int yesterday = yesterdayCalendar.get(Calendar.DAY_OF_MONTH);
            if(progressModel.service != null) {
                // Days are matched on day of month alone. Today's slot takes the model's live
                // dailySteps field instead of a stored value.
                if(day == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                    steps[i] = progressModel.dailySteps;
                } else if(day == yesterday) {
                    // The service's last-day count is preferred; a negative value means it has
                    // none, so the stored per-day lookup is used.
                    long yesterdaySteps = progressModel.service.getLastDaySteps();
                    if(yesterdaySteps < 0) {
                        yesterdaySteps = progressModel.getStepsByDay(year, month, day);
                    }
                    steps[i] = yesterdaySteps;
                } else {
                    steps[i] = progressModel.getStepsByDay(year, month, day);
                }
            }
            dayCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        Calendar todayCalendar = Calendar.getInstance();
        long average = 0;
        long weeklySum = 0;
        int dayCount = 0;
        for( int i = 0; i < steps.length; ++i) {
            // Only positive counts are added to the sum.
            if(steps[i] > 0) {
                weeklySum += steps[i];
            }
        }
        if(weeklySum > 0) {
            // A positive sum means the service was present in the loop above, so it can be called
            // here.
            long enableTime = progressModel.service.getWatchEnableTime();
            if(enableTime > 0) {
                Calendar enableCalendar = Calendar.getInstance();
                enableCalendar.setTimeInMillis(enableTime);
                Calendar weekStartCalendar = (Calendar) todayCalendar.clone();
                // Set to midnight at the start of this week's Sunday, the day in slot 0.
                weekStartCalendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - weekStartCalendar.get(Calendar.DAY_OF_WEEK));
                weekStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                weekStartCalendar.set(Calendar.MINUTE, 0);
                weekStartCalendar.set(Calendar.SECOND, 0);
                weekStartCalendar.set(Calendar.MILLISECOND, 0);
                if (enableCalendar.before(weekStartCalendar)) {
                    // When the watch was enabled before this week, the sum is divided by the days
                    // elapsed from Sunday through today. DAY_OF_WEEK runs from 1 on Sunday to 7 on
                    // Saturday, so on Wednesday (4) dayCount is 4.
                    for (int d = Calendar.SUNDAY; d <= todayCalendar.get(Calendar.DAY_OF_WEEK); ++d) {
                        ++dayCount;
                    }
                }
                else if(!enableCalendar.after(todayCalendar)) {
                    // When the watch was enabled this week, days are counted from the enabling day
                    // through today; enabled Monday (2) with today Thursday (5) gives 4. An enable
                    // time in the future leaves dayCount at 0 and the average at 0.
                    for(int d = enableCalendar.get(Calendar.DAY_OF_WEEK); d <= todayCalendar.get(Calendar.DAY_OF_WEEK) ; ++d) {
                        ++dayCount;
                    }
                }
                if(dayCount > 0) {
                    // Integer division truncates, so 10,001 steps over 4 days gives 2500.
                    average = weeklySum / dayCount;
                }
            }
        }
        weeklySteps = steps;
        goal = progressModel.getStoredSteps(WatchConfig.INSTANCE.dailyGoalValue);

        if(dailyStepsText != null) {
            dailyStepsText.setText(numberFormat.format(average));
        }

    }

    public final void refreshChart() {
        if(barChart == null) return;

        int colorInactive = getResources().getColor(R.color.ui_graph_inactive);

        // Activity resources are preferred while attached.
        if(getActivity() != null)
        {
            colorInactive = getActivity().getResources().getColor(R.color.ui_graph_inactive);
        }

        List<ChartView.ChartItem> list = new ArrayList<ChartView.ChartItem>();
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[0], getString(R.string.activity_week_sun)));
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[1], getString(R.string.activity_week_mon)));
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[2], getString(R.string.activity_week_tue)));
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[3], getString(R.string.activity_week_wed)));
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[4], getString(R.string.activity_week_thu)));
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[5], getString(R.string.activity_week_fri)));
        list.add(new ChartView.ChartItem(colorInactive, weeklySteps[6], getString(R.string.activity_week_sat)));
        barChart.setChartItems(list);

        // The chart top is barScale times the goal, so a goal of 10000 gives a maximum of 12000
        // and leaves headroom above the goal line.
        barChart.setLines(getGoalLineSet(barScale * goal, goal));
        barChart.setMaxValue(barScale * goal);
        barChart.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
		dailySteps = data.getLong("DAILY_STEPS", dailySteps);

    }

    @Override
    public void setProgressModel(ActivityUtility progressModel) {
        this.progressModel = progressModel;
    }

    @Override
    public void setSteps(long steps) {
		this.dailySteps = steps;
		
		refreshSteps();
        refreshChart();
    }
	
	 /**
	  * Returns two lines: an unlabelled inactive-coloured line at the chart top, and an
	  * accent-coloured line at the goal, labelled with the formatted goal.
	  */
	 private List<BarChartView.LineEntry> getGoalLineSet(float maxValue, int goal) {
        List<BarChartView.LineEntry> list = new ArrayList<>();
        int color = this.getResources().getColor(R.color.ui_graph_inactive);
        int colorActive = this.getResources().getColor(R.color.ui_accent);
        if(getActivity() != null) {
            color = getActivity().getResources().getColor(R.color.ui_graph_inactive);
            colorActive = getActivity().getResources().getColor(R.color.ui_accent);
        }
        list.add(new BarChartView.LineEntry(color, true, "", 5, maxValue));
        list.add(new BarChartView.LineEntry(colorActive, false, ActivityUtils.formatGoalLabel(goal), 5, goal));
        return list;
    }
}
