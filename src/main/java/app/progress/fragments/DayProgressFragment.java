/*
 * Shows today's step count as a ring chart against the daily goal, with the count as text and the
 * goal on a button. The count arrives from the fragment arguments in onCreate and later through
 * setSteps. The goal is read from AppSettings when the view is built, and is replaced by the
 * progress model's stored goal whenever a model is set. setSteps touches only views that already
 * exist, so it can run before onCreateView.
 */
package app.progress.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.sync.ActivityUtility;

import com.hp.ringpiechart.RingPieChart;
import com.hp.wearable.ferrari.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DayProgressFragment extends Fragment implements StepDataListener {
    /**
     * Groups thousands with no decimals, so 12345 becomes "12,345" in an English locale.
     */
    public NumberFormat numberFormat = new DecimalFormat(",###");

    public Button goalButton;
    public TextView stepsText;
	public int steps = 0;
    public int goal = WatchConfig.INSTANCE.dailyGoalValue;
    public RingPieChart ringChart;
    public ActivityUtility progressModel;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progressday, container, false);

        AppSettings config = new AppSettings(getActivity().getApplicationContext());
		config.load();

        // If a progress model is set, the next setSteps call replaces this with the model's stored
        // goal.
        goal = (int) config.dailyGoalStep;

        ringChart = (RingPieChart)v.findViewById(R.id.ring_pie_chart);
        goalButton = (Button)v.findViewById(R.id.btnActivityGoal);
        stepsText = (TextView)v.findViewById(R.id.daily_step_number);

        goalButton.setText(NumberFormat.getNumberInstance(Locale.US).format(goal));
		// Pushes the count read in onCreate into the views that were just found.
		setSteps(steps);

        // the goal can only be changed while the watch is connected and tracking is on
        if(progressModel != null)
		{
			boolean enable = progressModel.service.isBleConnected() && config.activityTrackingEnabled;
			if(goalButton != null)
			{
				goalButton.setEnabled(enable);
			}
		}

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if(data != null) {
            steps = (int)data.getLong("DAILY_STEPS");

        }
    }



    @Override
    public void setProgressModel(ActivityUtility progressModel) {
        this.progressModel = progressModel;
        if( progressModel != null) {
            goal = progressModel.getStoredSteps(WatchConfig.INSTANCE.dailyGoalValue);
        }
    }

    @Override
    public void setSteps(long steps) {
        this.steps = (int) steps;

		if( progressModel != null) {
			goal = progressModel.getStoredSteps(WatchConfig.INSTANCE.dailyGoalValue);
		}

        // isAdded keeps the chart untouched while the fragment is detached; the chart is drawn
        // against the goal that was refreshed just above.
        if(ringChart != null && isAdded()) {
            ringChart.setGoal(goal);
            ringChart.setCurrentValue(this.steps);
            ringChart.invalidate();
        }

        if(stepsText != null)
        {
            stepsText.setText(numberFormat.format(this.steps));
        }

    }
}
