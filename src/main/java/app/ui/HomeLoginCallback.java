/*
 * Relays login workflow results to the home screen. A non-null token from onToken is saved through
 * the activity's main service storage, and a null token is handled as a ValidationFailed result
 * through onNode. onNode resets step data and opens MessageDialogActivity for ValidationFailed or
 * ExtensionFail, shows the home message dialog for NetworkFail, and ignores other results.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import app.node.callbacks.ResultListener;
import app.net.model.ValidationResult;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.wearable_template_app.activity.HomeActivity;
import com.hp.wearable_template_app.activity.MessageDialogActivity;

public class HomeLoginCallback implements ResultListener {

    public final HomeActivity activity;

    public HomeLoginCallback(HomeActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void onToken(AccessToken accessToken) {
        String message = "runLoginWorkflow.onGetAccessToken = " + accessToken;

        if (accessToken == null) {
            Log.e(mTag, "onGetAccessToken.AccessTokenIsNull");
            // Routes a missing token into the failure path.
            onNode(ValidationResult.ValidationFailed);
            return;
        }

        activity.mainService.dataStorage.storage.saveAccessToken(accessToken);
    }

    @Override
    public void onNode(ValidationResult state) {
        String message = "runLoginWorkflow.onStateCallComplete = " + state;

        if (state == ValidationResult.ValidationFailed || state == ValidationResult.ExtensionFail) {
            activity.mainService.markStepsDataReset();

            // Show the error message dialog.
            Intent intent = new Intent(activity, MessageDialogActivity.class);
            String messageTypeKey = MainService.ACTION_TYPE_KEY;
            // The intent is new and has no extras, so getIntExtra returns its default and the
            // action type extra is always 6.
            intent.putExtra(messageTypeKey, intent.getIntExtra(messageTypeKey, 6));
            activity.startActivity(intent);
        } else if (state == ValidationResult.NetworkFail) {
            HomeActivity.showMessageDialog(activity);
        }
    }

    private static final String mTag = "HOM010(MainHome)";
}
