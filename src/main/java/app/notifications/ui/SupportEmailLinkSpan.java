/*
 * Opens an email to a support address when its label is tapped, prefilled with a subject and a
 * body that describes the phone, watch and app. The body starts from a formatted three-line text.
 * It then gains one line per device field that the owning SupportContactsAdapter captured,
 * skipping null fields. If no app can handle the email, a toast is shown instead.
 */
package app.notifications.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.hp.models.dtos.SupportContacts;
import com.hp.wearable.ferrari.R;

import app.util.ActivityUtils;

public class SupportEmailLinkSpan
        extends ClickableSpan {
    public final SupportContactsAdapter owner;
    public final SupportContacts.SupportContact contact;

    public SupportEmailLinkSpan(SupportContactsAdapter owner, SupportContacts.SupportContact contact) {
        this.owner = owner;
        this.contact = contact;
    }

    @Override
    public void onClick(View view) {
        // The base format receives the three fixed body lines in order.
        StringBuilder emailBody = new StringBuilder(String.format(
                owner.context3.getString(R.string.email_format_base),
                owner.context3.getString(R.string.customer_support_email_body_first_line),
                owner.context3.getString(R.string.customer_support_email_body_second_line),
                owner.context3.getString(R.string.customer_support_email_body_third_line)));

        // Each field line is a newline, its label, a space and the value, so the body grows one
        // line per known field in a fixed order.
        if (owner.phoneType != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_phone_type));
            emailBody.append(" ").append(owner.phoneType);
        }

        if (owner.manufacturer != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_phone_manufacturer));

            // Only the first letter is uppercased: samsung becomes Samsung.
            emailBody.append(" ").append(owner.manufacturer
                    .substring(0, 1).toUpperCase() + owner.manufacturer
                    .substring(1));
        }

        if (owner.model != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_phone_model));
            emailBody.append(" ").append(owner.model);
        }

        if (owner.osVersion != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_os_version));
            emailBody.append(" ").append(owner.osVersion);
        }

        if (owner.watchSerial != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_watch_serial_number));
            emailBody.append(" ").append(owner.watchSerial);
        }

        if (owner.firmwareVersion != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_fw_version));
            emailBody.append(" ").append(owner.firmwareVersion);
        }

        if (owner.appVersion != null) {
            emailBody.append('\n');
            emailBody.append(owner.context3
                    .getString(R.string.customer_support_email_body_app_version));
            emailBody.append(" ").append(owner.appVersion);
        }

        Context context = owner.context3;
        String email = contact.getEmail();
        String subject = owner.context3.getString(R.string.customer_support_email_subject);
        String body = emailBody.toString();
        // SENDTO with a bare mailto: URI limits the choice to email apps; the address goes in
        // EXTRA_EMAIL as a one-element array rather than in the URI.
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", body);
        // Checking resolveActivity first avoids starting an intent that nothing can handle; that
        // case shows a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ActivityUtils.showToast(context, context.getString(R.string.email_not_configured_message));
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass sets the link colour; only the underline is then removed.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
