package com.hp.wearable_template_app.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.settings.WatchConfig;
import app.ui.base.BaseActivity;
import app.tutorial.legal.LegalAcceptanceFragment;

import b.l.a.a_2;
import b.l.a.k;
import b.l.a.s;

import c.d.a.b.d.m.u;

import com.hp.wearable.ferrari.R;

/**
 * Shows LegalAcceptanceFragment when stored acceptance is stale. Back is offered to BackHandler
 * fragments before the app exits.
 */
public class LegalDocumentsActivity extends BaseActivity {
    public interface BackHandler {
        boolean handleBack();
    }
    
    public LegalAcceptanceFragment legalFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_documents);

        u.a(LegalDocumentsActivity.this, getString(R.string.signin_legal_titletext), null, true);

        String legalDocsVersion = this.getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE).getString("legal_docs_version", "");
        // Despite its name, this holds the stored "legal_docs_date" value compared with
        // legalDocsDate.
        String legalDocsCountry = this.getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE).getString("legal_docs_date", "");
        Boolean accepted = this.getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE).getBoolean("legal_docs_accepted", false);
        Boolean isFirstTimeLegalAgreement = getIntent().getBooleanExtra("isFirstTimeLegalAgreement", false);

        // The fragment is added only on a fresh start. After recreation legalFragment stays null
        // and back relies on the fragment loop below.
        if (savedInstanceState == null && (!legalDocsVersion.equals(WatchConfig.INSTANCE.legalDocsVersion) || !legalDocsCountry.equals(WatchConfig.INSTANCE.legalDocsDate) || !accepted || isFirstTimeLegalAgreement)) {
            legalFragment = new LegalAcceptanceFragment();
            k fragMan = (k) l();
            s fragTransaction = new a_2(fragMan);
            fragTransaction.a(R.id.frame_root, legalFragment);
            fragTransaction.a();
        }
    }

    @Override
    public void onBackPressed() {
        if (legalFragment != null && legalFragment.y()) {
            return;
        }

        // The first BackHandler fragment returning true consumes back. Otherwise the app exits.
        for (Fragment fragment: l().a()) {
            if (fragment.y()
                    && (fragment instanceof BackHandler)
                    && ((BackHandler) fragment).handleBack())
                    return;
        }
        AppExitHelper.exit();
    }
}
