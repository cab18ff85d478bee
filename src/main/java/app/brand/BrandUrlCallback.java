/*
 * Handles the reply to the brand URL lookup: a good reply stores the URL for the configured brand
 * in shared preferences, and a failed call is only logged.
 */
package app.brand;

import android.util.Log;

import app.settings.WatchConfig;

import com.hp.controller.MainService;
import com.hp.wearable_template_app.WearableTemplateApplication;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BrandUrlCallback implements Callback<Map<String, String>> {
    public final WearableTemplateApplication application;
    public final MainService service;

    public BrandUrlCallback(WearableTemplateApplication app, MainService service) {
        this.application = app;
        this.service = service;
    }

    /**
     * Nothing is stored unless the status is 200, the body parsed and it holds the brand key, so
     * any URL saved earlier stays in place; mode 0 is private, and apply writes asynchronously.
     */
    @Override
    public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
        int code = response.code();
        Map<String, String> urls = response.body();

        String brand = WatchConfig.INSTANCE.brandKey;
        // store the brand's store URL when the lookup succeeded
        if (code == 200 && urls != null && urls.containsKey(brand)) {
            String storeUrl = urls.get(brand);
            application.getSharedPreferences("store_preferences", 0).edit().putString("store_url", storeUrl).apply();
        }
    }

    @Override
    public void onFailure(Call<Map<String, String>> call, Throwable throwable) {
        WearableTemplateApplication.getLogTag();
        String msg = "Error: " + throwable.getMessage();
        Log.e("WearableApplication", msg, throwable);
    }
}
