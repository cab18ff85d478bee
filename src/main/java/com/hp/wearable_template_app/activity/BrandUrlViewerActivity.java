/*
 * Shows a web page in a WebView, with the action-bar title taken from the configured country code.
 * A progress bar tracks loading and hides at completion. Every navigation is reloaded with the
 * cloud's default request headers.
 */
package com.hp.wearable_template_app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.cloud.request.BaseRequest;
import app.settings.WatchConfig;
import app.ui.base.LocationPermissionActivity;

import app.util.ActivityUtils;

import com.hp.wearable.ferrari.R;

/**
 * Shows the brand's page (the fetched store URL, else WatchConfig.INSTANCE.hostUrl) in a WebView
 * with a progress bar.
 */
public class BrandUrlViewerActivity extends LocationPermissionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_url_viewer);

        ActivityUtils.setupActionBar(this, WatchConfig.INSTANCE.countryCode, null, true);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgress(0);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress reports run from 0 to 100, so the bar hides only at 100 and reappears
                // if a new load starts.
                if (newProgress > 99) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reloading the URL here and returning true keeps the WebView from loading it on
                // its own. Each followed link therefore carries the default headers too.
                view.loadUrl(url, BaseRequest.buildDefaultHeaders());
                return true;
            }
        });

        // Mode 0 is MODE_PRIVATE. Without a saved store_url, the configured host URL is used.
        String watchUrl = getSharedPreferences("store_preferences", 0).getString("store_url", WatchConfig.INSTANCE.hostUrl);
        webView.loadUrl(watchUrl, BaseRequest.buildDefaultHeaders());
    }
}
