/*
 * Help screen that binds MainService to show the watch serial number and a combined watch-and-app
 * version, and routes button clicks to HelpViewerActivity, a support-contact dialog or
 * DebugActivity. The serial and version strings are built in onServiceConnected and posted to the
 * UI thread through setSupportInfo. The viewer is opened in one of two ways. The user guide and
 * FAQ buttons pass a resolved URL. The terms-of-use and privacy-policy buttons pass no URL, only a
 * DocumentId with the JSON flag set. Opening DebugActivity requires ActivityUtils.isDebuggable to
 * return true plus five taps within 2000 ms of the first.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.util.ActivityUtils;
import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.cloud.auth.SupportContactService;
import app.timeout.LocaleHelper;
import app.settings.WatchConfig;
import app.ui.base.LocationPermissionActivity;
import app.ui.dialog.ContentDialog;
import app.ui.views.SupportDialogView;

import com.hp.models.dtos.SupportContacts;
import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import kotlin.Unit;

import java.util.Locale;

public class HelpActivity extends LocationPermissionActivity {

    public TextView serialNumberView, firmwareVersionView;

    /**
     * Time, from System.currentTimeMillis, of the first tap in the current debug-tap sequence.
     */
    public long debugTapStart;
    /**
     * Taps counted in the current sequence. It is reset to 0 when DebugActivity opens, or when a
     * tap arrives more than 2000 ms after the sequence started.
     */
    public int debugTapCount;

    public MainService mainService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ActivityUtils.setupActionBar(this,getString(R.string.help_navbar_titletext),null,true);

        this.serialNumberView = findViewById(R.id.textview_serial_number);
        this.firmwareVersionView = findViewById(R.id.textview_firmware_version);

        // bind MainService
        Intent service = new Intent(this, MainService.class);
        getApplicationContext().bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void  onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unbinds whether or not the connection arrived, so the binding made in onCreate is
        // always released.
        getApplicationContext().unbindService(serviceConnection);
        // Cleared so that nothing in this activity keeps using the service after unbinding.
        this.mainService = null;
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////

    // show support info; should run at UI thread
    public void setSupportInfo(String serial, String version) {
        // Receives the serial number and the "watch / app" version text built in
        // onServiceConnected.
        this.serialNumberView.setText(serial);
        this.firmwareVersionView.setText((version));
    }

    public void onUserGuideButtonClick(View v) {
        LocaleHelper loc = LocaleHelper.getInstance();
        // The configured guide URL goes through LocaleHelper.resolveLocalizedFormat before being
        // passed as KEY_HELP_URL, with JSON lookup turned off.
        String url = loc.resolveLocalizedFormat(WatchConfig.INSTANCE.offlineUserGuideUrl);

        Intent intent = new Intent(this, HelpViewerActivity.class);

        intent.putExtra("KEY_HELP_TITLE", getString(R.string.help_userguide_titletext));
        intent.putExtra("KEY_HELP_URL", url);
        intent.putExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", false);
        // Among the shown buttons, only the user guide logs an analytics screen event.
        Analytics.instance.logEvent(this, AnalyticsEvent.SCREEN_USER_GUIDE);

        startActivity(intent);
    }
    public void onOnlineFaqClick(View v) {
        String url;

        // With no offlineFaqsUrl, onlineFaqsUrl receives the locale tag as its single argument. Otherwise
        // offlineFaqsUrl is localized the same way as the guide URL.
        if (WatchConfig.INSTANCE.offlineFaqsUrl == null) {
            String localeStr;
            LocaleHelper loc = LocaleHelper.getInstance();
            localeStr = loc.getLocaleTag();

            // The locale tag replaces the first format specifier. Example: a pattern "base/%s/faq"
            // with tag T gives "base/T/faq". A pattern without a specifier comes back unchanged,
            // and a null onlineFaqsUrl throws.
            url = String.format(WatchConfig.INSTANCE.onlineFaqsUrl, localeStr);

        } else {
            LocaleHelper loc = LocaleHelper.getInstance();
            url = loc.resolveLocalizedFormat(WatchConfig.INSTANCE.offlineFaqsUrl);
        }

        Intent intent = new Intent(this, HelpViewerActivity.class);
        intent.putExtra("KEY_HELP_TITLE", getString(R.string.customer_support_help_online_faqs));
        intent.putExtra("KEY_HELP_URL", url);
        intent.putExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", false);

        startActivity(intent);
    }
    public void onTermOfUseButtonClick(View v) {
        Intent intent = new Intent(this, HelpViewerActivity.class);
        intent.putExtra("KEY_HELP_TITLE", getString(R.string.help_termsofuse_titletext));
        // The flag is true and no KEY_HELP_URL is sent, so the page is identified only by
        // KEY_HELP_DOC_ID.
        intent.putExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", true);
        intent.putExtra("KEY_HELP_DOC_ID", DocumentId.TOU.docId);
        startActivity(intent);
    }
    public void onPrivacyPolicyButtonClick(View v) {
        Intent intent = new Intent(this, HelpViewerActivity.class);
        intent.putExtra("KEY_HELP_TITLE", getString(R.string.help_privacypolicy_titletext));
        intent.putExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", true);
        // Same pattern as the terms-of-use button, differing only in the title and DocumentId.PP.
        intent.putExtra("KEY_HELP_DOC_ID", DocumentId.PP.docId);
        startActivity(intent);
    }


    public void onCustomerSupportButtonClick(View v) {
        // hideLoading is called only from the callback below, so the indicator stays up until
        // support contacts are delivered.
        showLoading();

        /*
            Workflow: (1) Get support contact (2) Hiding loading and show dialog
         */

        SupportContactService.loadSupportContacts(
            this,
            (SupportContacts supportContacts) -> {
            hideLoading();

            // The dialog body is a SupportDialogView built from the contacts the callback
            // received.
            ContentDialog contentDialog = new ContentDialog(
                this,
                getString(R.string.customer_support_help_label),
                new SupportDialogView(this, supportContacts)
            );

            contentDialog.dialog.show();
            // The callback has a Kotlin function type, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    public void onDebugClick(View v) {
        // Taps are ignored unless ActivityUtils.isDebuggable returns true for the application context.
        if (!ActivityUtils.isDebuggable(getApplicationContext())) {
            return;
        }

        // The pre-increment makes the first tap of a sequence record its start time.
        if (++debugTapCount == 1) {
            debugTapStart = System.currentTimeMillis();
        }
        // Example: taps at 0, 400, 800, 1200 and 1600 ms reach a count of 5 within 2000 ms, so
        // DebugActivity opens and the count resets. If the fifth tap comes at 2100 ms instead, the
        // else branch resets the count without opening anything, and that tap does not start a new
        // sequence.
        if (debugTapCount >= 5 && (System.currentTimeMillis() - debugTapStart) <= 2000) {
            startActivity(new Intent(this, DebugActivity.class));
            debugTapCount = 0;
        } else if ((System.currentTimeMillis() - debugTapStart) > 2000) {
            debugTapCount = 0;
        }
    }

    public enum DocumentId {
        /**
         * Each constant carries the document id string sent as KEY_HELP_DOC_ID.
         */
        TOU("32"), PP("33");

        public final String docId;
        private DocumentId(String id) {
            docId = id;
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mainService = binder.getService();
            if (mainService != null) {
                String serialNumber = mainService.getSerialNumber();
                String version;
                // When ActivityUtils.hasSoftwareRevision accepts the paired model id, the version is "attr3-attr4"; otherwise it
                // is attr4 alone.
                if (ActivityUtils.hasSoftwareRevision(mainService.getPairedWatchModelId())) {
                    version = String.format("%s-%s", mainService.getMcuVersion(),
                            mainService.getBleVersion());
                } else {
                    version = String.format("%s", mainService.getBleVersion());
                }

                String app_version = "";
                int app_buildnum = 0;
                try {
                    // If the package lookup fails, the defaults "" and 0 give an app version of
                    // ".0". Example: versionName "2.1" with versionCode 45 gives "2.1.45".
                    app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    app_buildnum = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("HLP010", "mMainService.getPackageInfo.GetFailed.UseDefault");
                }
                // Locale.US keeps the build number in plain ASCII digits whatever the device
                // locale.
                String appVersion = String.format(Locale.US, "%s.%d", app_version, app_buildnum);
                // Adds " (D)" when ActivityUtils.isDebuggable returns true for this activity.
                String debugString = ActivityUtils.isDebuggable(HelpActivity.this)? " (D)":"";

                // Example: a watch version "V" and an app version "2.1.45" on a debuggable build
                // give "V / 2.1.45 (D)".
                String versionText = String.format("%s / %s", version, appVersion + debugString);
                final String copySerialCode = serialNumber;
                final String copyVersionText = versionText;
                runOnUiThread(() -> setSupportInfo(copySerialCode, copyVersionText));
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The text already shown stays as it was last set.
            mainService = null;
        }
    };
}
