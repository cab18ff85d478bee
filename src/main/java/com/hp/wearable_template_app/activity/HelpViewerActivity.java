/*
 * Shows a help page in a WebView once MainService is bound. onCreate reads the URL, title,
 * document id and lookup flag from the intent and binds the service. When it connects,
 * setupWebView either loads the given URL at once, or it runs after the terms controller loads its
 * terms and retrieveHelpUrl picks a document URL by id and language. HelpWebViewClient sends
 * mailto and PDF links to other apps and loads every other link in place with the default request
 * headers. It shares backNavigating with onBackPressed so a back step can skip a page, and the
 * spinner shown on connect is hidden on progress, page finish or error.
 */
package com.hp.wearable_template_app.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cloud.request.BaseRequest;
import app.timeout.LocaleHelper;
import app.ui.base.LocationPermissionActivity;

import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.controller.MainService.LocalBinder;
import com.hp.models.cloudservicemodel.TermsAndConditionsJSON;
import com.hp.wearable.ferrari.R;

import java.util.Locale;

public class HelpViewerActivity extends LocationPermissionActivity {

    /**
     * URL that is loaded. retrieveHelpUrl may replace it, and a page titled Not Found falls back
     * to it.
     */
    public String helpUrl;
    /**
     * When true, the URL comes from the terms document list, matched by docId, instead of straight
     * from the intent.
     */
    public boolean retrieveUrlFromJson;
    public String docId;
    public MainService mainService;
    public WebView webView;
    public HelpWebViewClient webClient;
    /**
     * Static, so it is shared by every instance. It flips so that a URL containing '#' is loaded a
     * second time: the first finish reloads and sets it true, and the reload's finish sets it back
     * to false.
     */
    public static boolean anchorLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_help);

        helpUrl = getIntent().getStringExtra("KEY_HELP_URL");
        String helpTitle = getIntent().getStringExtra("KEY_HELP_TITLE");
        retrieveUrlFromJson = getIntent().getBooleanExtra("KEY_HELP_RETRIEVE_URL_FROM_JSON", false);
        docId = getIntent().getStringExtra("KEY_HELP_DOC_ID");

        ActivityUtils.setupActionBar(HelpViewerActivity.this, helpTitle, null, true);
        webView = findViewById(R.id.webview_content);
        Intent mainServiceIntent = new Intent(this, MainService.class);
        // Binding goes through the application context, and onDestroy unbinds through the same
        // context. The web view is only set up once onServiceConnected runs.
        this.getApplicationContext().bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        this.getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. backNavigating tells onPageFinished that the
        // coming load is a back step.
        if (webView != null && webView.canGoBack()) {
            if (webClient != null) {
                webClient.backNavigating = true;
            }
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public final void setupWebView(){
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // History and cache are cleared before the first load, so back from the first page leaves
        // the activity and no cached copy is shown.
        webView.clearHistory();
        webView.clearCache(true);

        webClient = new HelpWebViewClient();
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner hides once progress passes 90 percent, which can be before
                // onPageFinished.
                if (newProgress > 90) {
                    hideLoading();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                String.format("getLoginUrl.onComplete.onReceivedTitle(%s)", title);
                super.onReceivedTitle(view, title);
                // A page titled Not Found is replaced by helpUrl. The URL check stops a missing
                // helpUrl from reloading itself over and over.
                if (title.contains("Not Found") && (!view.getUrl().equals(helpUrl))) {
                    view.loadUrl(helpUrl, BaseRequest.buildDefaultHeaders());
                }
            }
        });
        this.webView.loadUrl(helpUrl, BaseRequest.buildDefaultHeaders());
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cast expects MainService to return its LocalBinder, which means an in-process
            // binding.
            LocalBinder mLocalBinder = (LocalBinder) serviceBinder;
            mainService = mLocalBinder.getService();
            HelpViewerActivity.this.showLoading();
            if(retrieveUrlFromJson){
                // retrieveHelpUrl runs when loading finishes and reads the terms from the
                // controller, not from the callback argument.
                mainService.getTermsController().loadTerms(res -> retrieveHelpUrl(res));
            } else {
                setupWebView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
        }
    };

    /**
     * Looks only at the first term whose id equals docId. Example: app language fr and documents
     * [en, fr] gives the en URL first, then the fr URL replaces it. With documents [fr, en], fr is
     * kept, because en is skipped once a URL is set. With app language de and documents [en, fr],
     * the en URL is used.
     */
    public void retrieveHelpUrl(boolean res){
        TermsAndConditionsJSON legalDocs = mainService.getTermsController().terms;
        String url = null;
        if (legalDocs != null) {
            if(legalDocs.getValue() != null) {
                String language = LocaleHelper.getInstance().getLanguage();

                for (TermsAndConditionsJSON.Term term : legalDocs.getValue()) {
                    if ((term.getId() != null) && (term.getDocuments() != null)
                            && (term.getId().equals(docId))) {
                        for  (TermsAndConditionsJSON.Documents doc : term.getDocuments()) {
                            if (doc.getLanguage() != null) {
                                // the US document is taken until one in the app's language turns up
                                if (url == null && doc.getLanguage().equals(Locale.US.getLanguage())) {
                                    url = doc.getUrl();
                                } else if (doc.getLanguage().equals(language)) {
                                    url = doc.getUrl();
                                }
                            }
                        }
                        // Later terms with the same id are never examined.
                        break;
                    }
                }
            }
        }
        // A null or empty result keeps the URL from the intent.
        if (url != null && (!url.isEmpty())) {
            helpUrl = url;
        }

        // Runs in every case, so a page loads even when the terms are null or nothing matches.
        setupWebView();
    }

    public class HelpWebViewClient extends WebViewClient {
        /**
         * Set only by the first URL that passes through shouldOverrideUrlLoading. onPageFinished
         * compares it during back navigation.
         */
        public String lastUrl = null;
        public boolean backNavigating = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Plain http links are rewritten to https, except URLs containing isaac or
            // masterpolicy.
            if ((!url.contains("isaac")) && (!url.contains("masterpolicy"))){
                url = url.replace("http://", "https://");
            }

            String.format("HelpViewerActivity.shouldOverrideUrlLoading(%s)", url);

            if (lastUrl == null) {
                lastUrl = url;
            }

            super.shouldOverrideUrlLoading(view, url);

            // mailto and .pdf links leave the app. If no app handles the intent, the matching
            // message string is passed to ActivityUtils.showToast instead of the exception propagating.
            if (url.startsWith("mailto:")){
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity( intent );
                } catch (ActivityNotFoundException e1){
                    ActivityUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.email_not_configured_message));
                }
            } else if (url.endsWith(".pdf")){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e2){
                    ActivityUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.no_browser_configured));
                }
            } else {
                view.loadUrl(url, BaseRequest.buildDefaultHeaders());
            }
            // True in every branch, so the WebView never follows a link itself. Loading here is
            // what adds the default headers.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            String.format("getLoginUrl.onComplete.onPageStarted(%s)", url);
            super.onPageStarted(view, url, icon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String.format("getLoginUrl.onComplete.onPageFinished(%s)", url);
            // going back landed on the first overridden URL: step back once more
            if (backNavigating && url.equals(lastUrl)) {
                webView.goBack();
                backNavigating = false;
                return;
            }
            // Cleared after any finished page, so a later normal load is not taken for a back
            // step.
            backNavigating = false;

            super.onPageFinished(view, url);
            hideLoading();

            // a URL with an anchor is loaded a second time
            if (url.contains("#") && !HelpViewerActivity.anchorLoaded) {
                webView.loadUrl(url);
                HelpViewerActivity.anchorLoaded = true;
            } else {
                HelpViewerActivity.anchorLoaded = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            // Hides the spinner on a load error so it does not stay up.
            hideLoading();
        }
    }
}
