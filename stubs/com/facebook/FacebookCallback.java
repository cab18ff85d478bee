// Stand-in for the Facebook SDK's FacebookCallback (a sign-in service not reachable here): the
// outcome of a stand-in sign-in, delivered through CallbackManager.onActivityResult.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
