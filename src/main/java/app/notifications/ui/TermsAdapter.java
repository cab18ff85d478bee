/*
 * Binds each terms entry to a row with an agreement checkbox and a label whose placeholders become
 * tappable links. Checking or unchecking a box sets that item's enabled flag. It then tells every
 * registered ResultCallback whether all items are now enabled. Placeholders in the title are
 * replaced by each entry's url text, and a WebLinkSpan over that text opens the document through
 * the shared fragmentManager.
 */
package app.notifications.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.terms.ResultCallback;
import app.terms.TermsData;
import app.util.LogHelper;

import device.ui.CollectionAdapter;

import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TermsAdapter extends CollectionAdapter<TermsData> {

    /**
     * Each link click begins its own transaction on this manager.
     */
    public FragmentManager fragmentManager;
    /**
     * Callers add to this list. Each callback receives true only when every item is enabled, and
     * also true when the collection is empty.
     */
    public List<ResultCallback> listeners = new ArrayList<>();

    public TermsAdapter(@NonNull Context context, @NonNull Collection<TermsData> items, @LayoutRes int layoutResId, FragmentManager fragmentManager) {
        super(context, items, layoutResId);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void bindView(int position, @NonNull View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.agreeCheckBox = view.findViewById(R.id.agreeTerms_cbx);
            holder.termsLabel = view.findViewById(R.id.terms_lbl);
            view.setTag(holder);
        }

        // Get the data object.
        TermsData data = items.get(position);
        if (data != null) {
            if (holder.agreeCheckBox != null) {
                // The old listener is removed first. Otherwise setChecked on a recycled view would
                // fire it and overwrite the flag of the item the view showed before.
                holder.agreeCheckBox.setOnCheckedChangeListener(null);
                holder.agreeCheckBox.setChecked(data.enabled);
                // The row position is stored on the checkbox tag because the view is reused for
                // other rows. The listener reads it back at click time.
                holder.agreeCheckBox.setTag(position);
                holder.agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    int pos = (int) buttonView.getTag();
                    TermsData item = items.get(pos);
                    item.enabled = isChecked;

                    boolean enable = true;
                    // ANDs every flag, so one unchecked item makes the result false.
                    for (TermsData termsData : items) {
                        enable &= (termsData.enabled);
                    }
                    for (ResultCallback listener : listeners) {
                        listener.onResult(enable);
                    }

                });
            }

            if (holder.termsLabel != null) {
                String html = data.title;
                for (TermsData.TermsItem dada : data.entries) {
                    // Each placeholder built from "#" and the entry name is replaced by the
                    // entry's url. For example, "Read #privacy" with url "Privacy Policy" becomes
                    // "Read Privacy Policy".
                    html = html.replace(LogHelper.wrap("#").append(dada.name).toString(), dada.url);
                }

                SpannableString ssb = new SpannableString(html);
                for (TermsData.TermsItem dada : data.entries) {
                    WebLinkSpan clickableSpan = new WebLinkSpan(this, dada);
                    // indexOf finds only the first occurrence, so url text that appears twice is
                    // linked only at its first place.
                    int start = html.indexOf(dada.url);
                    ssb.setSpan(clickableSpan, start, start + dada.url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The movement method is needed for the spans to receive taps.
                holder.termsLabel.setMovementMethod(LinkMovementMethod.getInstance());
                holder.termsLabel.setText(ssb);
            }
        }
    }

    /**
     * Holds the views for list items rendered by this adapter.
     */
    public static class ViewHolder {
        public TextView termsLabel;
        public CheckBox agreeCheckBox;
    }
}
