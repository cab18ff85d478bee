/*
 * Hosts the legal acceptance screen. On a fresh start, onCreate adds LegalAcceptanceFragment when
 * isAccepted fails against the current WatchConfig, or when the intent forces a first-time
 * agreement. Back is blocked while that fragment is added with an empty back stack. Otherwise any
 * added fragment that implements BackHandler may consume back before the default handling runs.
 */
package com.hp.wearable_template_app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.WatchConfig;
import app.ui.base.BaseActivity;
import app.tutorial.legal.LegalAcceptanceFragment;

import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;

public class LegalDocumentsActivity extends BaseActivity {
    /**
     * A fragment returns true from handleBack when it has handled back itself.
     */
    public interface BackHandler {
        boolean handleBack();
    }
    
    public LegalAcceptanceFragment legalFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_documents);

        ActivityUtils.setupActionBar(LegalDocumentsActivity.this, getString(R.string.signin_legal_titletext), null, true);

        Boolean isFirstTimeLegalAgreement = getIntent().getBooleanExtra("isFirstTimeLegalAgreement", false);

        // After recreation the fragment manager restores fragments by itself, so adding here only
        // on a null state avoids a duplicate. legalFragment then stays null.
        if (savedInstanceState == null && (!isAccepted(this) || isFirstTimeLegalAgreement)) {
            legalFragment = new LegalAcceptanceFragment();
            FragmentManager fragMan = getSupportFragmentManager();
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            fragTransaction.add(R.id.frame_root, legalFragment);
            fragTransaction.commit();
        }
    }

    /**
     * The legal documents of this version and date (WatchConfig) were accepted on this phone.
     */
    public static boolean isAccepted(Context context) {
        SharedPreferences legal = context.getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE);
        // All three stored values must match. A false or absent acceptance flag fails the check
        // whatever the version and date are.
        return legal.getString("legal_docs_version", "").equals(WatchConfig.INSTANCE.legalDocsVersion)
                && legal.getString("legal_docs_date", "").equals(WatchConfig.INSTANCE.legalDocsDate)
                && legal.getBoolean("legal_docs_accepted", false);
    }

    @Override
    public void onBackPressed() {
        // The acceptance list itself can't be left with back (accept or decline it); a document
        // opened from it over the list (on the back stack) can.
        if (legalFragment != null && legalFragment.isAdded()
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return;
        }

        // The first BackHandler that returns true ends the loop, and default back is skipped.
        for (Fragment fragment: getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded()
                    && (fragment instanceof BackHandler)
                    && ((BackHandler) fragment).handleBack())
                    return;
        }
        super.onBackPressed();
    }
}
