/*
 * Shows the latest legal terms for acceptance and records the user's choice. On view creation it
 * binds to MainService. Once connected, LegalServiceConnection takes the TermsController from the
 * service. In normal mode with no access token, it sends the user to the splash screen; otherwise
 * it builds one TermsData per updated term for a TermsAdapter, which can reach onResult to enable
 * the accept button. In normal mode, accept and decline send per-term statuses from
 * buildLegalDocsStatus. Outside it, accept sets up stand-alone use and decline leaves stand-alone
 * mode. The service binding and the adapter listener are released in onDestroy.
 */
package app.tutorial.legal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.ActivityUtils;

import app.data.dao.AccessTokenDao;
import app.data.sql.SqlStatements;
import app.decommission.DecommissionController;
import app.notifications.ui.TermsAdapter;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.sync.NodeRegisterHelper;
import app.terms.ResultCallback;
import app.terms.TermsController;
import app.terms.TermsData;
import app.timeout.LocaleHelper;
import app.ui.base.BaseActivity;

import com.facebook.login.LoginManager;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.LegalDocsStatus;
import com.hp.models.cloudservicemodel.TermsAndConditionsJSON;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.WearableTemplateApplication;
import com.hp.wearable_template_app.activity.ConnectYourWatchActivity;
import com.hp.wearable_template_app.activity.HomeActivity;
import com.hp.wearable_template_app.activity.SplashActivity;
import com.hp.wearable_template_app.activity.login.LoginWithSocialActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LegalAcceptanceFragment extends Fragment implements ResultCallback {

    public static final String TAG = LegalAcceptanceFragment.class.getSimpleName();
    public TermsAdapter termsAdapter;
    public ListView termsList;
    public TermsController presenter;
    public ServiceConnection serviceConnection;
    /**
     * Activity opened after the user answers, read from the "parent" extra of the hosting
     * activity's intent; when null, the login or splash screen is used instead.
     */
    public Class parentActivityClass;
    /**
     * Set when the binding connects and cleared on disconnect; the decline cleanup and the
     * stand-alone accept path check it for null before use.
     */
    public MainService service;
    public Button acceptButton;
    @java.lang.Override
    public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_legal_acceptance, container,
                                  false);

        ActivityUtils.setupActionBar(
                (AppCompatActivity) getActivity(),
                getActivity().getString(R.string.signin_legal_titletext),
                null,
                false);

        // The connection fills service, presenter and the list adapter later, on connect; until
        // then presenter is null and the decline handler returns without doing anything.
        serviceConnection = new LegalServiceConnection();

       Intent intent = new Intent();
        intent.setClass(getActivity(), MainService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; this bind is undone in
        // onDestroy.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);


        TextView textViewExplanation = (TextView) v.findViewById(R.id.text_explanation);
        // Default subtitle for a changed agreement; replaced below when the intent marks this as
        // the first agreement.
        textViewExplanation.setText(R.string.terms_and_conditions_notifications_tickets_subtitle_change);
        Intent i = getActivity().getIntent();

        if(i != null){
            // The extra must hold a Class object, since it is cast to Class and later used as an
            // Intent target.
            Serializable s = i.getSerializableExtra("parent");
            if(s != null){
                parentActivityClass = (Class) s;
            }

            boolean isFirstTime = i.getBooleanExtra("isFirstTimeLegalAgreement", false);
            if(isFirstTime){
                textViewExplanation.setText(R.string.terms_and_conditions_notifications_tickets_subtitle);
            }
        }


        Button btn_no_accept = (Button) v.findViewById(R.id.decline_btn);
        acceptButton =(Button) v.findViewById(R.id.accept_btn);
        termsList = v.findViewById(R.id.termsAndConditions_ctn);


        // In normal mode, decline sends every term as not accepted and clears local state when the
        // call returns. In stand-alone mode it turns that mode off and goes to login. In any other
        // mode a tap does nothing.
        btn_no_accept.setOnClickListener(v1 -> {
            if(DecommissionController.getInstance().isNormalMode()){
                if(presenter == null){ return; }
                BaseActivity activity = (BaseActivity) getActivity();
                if(activity != null){ activity.showLoading();}

            // The callback's boolean is not read: cleanup and navigation run whatever the server
            // result.
            presenter.sendTermsAgreement(buildLegalDocsStatus(false), aBoolean -> {

                        WearableTemplateApplication.pendingIntent = null;
                        LoginManager.getInstance().logOut();
                        if(service != null){
                            service.resetDataStorage();
                            // signed out, as Settings' sign-out does: a kept token would lead
                            // straight back here, and past the terms on the next start
                            service.markStepsDataReset();
                        }

                        BaseActivity activityLogout = (BaseActivity) getActivity();
                        if(activityLogout != null){ activityLogout.hideLoading();}

                        // These two checks together pick exactly one target: the parent activity
                        // when known, otherwise the social login screen.
                        if(parentActivityClass != null){
                            Intent i1 = new Intent(getActivity(), parentActivityClass);
                            startActivity(i1);
                        }
                        if (parentActivityClass==null) {
                            Intent i1 = new Intent(getActivity(), LoginWithSocialActivity.class);
                            startActivity(i1);
                        }
                        // Finishing removes this screen, so back cannot return to the declined
                        // terms.
                        getActivity().finish();

                    });}

          else if(DecommissionController.getInstance().isStandAloneModeOn()){
                // Stand-alone mode is turned off before login opens.
                DecommissionController.getInstance().disableStandAloneMode();
                Intent i1 = new Intent(getActivity(), LoginWithSocialActivity.class);
                startActivity(i1);
                getActivity().finish();
            }



        });
        acceptButton.setOnClickListener(v12 ->  {
            if(DecommissionController.getInstance().isNormalMode()){

                BaseActivity activity = (BaseActivity) getActivity();
                if(activity != null){ activity.showLoading();}

            // Every term with a latest version is reported as accepted, taken from presenter.terms
            // at the moment of the tap.
            presenter.sendTermsAgreement(buildLegalDocsStatus(true), aBoolean -> {

                                WearableTemplateApplication.pendingIntent = null;
                                BaseActivity activityAccepted = (BaseActivity) getActivity();
                                if(activityAccepted != null){ activityAccepted.hideLoading();}



                                // Both branches store the accepted version and date from
                                // WatchConfig in "legal_docs_preferences" and pass
                                // checkTerms=false; they differ only in the activity they open.
                                if(parentActivityClass != null){

                                    Intent intent1 = new Intent(getActivity(), parentActivityClass);
                                    intent1.putExtra("checkTerms", false);
                                    SharedPreferences legalDocsPreferences =
                                            getContext().getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE);
                                    // apply() writes to disk in the background, but later reads of
                                    // the same preferences see the values at once.
                                    legalDocsPreferences.edit()
                                                        .putString("legal_docs_version", WatchConfig.INSTANCE.legalDocsVersion)
                                                        .putString("legal_docs_date", WatchConfig.INSTANCE.legalDocsDate)
                                                        .putBoolean("legal_docs_accepted", true)
                                                        .apply();

                                    startActivity(intent1);
                                }

                                else {
                                     Intent intent1 = new Intent(getActivity(), SplashActivity.class);
                                    intent1.putExtra("checkTerms", false);
                                    SharedPreferences legalDocsPreferences =
                                            getContext().getSharedPreferences("legal_docs_preferences", Context.MODE_PRIVATE);
                                    legalDocsPreferences.edit()
                                            .putString("legal_docs_version", WatchConfig.INSTANCE.legalDocsVersion)
                                            .putString("legal_docs_date", WatchConfig.INSTANCE.legalDocsDate)
                                            .putBoolean("legal_docs_accepted", true)
                                            .apply();

                                    startActivity(intent1);
                                }
                                getActivity().finish();
                            }

                    ); }

            else{

                // Outside normal mode, accept sets up stand-alone use. A non-empty Bluetooth
                // address counts as an already paired watch. With no bound service the address is
                // null, so ConnectYourWatchActivity opens and none of the setup below runs.
                String address = service != null ? service.getBtAddress() : null;
                final boolean alreadyPaired = !(null == address || address.isEmpty());

                Intent nextIntent = new Intent();
                MainService boundService = service;
                if(boundService != null) {

                    NodeRegisterHelper addNode = new NodeRegisterHelper();
                    // The helper's update callback forwards headers, uri and params to the bound
                    // service's updateNodeInfo.
                    addNode.startup(boundService, boundService, (headers, uri, params) -> {
                        boundService.updateNodeInfo(headers, uri, params);
                    }, 60000, 3);

                    // Order here: local data is reset, then the token DAO runs the STANDALONE_MODE
                    // statement, settings return to defaults, and the offline state is synced
                    // last.
                    service.resetDataStorage();

                    AccessTokenDao dao = service.dataStorage.storage.accessTokenDao;
                    dao.executeCommand(SqlStatements.STANDALONE_MODE);

                    AppSettings mSettings = new AppSettings(getContext());
                    mSettings.resetDefaults();
                    // Set after resetDefaults so it overrides the default value, then saved along
                    // with the other defaults.
                    mSettings.clockFormat24H = false;
                    mSettings.save();

                    DecommissionController.getInstance().syncOfflineState();
                }
                // alreadyPaired was read before resetDataStorage ran, so the reset does not change
                // which screen opens.
                if (alreadyPaired) {
                    nextIntent.setClass(
                            getActivity(),
                            HomeActivity.class);
                } else {
                    nextIntent.setClass(
                            getActivity(),
                            ConnectYourWatchActivity.class);
                }

                startActivity(nextIntent);
                getActivity().finish();

            }

        });

        return v;
    }

    /**
     * Returns one status per non-null term that has a latest version, each with that term's id,
     * the latest version and the same accepted flag. With no terms data or no term list the result
     * is empty; three terms where one lacks a latest version give two statuses. presenter must be
     * set.
     */
    public final List<LegalDocsStatus> buildLegalDocsStatus(boolean isAccepted){
        List<LegalDocsStatus> terms = new ArrayList<>();
        TermsAndConditionsJSON termsAndConditionsJSON = presenter.terms;
        if(termsAndConditionsJSON != null && termsAndConditionsJSON.getValue() != null){
            for(TermsAndConditionsJSON.Term term : termsAndConditionsJSON.getValue()){
                // Both conditions must hold; a null term or a term without a latest version is
                // left out.
                if(term != null)
                if(term.getLatest() != null) {
                    LegalDocsStatus legalDocsStatus = new LegalDocsStatus(term.getId(),
                            term.getLatest().getVersion(), isAccepted);
                    terms.add(legalDocsStatus);
                }
            }
        }
        return terms;
    }

    @java.lang.Override
    public void onDestroy() {
        // The bind from onCreateView stays in place after onServiceDisconnected, so it is always undone here.
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
        }

        // Drops this fragment from the adapter's listeners so a later callback cannot reach it
        // after destruction.
        if(termsAdapter != null && termsAdapter.listeners.contains(this)){
            termsAdapter.listeners.remove(this);
        }

        super.onDestroy();
    }

    /**
     * Registered in the adapter's listeners; true enables the accept button and false disables it,
     * for both enabled state and clickability.
     */
    @Override
    public void onResult(boolean result) {
        acceptButton.setEnabled(result);
        acceptButton.setClickable(result);
    }

    public class LegalServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceInstance) {


            // The binder must be MainService.LocalBinder, so this works only for an in-process
            // service.
            MainService.LocalBinder binder = (MainService.LocalBinder) serviceInstance;
            service = binder.getService();

            if(service != null) {
                presenter = service.getTermsController();
                if (presenter != null) {
                    AccessToken token = service.getAccessToken();
                    // A missing token, or a token without its string, in normal mode means no
                    // signed-in user; the splash screen opens and the list is never built.
                    if ((token == null || token.getAccessToken() == null) && DecommissionController.getInstance().isNormalMode()) {
                        Activity activity = getActivity();
                        Intent i1 = new Intent(activity, SplashActivity.class);
                        startActivity(i1);
                        getActivity().finish();

                    } else {
            // Reached with a service and a presenter, and in normal mode only when a token is
            // present.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Context c = getContext();

            TermsAndConditionsJSON termsAndConditionsJSON = presenter.terms;
            ArrayList<TermsData> allTerms = new ArrayList<>();
            if(termsAndConditionsJSON != null){
                String currentLanguage = LocaleHelper.getInstance().getLanguage();
                List<TermsAndConditionsJSON.Term> terms = termsAndConditionsJSON.getValue();
                if(terms != null){
                    for(TermsAndConditionsJSON.Term term : terms) {
                        // Only terms flagged as updated get a row, while buildLegalDocsStatus
                        // still reports every term with a latest version.
                        if(term.getUpdate()){

                            TermsAndConditionsJSON.Latest latest = term.getLatest();
                            if(latest != null){
                                TermsAndConditionsJSON.Checkbox checkb = null;

                                // English is taken as a fallback until an entry in the current language is found
                                for (TermsAndConditionsJSON.Checkbox checkboxx : latest.getCheckbox()) {
                                    // For example, with current language fr: [en, fr] picks en,
                                    // then fr replaces it; [de, en] ends with en; [fr, en] keeps
                                    // fr. A later entry in the current language always wins.
                                    if (checkb == null) {
                                        if (LocaleHelper.getInstance().isEnglish(checkboxx.getLanguage())) {
                                            checkb = checkboxx;
                                        } else if (checkboxx.getLanguage().equals(currentLanguage)) {
                                            checkb = checkboxx;
                                        }
                                    } else {
                                        if (checkboxx.getLanguage().equals(currentLanguage)) {
                                            checkb = checkboxx;
                                        }
                                    }
                                }

                                // A term with neither an English nor a current-language checkbox
                                // is skipped.
                                if (checkb == null) {
                                    continue;
                                }
                                TermsData termsData = new TermsData();
                                termsData.enabled = checkb.getChecked();
                                termsData.title = checkb.getText();
                                List<TermsAndConditionsJSON.Title> titles = latest.getTitle();

                                // One item per link of the chosen checkbox. Each item gets the
                                // first title in the current language, or an empty string when
                                // none matches.
                                for (TermsAndConditionsJSON.Link link : checkb.getLink()) {
                                    String currentTitle = "";
                                    for(TermsAndConditionsJSON.Title title : titles){
                                        if(title.getLanguage().equals(currentLanguage)){
                                            currentTitle = title.getText();
                                            break;
                                        }
                                    }
                                    TermsData.TermsItem term1 = new TermsData.TermsItem();
                                    // TermsAdapter puts url (the link's text) in place of "#"
                                    // + name; WebLinkSpan opens value titled language.
                                    term1.value = link.getUrl();
                                    term1.url = link.getText();
                                    term1.name = link.getTag();
                                    term1.language = currentTitle;
                                    // An item the entries already contain, as judged by
                                    // TermsItem.equals, is not added twice.
                                    if(!termsData.entries.contains(term1)){
                                        termsData.entries.add(term1);
                                    }
                                }
                                allTerms.add(termsData);
                            }
                        }
                    }
                }
            }

            // Built after the loop so the adapter receives the full list; the fragment registers
            // once so the adapter can reach onResult.
            termsAdapter = new TermsAdapter(c, allTerms, R.layout.list_item_terms_and_conditions, fragmentManager) ;
            if(!termsAdapter.listeners.contains(LegalAcceptanceFragment.this)){
                termsAdapter.listeners.add(LegalAcceptanceFragment.this);
            }
            termsList.setAdapter(termsAdapter);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; presenter and the list stay as they are.
            service = null;
        }
    }

}
