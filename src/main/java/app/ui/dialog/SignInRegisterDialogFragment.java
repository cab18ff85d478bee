/*
 * Shows a fixed sign-in/register layout as an untitled dialog with a transparent window
 * background, closed only by its close image. onCreateDialog builds the Dialog and keeps it in the
 * dialog field. onCreateView inflates the layout the fragment places in it, and the close click
 * dismisses through that field.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.hp.wearable.ferrari.R;

public class SignInRegisterDialogFragment extends DialogFragment
{
	
 		public Dialog dialog;

 		@Override
		public void onAttach(Context context) {
 			super.onAttach(context);

 			// The cast throws ClassCastException unless the host is an AppCompatActivity.
 			AppCompatActivity activity = (AppCompatActivity) context;
 		}
 		
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

		    super.onCreateDialog(savedInstanceState);

		    dialog = new Dialog(getActivity());

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			Window window = dialog.getWindow();
		    WindowManager.LayoutParams wlp = window.getAttributes();

		    // Zero x and y offsets keep the window at its gravity position with no shift.
		    wlp.x = 0;
		    wlp.y = 0;
		    window.setAttributes(wlp);

		    return dialog;
        }
	    
 		@Override
 		public View onCreateView(LayoutInflater inflater, ViewGroup container,
 				Bundle savedInstanceState) {
 			// Inflate the layout to use as dialog or embedded fragment
 			View rootView = inflater.inflate(R.layout.sign_in_register_dialog,
 				container, false);		
 			rootView.findViewById(R.id.container_main).bringToFront();

 			ImageView closeBtn = (ImageView) rootView.findViewById(R.id.imageView_close);

 			closeBtn.setOnClickListener(
 				new View.OnClickListener() {
					@Override
 					public void onClick(View view) {
 						// Uses the Dialog from onCreateDialog, which the fragment creates before
 						// onCreateView.
 						dialog.dismiss();
 					}
 				}
 			);
 			return rootView;
 		}

 	}
