/*
 * Shows a popup chosen by the ServiceEvent ordinal in the ActionType extra, defaulting to
 * START_SHOW_PROGRESS. Progress events show a spinner that cannot be cancelled. Dismiss events
 * finish at once. Error and session events show an AlertPopup whose buttons finish the activity.
 * Only COMMAND_ACTION_ERROR and WATCH_CONNECT_FAILED bind MainService, which the retry button
 * uses. The popup is held in a static field shared by all instances, and the session and
 * server-error cases dismiss any earlier one before replacing it.
 */
package com.hp.wearable_template_app.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.AlertPopup;

import com.hp.controller.MainService;
import com.hp.controller.MainService.LocalBinder;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

public class MessageDialogActivity extends AppCompatActivity {
    public ProgressDialog progressDialog;
    /**
     * Static, so it outlives one instance. onDestroy cancels it and clears it.
     */
    public static AlertPopup messageDialog;
    public MainService.ServiceEvent actionType;
    /**
     * Used as both width and height of the warning icon.
     */
    public int dialogIconSize = 40;
    public MainService mainService;
    /**
     * Result of bindService; it decides whether onDestroy unbinds.
     */
    public boolean bound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra indexes values() by ordinal, so a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        actionType = MainService.ServiceEvent.values()[getIntent().getIntExtra("ActionType", MainService.ServiceEvent.START_SHOW_PROGRESS.ordinal())];
        switch (actionType) {
            case START_SHOW_PROGRESS:
            case STEPS_FETCH_START:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(this, android.app.AlertDialog.THEME_TRADITIONAL);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The no-title feature is requested before show() builds the window.
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                progressDialog.show();

                ProgressBar progressBar = new ProgressBar(this);
                progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_bar_animation, null));
                // Content is replaced after show() so that only the animated ProgressBar drawable
                // appears.
                progressDialog.setContentView(progressBar);
                
                break;
            // Shows nothing and finishes at once.
            case DISMISS_PROGRESS:
            case STEPS_FETCH_COMPLETE:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
                break;
            case COMMAND_ACTION_ERROR:
                String dialogTitle = getResources().getString(R.string.command_response_action_error_type);
                String dialogMessage = getResources().getString(R.string.command_response_action_error_message);

                if (messageDialog != null) {
                    messageDialog = null;
                }
                messageDialog = new AlertPopup(this);
                messageDialog.setIcon(R.drawable.ic_warning, dialogIconSize, dialogIconSize);
                messageDialog.setTitle(dialogTitle);
                messageDialog.setContent(dialogMessage);
                // Cancel hides and finishes. Retry restarts steps monitoring only if the service
                // has connected by the time it is tapped, then finishes either way.
                messageDialog.setButtons(getResources().getString(R.string.btn_cancel), view -> {
                    messageDialog.dialog.hide();
                    finish();
                }, getResources().getString(R.string.btn_retry), view -> {
                    if (this.mainService != null) {
                        this.mainService.startStepsMonitoring();
                    }
                    messageDialog.dialog.hide();
                    finish();
                });
                messageDialog.show();
                Intent mainServiceIntent = new Intent(this, MainService.class);
                // Bound only so Retry can reach the service. The result sets bound for onDestroy.
                bound = this.getApplicationContext().bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                break;
            case WATCH_CONNECT_FAILED:
                if (messageDialog != null) {
                    messageDialog = null;
                }
                messageDialog = new AlertPopup(this);
                messageDialog.setIcon(R.drawable.ic_warning, dialogIconSize, dialogIconSize);
                messageDialog.setContent(getString(R.string.home_message_connect_failed_content));
                messageDialog.setButtons(getString(R.string.btn_OK), view -> {
                    messageDialog.dialog.hide();
                    finish();
                }, null, null);
                messageDialog.show();
                Intent mainServiceIntent2 = new Intent(this, MainService.class);
                bound = this.getApplicationContext().bindService(mainServiceIntent2, serviceConnection, Context.BIND_AUTO_CREATE);
                break;
            case SESSION_EXPIRE: {
                // When true, OK also opens login with CLEAR_TOP and NEW_TASK. The server-error
                // case below sets it false, so OK only finishes.
                boolean isReconnectRequired = true;
                String title = getString(R.string.access_tokken_session_expired_message_title);
                String body = getString(R.string.access_tokken_session_expired_message_body);
                // onCreate already runs on the UI thread, so runOnUiThread runs this block right
                // away.
                runOnUiThread(() -> {
                    if (messageDialog != null) {
                        messageDialog.dismiss();
                        messageDialog = null;
                    }
                    messageDialog = new AlertPopup(this);
                    messageDialog.setTitle(title);
                    messageDialog.setContent(body);
                    messageDialog.setButtons(getString(R.string.btn_OK), view -> {
                        // Cleared before finishing so onDestroy does not cancel it a second time.
                        messageDialog.dialog.cancel();
                        messageDialog = null;
                        finish();
                        if (isReconnectRequired) {
                            Intent startIntent = new Intent(this, LoginWithSocialActivity.class);
                            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startIntent);
                            finish();
                        }
                    }, null, null);
                    messageDialog.show();
                });
                break;
            }
            case GENERAL_SERVER_ERROR_CLOSE_APP: {
                boolean isReconnectRequired = false;
                String title = getString(R.string.internet_error_title);
                String body = getString(R.string.reload_data_message);
                runOnUiThread(() -> {
                    if (messageDialog != null) {
                        messageDialog.dismiss();
                        messageDialog = null;
                    }
                    messageDialog = new AlertPopup(this);
                    messageDialog.setTitle(title);
                    messageDialog.setContent(body);
                    messageDialog.setButtons(getString(R.string.btn_OK), view -> {
                        messageDialog.dialog.cancel();
                        messageDialog = null;
                        finish();
                        if (isReconnectRequired) {
                            Intent startIntent = new Intent(this, LoginWithSocialActivity.class);
                            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startIntent);
                            finish();
                        }
                    }, null, null);
                    messageDialog.show();
                });

                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only the error dialogs bind; their binding is released whether or not it connected.
        if (bound) {
            bound = false;
            this.getApplicationContext().unbindService(serviceConnection);
        }
        // Cancels the shared popup even if a later instance created it.
        if (messageDialog != null) {
            messageDialog.cancel();
            messageDialog = null;
        }
        // Dismissed here so the dialog window is not left attached after the activity is
        // destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The same in-process LocalBinder cast as the other activities. mainService stays null
            // until this runs.
            LocalBinder mLocalBinder = (LocalBinder) serviceBinder;
            mainService = mLocalBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
        }
    };

    @Override
    public void onBackPressed() {
        // Back always runs the default back handling. For SESSION_EXPIRE the login screen also
        // starts before finishing.
        super.onBackPressed();
        if (actionType == MainService.ServiceEvent.SESSION_EXPIRE) {
            Intent startIntent = new Intent(this, LoginWithSocialActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
            finish();
        }
        finish();
    }
}
