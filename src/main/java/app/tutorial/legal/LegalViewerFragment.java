/*
 * Shows a legal document from a URL in a WebView and routes its links: mail links and PDFs go to
 * other apps, other links load in place with default request headers. The WEB_URL and WEB_TITLE
 * arguments give the page and the action-bar title, each empty when absent. handleBack and
 * LegalWebViewClient share returningFromHistory and lastUrl, so a back press that lands on the
 * first intercepted URL steps back once more.
 */
package app.tutorial.legal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.util.ActivityUtils;

import app.cloud.request.BaseRequest;
import app.ui.base.BaseActivity;

import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;

public class LegalViewerFragment extends Fragment implements LegalDocumentsActivity.BackHandler {
    public WebView webView;
    public LegalWebViewClient webViewClient;

    @java.lang.Override
    public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_legal_viewer, container,
                                  false);

        Bundle args = getArguments();
        // Empty defaults when there are no arguments; an empty URL is still passed to loadUrl.
        String url = "";
        String title = "";

        if(args != null){
            url = args.getString("WEB_URL", "");
            title = args.getString("WEB_TITLE", "");
        }

        ActivityUtils.setupActionBar(
                (AppCompatActivity) getActivity(),
                title,
                null,
                true);

        webView = (WebView) v.findViewById(R.id.webview_document);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.clearHistory();
        // Passing true also clears the cache's disk files, not just memory, before the first load.
        webView.clearCache(true);
        webViewClient = new LegalWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.loadUrl(url);

        return v;
    }

    @Override
    public boolean handleBack() {
        // Returns true when the WebView used the back press, false so the activity handles it.
        if (webView.canGoBack()) {
            webViewClient.returningFromHistory = true;
            webView.goBack();
            return true;
        }
        return false;
    }

    public class LegalWebViewClient extends WebViewClient {
        public String lastUrl = null;
        public boolean returningFromHistory = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs containing neither "isaac" nor "masterpolicy" are moved from http to https;
            // URLs with either substring keep their scheme.
            if (!url.contains("isaac") && !url.contains("masterpolicy")){
                url = url.replace("http://", "https://");
            }

            // lastUrl keeps only the first URL ever intercepted, after any scheme change, and is
            // not updated afterwards.
            if (lastUrl == null) {
                lastUrl = url;
            }

            super.shouldOverrideUrlLoading(view, url);
            if (url.startsWith("mailto:")) {

                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                                               Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ActivityUtils.showToast(getActivity().getApplicationContext(),
                                                 getActivity().getApplicationContext().getString(R.string.email_not_configured_message));
                }
            } else if (url.endsWith(".pdf")) {

                try {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent2);

                } catch (ActivityNotFoundException ex) {
                    ActivityUtils.showToast(getActivity().getApplicationContext(),
                                                 getActivity().getApplicationContext().getString(R.string.no_browser_configured));

                }
            } else {
                view.loadUrl(url, BaseRequest.buildDefaultHeaders());
            }
            // Returning true cancels the WebView's own load for every URL; the in-place case loads
            // again above with headers.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity != null){ activity.showLoading();}
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Example: link A is intercepted first, so lastUrl is A; the user moves on to B. Back
            // loads A, A matches lastUrl, so goBack runs again and the flag clears. This branch
            // skips hideLoading; the next finished page hides the spinner.
            if (returningFromHistory && url.equals(lastUrl)) {
                webView.goBack();
                returningFromHistory = false;
            } else {
                returningFromHistory = false;
                super.onPageFinished(view, url);
                BaseActivity activity = (BaseActivity) getActivity();
                if(activity != null){ activity.hideLoading();}
            }
        }
    }
}
