/*
 * Runs an email sign-in inside a WebView, with every step starting from the bound MainService.
 * Once the service connects, the activity either reuses a stored access token or asks the token
 * store for a login URL and loads it. Every finished page and loaded resource is scanned for an
 * authorization code, which is then exchanged for a token through the inherited handleLoginResult.
 * onAccessTokenReceived saves a successful token and, for a new account, first shows the legal
 * documents screen under request code 1983. The fields authCode, createAccountFlow and
 * isSameUserAccount carry state between these callbacks. loadLoginPage needs accessTokenStore and
 * userId, which are set only when the service connects.
 */
package com.hp.wearable_template_app.activity.login;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.ActivityUtils;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.cloud.auth.AuthResponseParser;
import app.cloud.request.BaseRequest;
import app.net.model.ErrorResult;
import app.net.model.NodeIds;
import app.settings.WatchConfig;
import app.ui.login.LoginActivity;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.LoginResult;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;

public class LoginWithEmailActivity extends LoginActivity {

    public WebView webView;
    /**
     * Empty means no code has been captured yet: handleUrl searches only while it is empty, and
     * loadLoginPage resets it for each new login page.
     */
    public String authCode = "";
    /**
     * createAccountFlow is set by handleUrl from the WebView's current page. isSameUserAccount is
     * kept so onActivityResult can reuse it after the legal documents screen returns.
     */
    public boolean createAccountFlow, isSameUserAccount;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
            mainService = binder.getService();
            // userId and accessTokenStore are first assigned here, so no login request can be made
            // before the service connects.
            userId = NodeIds.makeNodeId(mainService.getApplicationContext(), WatchConfig.INSTANCE);
            accessTokenStore = new AuthResponseParser();
            if (hasAccessToken()) {
                // This local is separate from the field of the same name, which keeps its previous
                // value on this path.
                boolean isSameUserAccount = isTokenForCurrentAccount(mainService.getAccessToken());
                proceedToWatchSetupOrMain(isSameUserAccount);
            } else {
                retryLogin(LoginWithEmailActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mainService = null;
        }
    };

    /**
     * Given to each error dialog so its retry action reloads the login page from the start.
     */
    public View.OnClickListener retryListener = v -> LoginWithEmailActivity.this.loadLoginPage();

