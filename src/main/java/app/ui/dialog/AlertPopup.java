package app.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hp.wearable.ferrari.R;

import java.lang.ref.WeakReference;

/**
 * Popup dialog with an icon, title, message and up to two buttons
 */
public class AlertPopup extends BaseDialog 
{

	/**
	 * Weak, so the popup does not keep the activity reachable. show() checks it before showing.
	 */
	public WeakReference<AppCompatActivity> activityRef;

	/**
	 * Constructor
	 * @param activity      Launching activity context
	 */
	public AlertPopup(AppCompatActivity activity) {
		activityRef = new WeakReference<AppCompatActivity>(activity);

		dialog = new Dialog(activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog);
		dialog.findViewById(R.id.container_main).bringToFront();

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back press and outside taps do not dismiss. Only a set button does.
		dialog.setCancelable(false);

		// Initialize display elements
		setIcon(0, 0, 0);
		// All parts start hidden, and each setter shows its part only once given content.
		setTitle(null);
		setContent(null);
		setButtons(null, null, null, null);
	}

	/**
	 * Set dialog icon. Icon will be hidden if no icon resource defined
	 * @param resource      DrawableRes icon resource id
	 * @param iconWidth     Width of icon in DP
	 * @param iconHeight    Height of icon in DP
	 */
	public void setIcon(int resource, int iconWidth, int iconHeight) {
		// Resource 0 or below hides the icon. Width and height are in dp, so 24 becomes 48 px at
		// density 2.0.
		if (resource > 0) {
			ImageView imageView = (ImageView) dialog.findViewById(R.id.popup_msg_icon);
			imageView.setImageResource(resource);
			imageView.getLayoutParams().width = dpToPx(iconWidth);
			imageView.getLayoutParams().height = dpToPx(iconHeight);
			imageView.requestLayout();
			dialog.findViewById(R.id.popup_msg_icon).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.popup_msg_icon).setVisibility(View.GONE);
		}
	}

	/**
	 * Set dialog title. Title will be hidden if text not defined
	 * @param text      Title text
	 */
	public void setTitle(String text) {
		// Null or empty text hides the title.
		if (!TextUtils.isEmpty(text)) {
			final TextView textView = (TextView) dialog.findViewById(R.id.popup_msg_title);
			textView.setText(text);
			dialog.findViewById(R.id.popup_msg_title).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.popup_msg_title).setVisibility(View.GONE);
		}
	}

	/**
	 * Set dialog content. Content will be hidden if text not defined
	 * @param text      Dialog content text
	 */
	public void setContent(String text) {
		// Null or empty text hides the message.
		if (!TextUtils.isEmpty(text)) {
			final TextView textView = (TextView) dialog.findViewById(R.id.popup_msg_content);
			textView.setText(text);
			dialog.findViewById(R.id.popup_msg_content).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.popup_msg_content).setVisibility(View.GONE);
		}
	}

	/**
	 * Set dialog buttons. Buttons will be displayed if text is populated
	 * @param labelLeft           Label for left button
	 * @param listenerLeft        Listener for left button
	 * @param labelRight          Label for right button
	 * @param listenerRight       Listener for right button
	 */
	public void setButtons(String labelLeft, final View.OnClickListener listenerLeft,
	String labelRight, final View.OnClickListener listenerRight) {
		boolean leftEnabled = false;
		boolean rightEnabled = false;
		// The label decides visibility. A button without a label is hidden and disabled, and any
		// earlier click listener stays attached.
		if (!TextUtils.isEmpty(labelLeft)) {
			Button button = (Button) dialog.findViewById(R.id.popupMsgButtonLeft_btn);
			leftEnabled = true;
			button.setText(labelLeft);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dismissed before the listener runs. A null listener only closes the popup.
					dialog.dismiss();
					if (listenerLeft != null) {
						listenerLeft.onClick(view);
					}
				}
			});
		}
		if (!TextUtils.isEmpty(labelRight)) {
			Button button = (Button) dialog.findViewById(R.id.popupMsgButtonRight_btn);
			rightEnabled = true;
			button.setText(labelRight);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if (listenerRight != null) {
						listenerRight.onClick(view);
					}
				}
			});
		}

		// Show the buttons if they are enabled
		Button btnLeft = (Button) dialog.findViewById(R.id.popupMsgButtonLeft_btn);
		Button btnRight = (Button) dialog.findViewById(R.id.popupMsgButtonRight_btn);
		btnLeft.setEnabled(leftEnabled);
		btnLeft.setVisibility(leftEnabled ? View.VISIBLE : View.GONE);
		btnRight.setEnabled(rightEnabled);
		btnRight.setVisibility(rightEnabled ? View.VISIBLE : View.GONE);
	// Check to see if divider line should be displayed
	if (leftEnabled && rightEnabled) {
	// The divider shows only when both buttons show.
	LinearLayout v = (LinearLayout) dialog.findViewById(R.id.buttonDivider);
	v.setVisibility(View.VISIBLE);
}else {
LinearLayout v = (LinearLayout) dialog.findViewById(R.id.buttonDivider);
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Show popup if the activity is still running
	 */
	public void show() {
		//If Activity is not running no point in showing dialog
		AppCompatActivity activity = activityRef.get();
		// A finishing or collected activity cancels the show and nulls dialog, so this popup
		// cannot be used again.
		if (activity == null || activity.isFinishing()) {
			dialog = null;
			return;
		}
		dialog.show();
	}

	/**
	 * Closes the popup.
	 */
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Cancels the popup.
	 */
	public void cancel() {
		if (dialog != null) {
			dialog.cancel();
		}
	}
}
