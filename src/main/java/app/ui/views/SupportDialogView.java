/*
 * Builds the customer-support dialog body from a SupportContacts object. It inflates its layout
 * into itself and binds the same contact list twice: once to a phone-number list and once to an
 * email list, whose adapter also receives device details. It then writes an FAQ sentence whose
 * link part is a HelpLinkSpan. The short constructor passes null for every device detail.
 */
package app.ui.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notifications.ui.SupportContactAdapter;
import app.notifications.ui.SupportContactsAdapter;

import com.hp.models.dtos.SupportContacts;
import com.hp.wearable.ferrari.R;

public class SupportDialogView extends RelativeLayout {

    public SupportDialogView(Context context, SupportContacts contacts){
        super(context);
        populate(context, null, null, null, contacts);
    }

    public SupportDialogView(Context context, SupportContacts contacts, String manufacturerName, String modelName, String osVersion) {
        super(context);
        populate(context, manufacturerName, modelName, osVersion, contacts);

    }

    /**
     * inflate attaches the layout to this view, so each call adds another copy of the layout.
     * contacts must not be null.
     */
    public void populate(Context context, String manufacturerName, String modelName, String osVersion, SupportContacts contacts) {

        inflate(context, R.layout.content_dialog_support_info, this);

        SupportContactAdapter supportContactAdapter = new SupportContactAdapter(getContext(), contacts.getSupportContacts(), R.layout.list_item_support_phone);
        ListView listSupportPhone = (ListView) getRootView().findViewById(R.id.content_dialog_support_phone_ctn);
        listSupportPhone.setAdapter(supportContactAdapter);

        SupportContactsAdapter supportContactsAdapter = new SupportContactsAdapter(getContext(), manufacturerName, modelName, osVersion, contacts.getSupportContacts(), R.layout.list_item_support_email);
        ListView listSupportEmail = (ListView) getRootView().findViewById(R.id.content_dialog_support_email_ctn);
        listSupportEmail.setAdapter(supportContactsAdapter);

        final String linkText = context.getString(R.string.customer_support_alert_online_faq_button);
        String faqs = context.getString(R.string.customer_support_alert_visit_our);
        // The base format takes two strings, the lead-in first and the link text second.
        final String readyFormat = String.format(context.getString(R.string.support_dialog_faq_base), faqs, linkText);
        final Spannable sp = new SpannableStringBuilder(readyFormat);
        // The span runs from the first occurrence of the link text to the end of the text, so
        // anything after the link is clickable too. If the formatted text lacks the link text,
        // indexOf returns -1 and setSpan throws.
        final int firstIndex = sp.toString().indexOf(linkText);
        sp.setSpan(new HelpLinkSpan(this, context), firstIndex, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = ((TextView) findViewById(R.id.content_dialog_faq_text));
        textView.setText(sp, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is needed for taps to reach the ClickableSpan. Without it the link
        // text is inert.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