    public static void retryLogin(LoginWithEmailActivity activity) {
        activity.loadLoginPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1983 matches the request code used to launch LegalDocumentsActivity in
        // onAccessTokenReceived; any other code is ignored here.
        if (requestCode == 1983) {
            if (resultCode == RESULT_OK) {
                proceedToWatchSetupOrMain(isSameUserAccount);
            } else if (resultCode == RESULT_CANCELED){
                mainService.markStepsDataReset();
                webView.goBack();
                loadLoginPage();
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and closes the activity only when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of the login screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_login_with_email);

        ActivityUtils.setupActionBar(this, getString(R.string.engineered_by_hp_account), null, true);

        Intent mainServiceIntent = new Intent(this, MainService.class);
        // The binding uses the application context, and onDestroy unbinds with the same context.
        // The login flow continues in onServiceConnected.
        getApplicationContext().bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // If the extra is missing, the legal agreement is assumed to be needed.
        needsLegalAgreement = getIntent().getBooleanExtra("checkTerms", true);

        // The loading state stays until a page finishes loading, an error arrives, or the error
        // dialog appears.
        setScreenState(ScreenState.Loading);
    }

    @Override
    public void onDestroy() {
        setScreenState(ScreenState.Finished);
        // The binding made in onCreate is released whether or not the service is connected.
        getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onAccessTokenReceived(boolean result, AccessToken accessToken) {
        String.format("ObtainUserTokenCallBack.onResult(%s, %s)", result, accessToken);

        if (result) {
            Analytics.instance.logEvent(this, AnalyticsEvent.LOGIN_HPID);

            // Decided once, before the branch, so both the direct path and the path after the
            // legal documents use the same answer.
            isSameUserAccount = isTokenForCurrentAccount(accessToken);
            String.format("ObtainUserTokenCallBack.isSameUserAccount(%s)", isSameUserAccount);

            // The token is saved before either branch, so it is stored even while the legal
            // documents are still pending.
            mainService.dataStorage.storage.saveAccessToken(accessToken);

            if (createAccountFlow)
            {
                // a rejection of the legal documents comes back as RESULT_CANCELED; the documents
                // are loaded first, as LoginActivity does, so the screen lists them
                mainService.getTermsController().loadTerms(loaded -> startActivityForResult(
                        new Intent(LoginWithEmailActivity.this, LegalDocumentsActivity.class), 1983));
            }
            else {
                proceedToWatchSetupOrMain(isSameUserAccount);
            }
        }
        else {
            // The WebView was hidden when the code was captured, so it is shown again behind the
            // error dialog, whose retry reloads the page.
            webView.setVisibility(View.VISIBLE);
            ActivityUtils.showErrorDialog(this, getString(R.string.login_service_unavailable), getString(R.string.login_service_unavailable_title), retryListener);
        }
    }

    public final void loadLoginPage() {
        // When no connection is reported, loadLoginPage is passed as the retry action and this
        // call stops before any request.
        if (ActivityUtils.checkNoConnection(this, v -> loadLoginPage())) {
            return;
        }

        setScreenState(ScreenState.Loading);
        accessTokenStore.requestNodeForLoginUrl(userId, (String url, ErrorResult error) -> {
            // Only error code 200 counts as success; any other code shows the service-unavailable
            // dialog.
            if (error.code == 200) {
                authCode = "";
                LoginResult loginResult = accessTokenStore.getLoginUrl(url);
                final String loginUrl = loginResult.getAccessPath();

                // Remote WebView debugging is switched on only for debuggable builds.
                if (ActivityUtils.isDebuggable(LoginWithEmailActivity.this)) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                webView.setEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                // History and cache are cleared so pages from an earlier attempt are not reused or
                // reachable with back.
                webView.clearHistory();
                webView.clearCache(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        String.format("shouldOverrideUrlLoading(%s)", url);
                        super.shouldOverrideUrlLoading(view, url);
                        // 'mailto' links are handed to an email app.
                        if (url.startsWith("mailto:")) {
                            try {
                                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                                startActivity(mailIntent);
                            } catch (ActivityNotFoundException e) {
                                ActivityUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.email_not_configured_message));
                            }
                        } else {
                            // load links into the regular webview
                            view.loadUrl(url, BaseRequest.buildDefaultHeaders());
                        }
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        String.format("onPageStarted(%s)", url);
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        String.format("onPageFinished(%s)", url);
                        super.onPageFinished(view, url);
                        // History is cleared after each page, so after a page finishes,
                        // onBackPressed usually has nothing to go back to in the WebView.
                        view.clearHistory();

                        setScreenState(ScreenState.Finished);
                        // Both finished pages and single resource loads go to handleUrl, so the
                        // code is found whichever way the redirect shows up. The authCode check
                        // keeps it from being exchanged twice.
                        handleUrl(LoginWithEmailActivity.this, url);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url){
                        String.format("onLoadResource(%s)", url);
                        super.onLoadResource(view, url);
                        handleUrl(LoginWithEmailActivity.this, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e("LOGEML010(LoginEmail)", String.format("onReceivedError(%d = %s @ %s)", errorCode, description, failingUrl));
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        setScreenState(ScreenState.Finished);
                        // Any load error ends the loading state and offers a retry through the
                        // error dialog.
                        showServiceUnavailable(LoginWithEmailActivity.this);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Log.e("LOGEML010(LoginEmail)", String.format("onReceivedSslError(%d = %s)", error.getPrimaryError(), error.toString()));
                        // The default WebViewClient handling cancels the request on an SSL error,
                        // so the page is not shown.
                        super.onReceivedSslError(view, handler, error);
                        setScreenState(ScreenState.Finished);
                        showServiceUnavailable(LoginWithEmailActivity.this);
                    }
                });
                webView.loadUrl(loginUrl, BaseRequest.buildDefaultHeaders());
            } else {
                showServiceUnavailable(LoginWithEmailActivity.this);
            }
        });
    }

    /**
     * Looks for an authorization code only while none is held. For a url ending in
     * ".../result?code=abc", the substring from "result" gives "result?code=abc", so "code" parses
     * as "abc".
     */
    public static void handleUrl(LoginWithEmailActivity activity, String url) {
        if (activity.authCode == null || activity.authCode.isEmpty()) {
            if (activity.webView.getUrl() != null) {

                // The flow is judged from the WebView's current URL, not the url argument.
                // "createAccount" is checked first, and if neither word appears the flag keeps its
                // old value.
                if (activity.webView.getUrl().contains("createAccount")) {
                    activity.createAccountFlow = true;
                } else if (activity.webView.getUrl().contains("login")) {
                    activity.createAccountFlow = false;
                }
            }

            Uri uri;
            // Both words must appear somewhere in the url. If "code" is not a query parameter
            // after "result", authCode becomes null and the next call searches again.
            if (url != null && url.contains("result") && url.contains("code")) {
                String uriString = url.substring(url.indexOf("result"));
                uri = Uri.parse(uriString);
                activity.authCode = uri.getQueryParameter("code");
                if (activity.authCode != null && !activity.authCode.isEmpty()) {
                    // The WebView is hidden while the code is exchanged, so the user cannot keep
                    // using the page.
                    activity.webView.setVisibility(View.GONE);

                    final String code = activity.authCode;
                    activity.setScreenState(ScreenState.Loading);
                    // The code and userId are exchanged for a token, and the response goes to the
                    // inherited handleLoginResult with the flag false and the label "HP".
                    activity.accessTokenStore.fetchOAuthTokenResult(code, activity.userId, (String responseStr, ErrorResult error) -> activity.handleLoginResult(responseStr, error, false, "HP"));
                }
            }
        }

    }

    /**
     * Shared by the request-failure and WebView-error paths; retry reloads the login page through
     * retryListener.
     */
    public static void showServiceUnavailable(LoginWithEmailActivity activity) {
        ActivityUtils.showErrorDialog(activity, activity.getString(R.string.login_service_unavailable), activity.getString(R.string.login_service_unavailable_title), activity.retryListener);
    }
}
