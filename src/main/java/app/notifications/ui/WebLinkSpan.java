/*
 * Opens a legal document in a LegalViewerFragment when its span of terms text is tapped. The
 * entry's value is passed as the page address and its language field as the title. The fragment is
 * added over R.id.frame_root through the adapter's fragmentManager.
 */
package app.notifications.ui;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.terms.TermsData;
import app.tutorial.legal.LegalViewerFragment;

import com.hp.wearable.ferrari.R;

public class WebLinkSpan extends ClickableSpan {

    public final TermsAdapter adapter;
    public final TermsData.TermsItem link;

    public WebLinkSpan(TermsAdapter adapter, TermsData.TermsItem link) {
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public void onClick(@NonNull View view) {
        Bundle arg = new Bundle();
        arg.putString("WEB_URL", link.value);
        arg.putString("WEB_TITLE", link.language);

        /*
         * Actual opening of the legal doc.
         */
        Fragment fragment = new LegalViewerFragment();
        fragment.setArguments(arg);
        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
        // Using add rather than replace keeps the current screen beneath the viewer.
        transaction.add(R.id.frame_root, fragment);
        // Puts the transaction on the back stack without a name, then commits it
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
