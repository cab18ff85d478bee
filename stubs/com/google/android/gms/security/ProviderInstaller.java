// Stand-in for Google Play services' ProviderInstaller (part of Play services, which no registry
// serves here). The real one swaps in an updated TLS provider from Play services; here the
// platform's own provider stays in use, so installing always succeeds and the listener is told
// so on the main thread, as the real call reports asynchronously.
package com.google.android.gms.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ProviderInstaller {

    public interface ProviderInstallListener {
        default void onProviderInstalled() {
        }
    }

    private ProviderInstaller() {
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
