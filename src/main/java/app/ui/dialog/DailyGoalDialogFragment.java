package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigInteger;
import androidx.fragment.app.DialogFragment;

import app.settings.WatchConfig;

import com.hp.wearable.ferrari.R;

/**
 * Dialog for editing the daily goal. The host must implement GoalSetListener and be an
 * AppCompatActivity.
 */
public class DailyGoalDialogFragment extends DialogFragment
	{

		// Use this instance of the interface to deliver action events
 		public GoalSetListener goalListener;

 		public AppCompatActivity activity;
 		public Dialog dialog;

 		public Handler handler;


 		public EditText goalEditText;

 	    /**
 	     * Config default, replaced by the "Current_Goal" argument when present.
 	     */
 	    public int currentGoal = WatchConfig.INSTANCE.dailyGoalValue;
		// The activity that creates an instance of this dialog fragment must
 		// implement this interface in order to receive event callbacks.
 		public interface GoalSetListener {
 			void onGoalSet(int goal);
 		}
 		
 		@Override
		public void onAttach(Context context) {
 			super.onAttach(context);
 			// Instantiate the GoalSetListener so we can send events to the host
 			goalListener = (GoalSetListener) context;

 			activity = (AppCompatActivity) context;
 		}
 		
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

		    super.onCreateDialog(savedInstanceState);

		    Bundle bundle = getArguments();
		    if (bundle.containsKey("Current_Goal")) {
		    	currentGoal = bundle.getInt("Current_Goal");
		    }

		    dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

   				Window window = dialog.getWindow();
		    	WindowManager.LayoutParams wlp = window.getAttributes();

		    	// Zero offsets keep the window at its gravity position.
		    	wlp.x = 0;
		    	wlp.y = 0;
		    	window.setAttributes(wlp);
		    	// The keyboard opens with the dialog.
		    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
 		
		    return dialog;
        }
	    
 		@Override
 		public View onCreateView(LayoutInflater inflater, ViewGroup container,
 				Bundle savedInstanceState) {
 			// Inflate the layout to use as dialog or embedded fragment
 			View rootView = inflater.inflate(R.layout.goal_tracker_message_dialog,
 				container, false);		
 			rootView.findViewById(R.id.container_main).bringToFront();
 			goalEditText = (EditText)rootView.findViewById(R.id.edit_text_goal_step);
 			goalEditText.setText(Long.toString(currentGoal), TextView.BufferType.EDITABLE);

 			Button btnSave = (Button) rootView.findViewById(R.id.btnSave);
 			btnSave.setOnClickListener(
 				new View.OnClickListener() {										
 					@Override
				public void onClick(View view) {
       				// Empty text yields 0, which then goes through the same range check.
       				int goal = 0;
       				boolean inRange = true;
       				try {
       					if (!goalEditText.getText().toString().equals("")) {         					
           					// Non-numeric text throws. The catch below logs it, reports nothing
           					// and keeps the dialog open. A value outside int range is clamped so
           					// the range check below rejects it.
           					goal = new BigInteger(goalEditText.getText().toString()).max(BigInteger.valueOf(Integer.MIN_VALUE)).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
           				}
       					// The range is inclusive, so a goal equal to dailyGoalMin or dailyGoalMax
       					// is accepted. Outside it, the goal reverts to currentGoal and an error
       					// popup follows.
       					if (WatchConfig.INSTANCE.dailyGoalMax < goal  || goal < WatchConfig.INSTANCE.dailyGoalMin) {
       						goal = currentGoal;     						
       						inRange = false;

       						if(handler == null) {
      							handler = new Handler(Looper.getMainLooper());                              
                              }
                              	// Posted to the main looper, so the popup shows after this click
                              	// returns.
                              	handler.post(new Runnable() {                            
                               @Override
                               public void run() {
       								final int maxGoal = WatchConfig.INSTANCE.dailyGoalMax;
       								final int minGoal = WatchConfig.INSTANCE.dailyGoalMin;
       			                    AlertPopup popup = new AlertPopup(activity);
       			                    popup.setTitle(getString(R.string.activity_label_daily_goal_text));
       			                    String min = Integer.toString(minGoal);
       			                    String max = Integer.toString(maxGoal);
       			                    popup.setContent(String.format(getString(R.string.activity_daily_goal_error_notification_message), min, max));
       			                    popup.setButtons(getString(R.string.btn_OK), view3 -> {
       			                    	popup.dialog.cancel();
									// The keyboard is reopened on the goal field after OK.
									goalEditText.post(new ShowKeyboardTask(goalEditText));
						}, null, null);
       			                     popup.show();
                          		}
       				     	});
						}
       					// Report the goal to the host
       					goalListener.onGoalSet(goal);
       				
       					// After an invalid entry the listener gets currentGoal and the dialog stays open.
       					// A goal in range closes it, also when it equals currentGoal.
       					if (inRange) {
           					dialog.cancel();
       					}
       				} catch (NumberFormatException e) {  
    					// Log error message
       					Log.e("Goal Dialog", "NumberFormatException : " + e.getMessage());
    				}    				
       			}
       		});

 			Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
 			btnCancel.setOnClickListener(
 				new View.OnClickListener() {
					@Override
 					public void onClick(View view) {
 						dialog.cancel();
 					}
 				}
 			);
            
 			return rootView;
 		}

 }
