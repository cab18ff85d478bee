/*
 * Runnable that focuses the given EditText and asks the input method to show the soft keyboard for
 * it.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Implementation of Runnable class to show keyboard for {@link #editText}
 */
public final class ShowKeyboardTask implements Runnable {
	public final EditText editText;

	public ShowKeyboardTask(EditText editText) {this.editText = editText;}

	@Override public void run() {
		// Focus comes first because showSoftInput acts on the focused view.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
