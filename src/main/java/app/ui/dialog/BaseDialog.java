/*
 * Holds the Dialog that subclasses create; dpToPx converts dp to pixels with that dialog's display
 * metrics, so it needs the dialog set first.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.util.TypedValue;

/**
 * Base class for dialogs.
 */
public abstract class BaseDialog {
    public Dialog dialog;

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                dialog.getContext().getResources().getDisplayMetrics());
    }
}
