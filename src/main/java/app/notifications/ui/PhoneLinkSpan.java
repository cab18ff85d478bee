/*
 * Makes a span of text open the phone dialer with a support contact's number when tapped, and
 * shows a toast instead when no app can handle the dial intent. It takes its Context from the
 * adapter that created it, and it draws without an underline.
 */
package app.notifications.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.hp.models.dtos.SupportContacts;
import com.hp.wearable.ferrari.R;

import app.util.ActivityUtils;

public class PhoneLinkSpan extends ClickableSpan {

    public final SupportContactAdapter adapter;
    public final SupportContacts.SupportContact contact;

    public PhoneLinkSpan(SupportContactAdapter adapter, SupportContacts.SupportContact contact) {
        this.adapter = adapter;
        this.contact = contact;
    }

    @Override
    public void onClick(@NonNull View view) {
        Context context = adapter.context4;
        String phone = contact.getPhone();
        Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // resolveActivity returns null when no installed activity handles ACTION_DIAL, as on
        // devices without telephony. Starting the intent then would throw
        // ActivityNotFoundException, so a message is shown instead.
        if (dialer.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(dialer);
        } else {
            ActivityUtils.showToast(context, context.getString(R.string.phone_not_configured_message));
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the link styling that the superclass applies, but removes the underline.
        ds.setUnderlineText(false);
    }
}
