/*
 * Shows one month of daily steps as a bar chart with its average, plus arrows for moving between
 * months. The displayed month is held in currentYear and a 1-based currentMonth. refreshMonth
 * first updates the label and arrows, then fetchMonthData asks the progress model, on a background
 * thread, for that month's data. The answer comes back through showMonthData because
 * setProgressModel made this fragment the model's listener, and results for any month other than
 * the displayed one are dropped. A receiver that is registered between onResume and onPause
 * follows the calendar into a new month.
 */
package app.progress.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.settings.WatchConfig;
import app.sync.ActivityUtility;
import app.ui.views.ChartView;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.BarChartView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthProgressFragment  extends Fragment implements StepDataListener, ActivityUtility.ActivityListener {
    public NumberFormat numberFormat = new DecimalFormat(",###");
	public TextView monthLabel;
    public ImageButton leftArrow;
    public ImageButton rightArrow;

    public TextView monthStepsText;
    public TextView averageHintText;
	
    public BarChartView barChart;
    public static float barScale = 1.2f;


    public ActivityUtility progressModel;

    /**
     * This month is 1-based; fetchMonthData converts it to the 0-based month that the query
     * expects.
     */
    public int currentYear = ActivityUtility.getCurrentYear();
    public int currentMonth = ActivityUtility.getCurrentMonth();
	
	public long dailySteps = 0;

    // moves the view to the new month when the midnight alarm crosses a month boundary
    public BroadcastReceiver midnightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(() -> {

                // The view moves only when the displayed month is exactly the one before the
                // current month. For example, viewing December of year Y when it is now January of
                // Y+1 gives Y*12+12 on both sides. A user viewing an older month stays where they
                // are.
                if(currentYear * 12 + currentMonth == ActivityUtility.getCurrentYear() * 12 + ActivityUtility.getCurrentMonth() - 1)
                {
                    currentYear = ActivityUtility.getCurrentYear();
                    currentMonth = ActivityUtility.getCurrentMonth();
                    refreshMonth();
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, as onPause unregisters it, on the application context, so
        // it must be unregistered on that same context.
        getActivity().getApplicationContext().registerReceiver(midnightReceiver, new IntentFilter(getActivity().getApplicationContext().getPackageName() + ".MidNightAlarm"));
        refreshMonth();
    }


    public final void refreshMonth() {
        updateNavigation(currentMonth, currentYear);
        fetchMonthData(currentYear, currentMonth);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progressmonth, container, false);

        barChart = (BarChartView) v.findViewById(R.id.bar_chart_view);

        leftArrow = (ImageButton)v.findViewById(R.id.left_arrow_botton);
        rightArrow = (ImageButton)v.findViewById(R.id.right_arrow_botton);
        monthLabel = (TextView) v.findViewById(R.id.month_view);

        monthStepsText = (TextView) v.findViewById(R.id.currentMonthStepsTextView);
        averageHintText = (TextView)v.findViewById(R.id.averageStepHintTextView);

        if(monthStepsText != null) {
            // The average text and its hint appear only on watches that support an activity
            // average; INVISIBLE keeps their space in the layout.
            monthStepsText.setVisibility(WatchConfig.INSTANCE.supportsActivityProgressAverage ? View.VISIBLE : View.INVISIBLE);
        }
        if(averageHintText != null) {
            averageHintText.setVisibility(WatchConfig.INSTANCE.supportsActivityProgressAverage ? View.VISIBLE : View.INVISIBLE);
        }

        // Stays hidden until showMonthData delivers data for the displayed month.
        barChart.setVisibility(View.INVISIBLE);

        updateNavigation(currentMonth, currentYear);

        // Asks for the current calendar month; the result is shown only while currentYear and
        // currentMonth still match it.
        fetchMonthData(ActivityUtility.getCurrentYear(), ActivityUtility.getCurrentMonth());
        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        dailySteps = data.getLong("DAILY_STEPS", dailySteps);
    }


    @Override
    public void onPause() {
        // Must pair with the registration in onResume on the same application context; Android
        // throws IllegalArgumentException when unregistering a receiver that is not registered.
        getActivity().getApplicationContext().unregisterReceiver(midnightReceiver);
        super.onPause();
    }

    public final void fetchMonthData(int year, int month) {
        if(progressModel != null) {
            // Copied into a local so the thread keeps using this model even if setProgressModel
            // swaps the field in the meantime.
            ActivityUtility model = progressModel;
            // the query runs off the UI thread, results arrive through showMonthData
            new Thread(() -> model.queryMonthlySteps(year, month - 1)).start();
        }
    }

	 @Override
    public void setProgressModel(ActivityUtility progressModel) {
        this.progressModel = progressModel;
        if( this.progressModel  != null) {
            // Through this listener the model delivers query results to showMonthData on this
            // fragment.
            this.progressModel.listener = this;
        }
    }


    @Override
    public void setSteps(long steps) {
        dailySteps = steps;

        // A new step count reloads the displayed month, which can include today.
        refreshMonth();
    }


    @Override
    public void showMonthData(int year, int month, ActivityUtility.MonthlySteps monthlySteps, ArrayList<ChartView.ChartItem> chartItemList, List<BarChartView.LineEntry> lineEntryList, float maxSteps) {
        String.format("onResult, year:%d, month: %d", year, month + 1);

        // Results carry a 0-based month, so currentMonth - 1 is compared; displaying month 3
        // accepts month 2. Late results for a month the user has already left are ignored, and so
        // are results that arrive before the chart view exists.
        if(!(barChart != null && currentYear == year && (currentMonth - 1) == month)) {
            return ;
        }

        long averageStep = monthlySteps.averageStep;

        if(monthStepsText!=null) {
            monthStepsText.setText(numberFormat.format(averageStep));
        }

        barChart.setChartItems(chartItemList);
        barChart.setLines(lineEntryList);
        barChart.setMaxValue(maxSteps);
        barChart.invalidate();
        barChart.setVisibility(View.VISIBLE);
    }

    public final void updateNavigation(int month, int year){
        FragmentActivity activity = getActivity();

        boolean leftEnabled = false;
        boolean rightEnabled = false;

        if(activity != null) {
            if(monthLabel!=null) {
                // The month array is indexed from 0, so month 1 picks its first entry.
                String m = getActivity().getResources().getStringArray(R.array.month)[month - 1];
                monthLabel.setText(getActivity().getResources().getString(R.string.activity_label_month_formatted, m, year));
            }
        }

        // More than a year back enables only the right arrow, a year past the current one enables
        // only the left arrow, and otherwise the watch's enable time decides.
        if(currentYear < ActivityUtility.getCurrentYear() - 1) {
            setArrowState(R.drawable.ic_previous_disabled, R.drawable.ic_next,leftEnabled, true);
        } else if(currentYear > ActivityUtility.getCurrentYear()) {
            setArrowState(R.drawable.ic_previous, R.drawable.ic_next_disabled,true, rightEnabled);
        } else {
			
			if(progressModel == null)
			{
				setArrowState(R.drawable.ic_previous_disabled, R.drawable.ic_next_disabled, leftEnabled, rightEnabled);
				return;
			}
			
            // A missing service counts as an unknown enable time and disables both arrows.
            long enableTime = progressModel.service != null ? progressModel.service.getWatchEnableTime() : 0l;
            if (enableTime <= 0) {
                setArrowState(R.drawable.ic_previous_disabled, R.drawable.ic_next_disabled, leftEnabled, rightEnabled);
            } else {
                // An enable time in the future leaves both flags false, so both arrows are drawn
                // disabled.
                if (enableTime < Calendar.getInstance().getTimeInMillis()) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(enableTime);
                    int enableYear = c.get(Calendar.YEAR);
                    int enableMonth = c.get(Calendar.MONTH) + 1;
					
					// Viewing month 5 when the watch was enabled in month 3 of the same year gives
					// 2, so back is allowed; viewing month 3 gives 0, which stops navigation
					// before the enabling month.
					int monthDiff = currentYear*12 + currentMonth - (enableYear*12 + enableMonth);
					leftEnabled = monthDiff > 0;
					// Right stays enabled only while the displayed month is before the current
					// month, so navigation never goes past today's month.
					rightEnabled = (currentYear*12 +currentMonth) < (ActivityUtility.getCurrentYear()*12 + ActivityUtility.getCurrentMonth());
                }
                setArrowState(
                        leftEnabled ? R.drawable.ic_previous : R.drawable.ic_previous_disabled
                        , rightEnabled ? R.drawable.ic_next : R.drawable.ic_next_disabled
                        , leftEnabled
                        , rightEnabled);
            }
        }

    }


    public final void setArrowState(int leftIconId, int rightIconId, boolean leftEnabled, boolean rightEnabled){

        // Before onCreateView both arrows are null and nothing changes.
        if(leftArrow != null && rightArrow != null) {
            leftArrow.setImageResource(leftIconId);
            rightArrow.setImageResource(rightIconId);
            leftArrow.setEnabled(leftEnabled);
            rightArrow.setEnabled(rightEnabled);
        }
    }

}
