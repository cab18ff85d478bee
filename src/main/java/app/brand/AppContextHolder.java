package app.brand;

import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;
import com.hp.wearable_template_app.WearableTemplateApplication;

/**
 * Keeps the application passed at construction in a final field. It is the listener of the
 * asynchronous security provider update, whose outcome is not acted on.
 */
public class AppContextHolder implements ProviderInstaller.ProviderInstallListener {
    public final WearableTemplateApplication application;

    public AppContextHolder(WearableTemplateApplication application) {
        this.application = application;
    }

    @Override
    public void onProviderInstalled() {
    }

    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
    }
}
