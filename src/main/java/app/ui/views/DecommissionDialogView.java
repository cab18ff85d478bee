/*
 * Builds the body of a decommission notice from a Message. It inflates its layout into itself,
 * then fills the title and main text, shows the callout line only when it has text, and lists the
 * message's links through DecommissionLinkAdapter when there are any. All the work happens in the
 * constructor.
 */
package app.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notifications.ui.DecommissionLinkAdapter;

import com.hp.models.cloudservicemodel.Decommission.Message;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.NonScrollableListView;

public class DecommissionDialogView extends RelativeLayout {
    public Message message;

    public DecommissionDialogView(Context context, Message message) {
        super(context);
        this.message = message;

        inflate(context, R.layout.content_dialog_decommission_info, this);

        TextView title = ((TextView) findViewById(R.id.decommission_title));
        title.setText(this.message.getTitle());

        // The subtitle is made visible only for a non-empty callout. Otherwise it keeps the
        // visibility set in the inflated layout.
        if(this.message.getCallout() != null && !this.message.getCallout().isEmpty()){
            TextView subtitle = ((TextView) findViewById(R.id.decommission_subtitle));
            subtitle.setText(this.message.getCallout());
            subtitle.setVisibility(View.VISIBLE);
        }

        TextView text = ((TextView) findViewById(R.id.decommission_text));
        text.setText(this.message.getText());

        // getLinks() must not return null. An empty list leaves the link list without an adapter.
        if(this.message.getLinks().size() > 0) {

            DecommissionLinkAdapter decommissionLinkAdapter = new DecommissionLinkAdapter(getContext(), this.message.getLinks(), R.layout.list_item_decommission_links);
            // Looks the list up from the root view rather than from this layout, so the result
            // depends on the hierarchy this view is attached to.
            NonScrollableListView listDecommissionLinks = (NonScrollableListView) getRootView().findViewById(R.id.content_dialog_decommission_links_ctn);
            listDecommissionLinks.setAdapter(decommissionLinkAdapter);
        }
    }

}
