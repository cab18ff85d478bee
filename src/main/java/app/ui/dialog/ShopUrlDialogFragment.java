package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.settings.WatchConfig;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.BrandUrlViewerActivity;

/**
 * Shop link prompt with one sign-in/register button and no cancel button.
 */
public class ShopUrlDialogFragment extends DialogFragment
{
        // Use this instance of the interface to deliver action events
 		public ShopUrlListener listener;
 		public Dialog dialog;

 		// The activity that creates an instance of this dialog fragment must
 		// implement this interface in order to receive event callbacks.
 		public interface ShopUrlListener {
 			public void onSignInRegister();
 		}
 		
 		@Override
		public void onAttach(Context context) {
 			super.onAttach(context);

 			// The host must implement ShopUrlListener. Attaching to any other context throws
 			// ClassCastException.
 			listener = (ShopUrlListener) context;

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

		    // Zero offsets keep the window at its gravity position.
		    wlp.x = 0;
		    wlp.y = 0;
		    window.setAttributes(wlp);

		    return dialog;
        }
	    
 		@Override
 		public View onCreateView(LayoutInflater inflater, ViewGroup container,
 				Bundle savedInstanceState) {

 			// Inflate the layout to use as dialog or embedded fragment
 			View rootView = inflater.inflate(R.layout.shop_url_message_dialog,
 				container, false);		
 			rootView.findViewById(R.id.container_main).bringToFront();

 			TextView textView =(TextView) rootView.findViewById(R.id.message_dialog_description);
 			// The description string takes two arguments: the shop app name, then the short app
 			// name.
 			textView.setText(getContext().getString(R.string.shop_popup_description, getContext().getString(R.string.shop_url_app_name), getContext().getString(R.string.app_short_name)));

 			//URL text to display
 			TextView urlHlink =(TextView) rootView.findViewById(R.id.url_link);
 			//This is to change URL Color String as Per Individual Client 
 			if (WatchConfig.INSTANCE.countryCode.equals("TitanJUXT")) {
 				// Only that one country code changes the link color. Others keep the layout's
 				// color.
 				urlHlink.setLinkTextColor(Color.parseColor("#16A085"));
 			}
 			// The link opens the brand's page that the app fetched.
 			urlHlink.setOnClickListener(view -> startActivity(new Intent(getContext(), BrandUrlViewerActivity.class)));
         
 			Button btnSignInRegister = (Button) rootView.findViewById(R.id.btnSignInRegister);
 			btnSignInRegister.setOnClickListener(
 				new View.OnClickListener() {
					@Override
 					public void onClick(View view) {
						// The listener runs before the dialog is dismissed.
						listener.onSignInRegister();
 						dialog.dismiss();

 					}
 				}
 			);
 			return rootView;
 		}

 	}
