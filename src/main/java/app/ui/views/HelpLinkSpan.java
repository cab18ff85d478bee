/*
 * Acts as the clickable span for the FAQ link in the support dialog. A tap opens the online FAQ
 * URL, formatted with the current locale tag, in an external viewer when no offline FAQ URL is
 * configured. Otherwise it opens the localized offline URL in HelpViewerActivity. The link keeps
 * the default span styling without an underline.
 */
package app.ui.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.util.ActivityUtils;
import app.settings.WatchConfig;
import app.timeout.LocaleHelper;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.HelpViewerActivity;

public class HelpLinkSpan extends ClickableSpan {

    public final SupportDialogView dialogView;
    public final Context context;

    public HelpLinkSpan(SupportDialogView dialogView, Context context){
        this.dialogView = dialogView;
        this.context = context;
    }


    @Override
    public void onClick(View v) {
        if (WatchConfig.INSTANCE.offlineFaqsUrl == null) {
            // open the online FAQs in an external browser
            // onlineFaqsUrl takes the locale tag, as HelpActivity's FAQ button fills it in
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(WatchConfig.INSTANCE.onlineFaqsUrl, LocaleHelper.getInstance().getLocaleTag())));
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(null);
            // With no app able to view the URL, a toast is shown instead of letting
            // ActivityNotFoundException escape.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ActivityUtils.showToast(context, context.getString(R.string.no_browser_configured));
            }
        } else {
            String helpPageURL = LocaleHelper.getInstance().resolveLocalizedFormat(WatchConfig.INSTANCE.offlineFaqsUrl);
            Intent intent = new Intent(context, HelpViewerActivity.class);
            intent.putExtra("KEY_HELP_TITLE", context.getString(R.string.customer_support_help_online_faqs));
            intent.putExtra("KEY_HELP_URL", helpPageURL);
            intent.putExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", false);
            context.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Keeps the link color applied by ClickableSpan and then turns off only the underline.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
