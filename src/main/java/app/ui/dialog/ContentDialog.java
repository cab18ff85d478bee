/*
 * Builds a dialog whose body is a view supplied by the caller, with an optional label header and a
 * close button. The constructor fills the layout once. setButtons can then add up to two footer
 * buttons, each of which dismisses the dialog before running its listener. setHeaderVisible ties
 * the header, its separator and the label text together, so they show or hide as one.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.wearable.ferrari.R;

/**
 * Dialog that shows a custom content view
 */
public class ContentDialog extends BaseDialog
{
	/**
	 * Constructor
	 * 
	 * @param context		application context
	 * @param label			dialog label
	 * @param content		dialog content
	 */
	public ContentDialog(Context context, String label, View content) {
		dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.content_dialog);
		// Raises container_main above its siblings in its parent's drawing order.
		dialog.findViewById(R.id.container_main).bringToFront();

		// A transparent window background leaves only the layout's own drawing visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and touches outside do not close it, so the close button or a footer button must
		// dismiss it.
		dialog.setCancelable(false);
			
		View button = dialog.findViewById(R.id.closeButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View viewParam) {
				dialog.dismiss();
			}
		});

		// Set content
		if (!TextUtils.isEmpty(label)) {
			((TextView)dialog.findViewById(R.id.popup_msg_content)).setText(label);
			// The label sits in popup_msg_content, so hiding the header also hides the label.
			setHeaderVisible(true);
		} else {
			setHeaderVisible(false);
		}
		
		LinearLayout container = (LinearLayout)dialog.findViewById(R.id.contentContainer);
		// Clears whatever the layout holds there before adding the caller's view. A null content
		// leaves the area empty, and a view that already has a parent makes addView throw
		// IllegalStateException.
		container.removeAllViews();
		if (content != null)
			container.addView(content);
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
        // The separator and button row are shown even when both labels are empty; the row then
        // holds two gone buttons.
        dialog.findViewById(R.id.button_separator).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.buttonContainer).setVisibility(View.VISIBLE);
		boolean leftEnabled = false;
		boolean rightEnabled = false;
		if (!TextUtils.isEmpty(labelLeft)) {
			Button button = (Button)dialog.findViewById(R.id.popupMsgButtonLeft_btn);
			leftEnabled = true;
			button.setText(labelLeft);
			// Dismisses first, then runs the caller's listener, which may be null.
			button.setOnClickListener(new View.OnClickListener() {                                              
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if (listenerLeft != null) {
						listenerLeft.onClick(view);
					}
				}
			});
		}
		if (!TextUtils.isEmpty(labelRight)) {
			Button button = (Button)dialog.findViewById(R.id.popupMsgButtonRight_btn);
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
		Button btnLeft = (Button)dialog.findViewById(R.id.popupMsgButtonLeft_btn);
		Button btnRight = (Button)dialog.findViewById(R.id.popupMsgButtonRight_btn);
		// A button without a label is disabled and hidden but keeps any listener from an earlier
		// call. Example: labelLeft "OK" and labelRight null give a visible left button, a gone
		// right button and no divider.
		btnLeft.setEnabled(leftEnabled);
		btnLeft.setVisibility(leftEnabled ? View.VISIBLE : View.GONE);
		btnRight.setEnabled(rightEnabled);
		btnRight.setVisibility(rightEnabled ? View.VISIBLE : View.GONE);
		// Check to see if divider line should be displayed
		if (leftEnabled && rightEnabled) {
			// The divider shows only when both buttons are visible.
			LinearLayout v = (LinearLayout)dialog.findViewById(R.id.buttonDivider);
			v.setVisibility(View.VISIBLE);
		} else {
			LinearLayout v = (LinearLayout)dialog.findViewById(R.id.buttonDivider);
			v.setVisibility(View.GONE);
		}
	}
	
	public void setHeaderVisible(boolean on) {
		dialog.findViewById(R.id.popup_header).setVisibility(on? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.header_separator).setVisibility(on? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.popup_msg_content).setVisibility(on? View.VISIBLE : View.GONE);
	}
}
