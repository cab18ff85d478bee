/*
 * Turns decommission alert broadcasts into a dialog. The receiver is registered in onCreate and
 * unregistered in onDestroy; it fills blank message fields with defaults and passes the message to
 * showDecommissionAlert. That method keeps at most one ContentDialog in mDecommissionDialog and
 * shows it unless it is already showing or the activity is SplashActivity. Accepting the dialog
 * records the warning id in shared preferences and clears the field, and onResume also drops any
 * open dialog before asking DecommissionController to send its warning. setContentView installs an
 * optional toolbar and finds the loading overlay that showLoading and hideLoading toggle.
 */
package app.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.DataService2;
import app.decommission.DecommissionController;
import app.ui.dialog.ContentDialog;
import app.ui.views.DecommissionDialogView;

import com.google.gson.Gson;

import app.util.LogHelper;

import com.hp.models.cloudservicemodel.Decommission.Link;
import com.hp.models.cloudservicemodel.Decommission.Message;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Found by setContentView. It stays null for layouts without loading_overlay, and showLoading
     * and hideLoading then do nothing.
     */
    public FrameLayout loadingOverlay;

    /**
     * Holds at most one decommission dialog per activity; null means the next alert builds a new
     * one from its message.
     */
    public ContentDialog mDecommissionDialog;

    /**
     * Broadcast receiver that receives the DecommissionAlert broadcast action and is
     * triggered when new decommissioning popup message should be displayed.
     */
    public BroadcastReceiver decommissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing warning id extra becomes 0, and that value is what acceptance records.
            int warningId = intent.getIntExtra("DecommissionWarningId", 0);
            Message message = intent.getParcelableExtra("DecommissionMessage");
            // The application context supplies the default strings below.
            final Context context2 = getApplicationContext();

            // Set default title, text, caption and links if necessary.
            if (message == null) {
                message = new Message();
            }

            // Blank means null or only whitespace. Title, text and caption then take string
            // resources, while a blank callout becomes the empty string.
            if (message.getTitle() == null || "".equals(message.getTitle().trim())) {
                message.setTitle(context2.getString(R.string.decommission_default_title));
            }
            if (message.getCallout() == null || "".equals(message.getCallout().trim())) {
                message.setCallout("");
            }
            if (message.getText() == null || "".equals(message.getText().trim())) {
                message.setText(context2.getString(R.string.decommission_default_text));
            }
            if (message.getCaption() == null || "".equals(message.getCaption().trim())) {
                message.setCaption(context2.getString(R.string.decommission_default_caption));
            }
            if (message.getLinks() == null) {
                message.setLinks(new ArrayList<Link>());
            } else {
                // Remove links with blank labels or urls.
                for (int i = message.getLinks().size() - 1; i >= 0; i--) {
                    boolean isBlankLink = true;
                    Link l = message.getLinks().get(i);
                    // A link is kept only when its label and URL are both non-null and non-empty.
                    // Unlike the title, they are not trimmed, so a label of one space stays.
                    if ((l.getLabel() != null && !"".equals(l.getLabel())) && (l.getUrl() != null && !"".equals(l.getUrl()))) {
                        isBlankLink = false;
                    }

                    if (isBlankLink) {
                        message.getLinks().remove(i);
                    }
                }
            }

            // An emptied or missing list gets one default link, so the dialog is always given at
            // least one link.
            if (message.getLinks().size() == 0) {
                // No links so add a default link.
                message.getLinks().add(new Link(context2.getString(R.string.decommission_default_link_label), "http://www.vendor.example"));
            }

            // BaseActivity.this is the activity that registered the receiver, so the alert shows
            // over that screen.
            BaseActivity.showDecommissionAlert(BaseActivity.this, warningId, message);
        }
    };

    public static void showDecommissionAlert(BaseActivity activity, final int decommissionId, Message message) {
        // All dialog work runs on the UI thread, and exceptions while building or showing the
        // dialog are logged, not thrown.
        activity.runOnUiThread(() -> {
            try {
                // The check compares the exact class, so it matches SplashActivity itself and not
                // a subclass of it.
                if (activity.getClass() == SplashActivity.class) {
                    // The decommission alert cannot be displayed in the splash screen.
                    return;
                }

                // An existing dialog is reused as built, so a later alert's message and id do not
                // replace those of the first alert.
                if (activity.mDecommissionDialog == null) {
                    activity.mDecommissionDialog = new ContentDialog(activity, "", new DecommissionDialogView(activity.getApplicationContext(), message));
                    // The caption labels the one button that has an action; the second label and
                    // listener are passed as an empty string and null.
                    activity.mDecommissionDialog.setButtons(message.getCaption(),
                            view -> {
                                // Store this decommission id as accepted by the user.
                                DecommissionController dc = DecommissionController.getInstance();
                                List<String> storedValues = dc.getAcceptedWarnings();
                                String valueToStore = Integer.toString(decommissionId);
                                // The id is appended as a string with no duplicate check, and the
                                // whole list is then saved.
                                storedValues.add(valueToStore);
                                DataService2 dataService = dc.service.dataStorage.storage;
                                if (dataService.sharedPreferencesHelper == null) {
                                    // This throws out of the click handler before the inner try,
                                    // so nothing is saved.
                                    throw LogHelper.nullPointerError("DataService",
                                            "DataStorage, setAcceptedDecommissionWarnings() mSharedPreferencesHelper is null",
                                            "DataService DataStorage, setAcceptedDecommissionWarnings() mSharedPreferencesHelper is null");
                                }
                                try {
                                    String json = new Gson().toJson(storedValues);
                                    SharedPreferences preferences = dataService.sharedPreferencesHelper.preferences;
                                    if (preferences == null) {
                                        Log.e("DataService",
                                                "SharedPreferencesHelper, setAcceptedDecommissionWarnings() mSharedPreferences is null");
                                        throw new NullPointerException("DataService SharedPreferencesHelper, setAcceptedDecommissionWarnings() mSharedPreferences is null");
                                    }
                                    // The list is stored as a JSON array under
                                    // acceptedDecommissionWarnings. apply writes asynchronously,
                                    // and any exception in this block is logged, so the handler
                                    // still continues.
                                    preferences.edit().putString("acceptedDecommissionWarnings", json).apply();
                                } catch (Exception e) {
                                    LogHelper.logError(e, LogHelper.formatMessage("DataStorage, setAcceptedDecommissionWarnings exception: "),
                                            "DataService");
                                }
                                String.format("The warning message id: (%s) has been accepted by the user.", decommissionId);

                                if (!DecommissionController.getInstance().isNormalMode()) {
                                    DecommissionController.getInstance().syncOfflineState();
                                }

                                // Clearing the field lets the next alert build a fresh dialog with
                                // its own message.
                                activity.mDecommissionDialog = null;
                            },
                            "",
                            null);
                }

                // Check to be sure a popup dialog is not already showing.
                if (activity.mDecommissionDialog.dialog.isShowing()) {
                    return;
                }

                activity.mDecommissionDialog.dialog.show();

            } catch (Exception ex) {
                LogHelper.logError(ex, LogHelper.formatMessage("showDecommissionAlert.exception = "), "HomeActivity");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action is the package name plus ".DecommissionAlert". From API 33 it is registered
        // not exported; below, it needs a signature permission that only this app holds, so
        // other apps cannot deliver it.
        IntentFilter decommissionFilter = new IntentFilter(getApplicationContext().getPackageName() + ".DecommissionAlert");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.decommissionReceiver, decommissionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.decommissionReceiver, decommissionFilter, getPackageName() + ".DECOMMISSION_ALERT", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dismiss any decommission dialog that is still open.
        if (mDecommissionDialog != null) {
            // The field is cleared so the next alert builds a new dialog.
            mDecommissionDialog.dialog.dismiss();
            mDecommissionDialog = null;
        }

        // Runs on every resume, after any old dialog has been dropped.
        DecommissionController.getInstance().sendDecommissionWarning();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        hideLoading();
        // Unregisters the receiver registered in onCreate; the dialog below is dismissed but the
        // field is not cleared.
        this.unregisterReceiver(this.decommissionReceiver);

        // Dismiss the decommission dialog before the activity goes away.
        if (mDecommissionDialog != null) {
            mDecommissionDialog.dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void setContentView(final int layoutResId) {
        // After inflating the layout, a layout with toolbar_widget gets that toolbar installed
        // with an empty title. It throws IllegalStateException when the current action bar is
        // supplied by the window decor.
        getDelegate().setContentView(layoutResId);

        Toolbar toolbar = findViewById(R.id.toolbar_widget);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
        }

        // Looked up after every setContentView, so the overlay reference follows the current
        // layout.
        loadingOverlay = findViewById(R.id.loading_overlay);
    }

    public void hideLoading() {
        // Posted to the UI thread so it may be called from any thread; the null check runs when
        // the runnable executes.
        runOnUiThread(() -> {
            if (loadingOverlay == null) {
                return;
            }
            loadingOverlay.setVisibility(View.GONE);
        });
    }

    public void showLoading() {
        runOnUiThread(() -> {
            if (loadingOverlay == null) {
                return;
            }
            loadingOverlay.setVisibility(View.VISIBLE);
        });
    }
}
