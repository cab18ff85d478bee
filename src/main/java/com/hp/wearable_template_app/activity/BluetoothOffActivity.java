/*
 * A screen shown while Bluetooth is off, explaining that it must be turned on. It closes itself
 * once the default adapter reports Bluetooth enabled, checking on every resume and on back, the
 * action-bar button or retry. Back does not leave the screen while Bluetooth stays off, and on a
 * device with no adapter the screen never closes itself.
 */
package com.hp.wearable_template_app.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseActivity;

import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;

public class BluetoothOffActivity extends BaseActivity {

    /**
     * When clicked, it opens the system Bluetooth settings and closes this screen. Its link colour
     * comes from the font_secondary_type resource.
     */
    private ClickableSpan spanClickable = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);

            BluetoothOffActivity.this.finish();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.font_secondary_type));
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back closes the screen only when Bluetooth is on.
        finishIfBluetoothEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_off);

        ActivityUtils.setupActionBar(this, getString(R.string.pairing_navtitle),
                (v) -> finishIfBluetoothEnabled(), true);

        TextView bluetoothOffDescriptionTextView = (TextView) findViewById(R.id.textview_bluetooth_off_descr);
        SpannableString spannableIt = new SpannableString(getString(R.string.bluetooth_off_content));

        SpannableString spannableSettings = new SpannableString(getString(R.string.home_navbar_settings_titletext));

        // The LinkMovementMethod below lets any clickable spans in the text respond to taps.
        bluetoothOffDescriptionTextView.setText(TextUtils.concat(spannableIt,"",""));
        bluetoothOffDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the user returning from Bluetooth settings with the radio now on.
        finishIfBluetoothEnabled();
    }

    public final void finishIfBluetoothEnabled() {
        // A null adapter means the device has no Bluetooth, and the screen then stays open.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            finish();
        }
    }

    public void onRetryClicked(View view) {
        finishIfBluetoothEnabled();
    }
}
