// Stand-in for Google Play services' GoogleSignInApi (Google sign-in is a sign-in service not
// reachable here): the intent that opens the sign-in screen, and reading its result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
