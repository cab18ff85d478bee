/*
 * Binds decommission links to rows, showing each label as text that opens the link's URL when
 * tapped. The view holder cached in the row's tag saves repeated view lookups, and the adapter's
 * context is kept in context2 so that LinkClickableSpan can start the browser from it.
 */
package app.notifications.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.hp.models.cloudservicemodel.Decommission.Link;
import com.hp.wearable.ferrari.R;

import java.util.Collection;

import device.ui.CollectionAdapter;

public class DecommissionLinkAdapter
        extends CollectionAdapter<Link> {
    public Context context2;

    public DecommissionLinkAdapter(Context context, Collection<Link> items, int mResourceId) {
        super(context, items, mResourceId);
        context2 = context;
    }

    @Override
    public void bindView(int position, View view) {
        DecommissionLinkHolder holder = (DecommissionLinkHolder) view
                .getTag();

        // The holder is built only the first time a row view is bound; later binds of the recycled
        // view reuse it.
        if (holder == null) {
            holder = new DecommissionLinkHolder();
            holder.linkLabel = (TextView) view
                    .findViewById(R.id.content_dialog_decommission_link_url_lbl);
            view.setTag(holder);
        }

        Link link = items.get(position);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(link.getLabel());
        // A link without a URL shows its label as plain text with no click target.
        if (link.getUrl() != null) {
            LinkClickableSpan linkClickableSpan = new LinkClickableSpan(this, link);
            spannableStringBuilder.setSpan(linkClickableSpan, 0, spannableStringBuilder.length(), 33);
        }
        holder.linkLabel.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what passes taps on to the span; without it the label would not
        // react.
        holder.linkLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class DecommissionLinkHolder {
        public TextView linkLabel;
    }
}
