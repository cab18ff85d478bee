/*
 * Makes a decommission link label clickable: a tap opens the link's URL with an ACTION_VIEW intent
 * through the owning adapter's context, and a toast is shown if no app can handle it. The label
 * keeps the span's link styling but is drawn without an underline.
 */
package app.notifications.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.hp.models.cloudservicemodel.Decommission.Link;
import com.hp.wearable.ferrari.R;

import app.util.ActivityUtils;

public class LinkClickableSpan extends ClickableSpan {
    public final DecommissionLinkAdapter owner;
    public final Link link;

    public LinkClickableSpan(DecommissionLinkAdapter owner, Link link) {
        this.owner = owner;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        DecommissionLinkAdapter owner = this.owner;
        Context context = owner.context2;
        String uri = link.getUrl();
        // The URL is parsed as is; DecommissionLinkAdapter attaches this span only to links with a
        // non-null URL.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
        intent.addFlags(268435456);
        // With no package set, the system may pick any app that handles the URL.
        intent.setPackage((String) null);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ActivityUtils.showToast(context, context.getString(R.string.no_browser_configured));
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
