/*
 * Lists support email contacts, each shown as a region label and an address that starts a
 * prefilled support email when tapped. The constructor captures the phone type, OS version,
 * manufacturer, model, app version, watch serial and firmware version once. SupportEmailLinkSpan
 * reads these from this adapter at tap time to build the email body. Fields that could not be
 * determined stay null and are left out of that body.
 */
package app.notifications.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.hp.models.dtos.SupportContacts;
import com.hp.wearable.ferrari.R;

import java.util.Collection;
import java.util.Locale;

import device.ui.CollectionAdapter;

public class SupportContactsAdapter
        extends CollectionAdapter<SupportContacts.SupportContact> {
    public Context context3;
    public String phoneType;
    public String osVersion;
    public String manufacturer;
    public String model;
    public String appVersion;
    public String watchSerial;
    public String firmwareVersion;

    public SupportContactsAdapter(
            Context context,
            String watchSerial,
            String fwVersion,
            String fwBuild,
            Collection<SupportContacts.SupportContact> items,
            int resourceId) {
        super(context, items, resourceId);
        context3 = context;
        phoneType = context.getString(R.string.phone_type_android);

        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;

        try {
            appVersion = String.format(
                    Locale.US,
                    "%s.%d",
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName,
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        this.watchSerial = watchSerial;

        // Version 1.2 with build 345 gives 1.2-345, a build alone gives 345, and a version without
        // a build leaves firmwareVersion null.
        if (fwVersion != null && fwBuild != null) {
            this.firmwareVersion = String.format(Locale.US, "%s-%s", fwVersion, fwBuild);
        } else if (fwBuild != null) {
            this.firmwareVersion = String.format(Locale.US, "%s", fwBuild);
        }
    }

    @Override
    public void bindView(int position, View view) {
        SupportContactHolder holder = (SupportContactHolder) view
                .getTag();

        // The holder is created and cached in the tag the first time a row view is bound.
        if (holder == null) {
            holder = new SupportContactHolder();
            holder.emailLabel = (TextView) view
                    .findViewById(R.id.content_dialog_email_lbl);
            view.setTag(holder);
        }

        SupportContacts.SupportContact supportContact = items.get(position);

        String format = context3.getString(R.string.support_dialog_email_base);

        // Region label shown in front of the support address
        String supportLabel;
        // The location is uppercased, so "us" and "Us" also match; an unknown region gets an empty
        // label.
        switch (supportContact.getLocation().toUpperCase()) {
            case "US":
                supportLabel = context3.getString(R.string.customer_support_alert_email_support_us);
                break;
            case "UK":
                supportLabel = context3.getString(R.string.customer_support_alert_email_support_uk);
                break;
            case "INDIA":
                supportLabel = context3.getString(R.string.customer_support_alert_email_support_india);
                break;
            default:
                supportLabel = "";
                break;
        }

        // The format string receives the label first and then the address.
        String text = String.format(
                format,
                supportLabel,
                supportContact.getEmail());

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // The span starts at the first occurrence of the address and runs to the end of the text,
        // so anything the format places after the address is clickable too.
        int index = spannableStringBuilder.toString().indexOf(supportContact.getEmail());
        SupportEmailLinkSpan linkSpan = new SupportEmailLinkSpan(this, supportContact);
        spannableStringBuilder.setSpan(linkSpan, index, spannableStringBuilder.length(), 33);
        holder.emailLabel.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        holder.emailLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class SupportContactHolder {
        public TextView emailLabel;
    }
}
