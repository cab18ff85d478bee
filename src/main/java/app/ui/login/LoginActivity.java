/*
 * Abstract base for login screens that turns a token response into a login outcome and then routes
 * the user onward. handleLoginResult parses the token only for a 200 result and resets data
 * storage and app settings when the token's account differs from the stored one. It then sets the
 * screen state and reports to the subclass through onAccessTokenReceived.
 * proceedToWatchSetupOrMain registers the phone node first; on success it routes through the legal
 * documents screen when needsLegalAgreement is set, or calls navigateToNextScreen, which picks the
 * connect, reconnect or home screen from pairing and account match. setScreenState shows the
 * loading overlay for Loading and hides it for Finished.
 */
package app.ui.login;

import android.content.Intent;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.cloud.auth.AuthResponseParser;
import app.net.model.ErrorResult;
import app.settings.AppSettings;
import app.sync.NodeRegisterHelper;
import app.sync.PhoneOnlyNodeRegister;
import app.ui.base.BaseActivity;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.wearable_template_app.activity.ConnectYourWatchActivity;
import com.hp.wearable_template_app.activity.HomeActivity;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;
import com.hp.wearable_template_app.activity.ReconnectWatchActivity;

public abstract class LoginActivity extends BaseActivity {

    public enum ScreenState {
        Loading,
        Finished,
        FinishedAndSucceeded
    }

    public AuthResponseParser accessTokenStore;
    public MainService mainService;
    public String userId;
    /**
     * Read when registration succeeds and again when loadTerms calls back, so a value changed in
     * between decides the route.
     */
    public boolean needsLegalAgreement;

    /**
     * Handles the token response and checks if the token is valid
     *
     * @param body the response body
     */
    public void handleLoginResult(final String body, final ErrorResult errorResult, final boolean isSameAccount, final String registerWith) {
        AccessToken requestedToken = null;
        boolean isTokenValid = false;
        // 200 = request success
        if (errorResult.code == 200) {
            // With a 200 code but no service the method returns early: the screen state is not
            // changed and onAccessTokenReceived is not called.
            if (this.mainService == null) {
                return;
            }
            // parseToken gets 1 when the login is for the same account and 0 otherwise.
            if(isSameAccount){
                requestedToken = accessTokenStore.parseToken(body, 1);
            }else{
                requestedToken = accessTokenStore.parseToken(body, 0);
            }

            // A non-200 code or a failed parse leaves the token null and counts as not valid.
            isTokenValid = requestedToken != null;
        }

        // Only for a valid token. Also true for a missing stored account id, so a first login
        // resets data storage and settings too.
        if(isTokenValid && !isTokenForCurrentAccount(requestedToken)) {
            // Account has changed
            if (this.mainService != null) {
                // Without a service the resets are skipped, but the login still counts as
                // successful below.
                this.mainService.resetDataStorage();

                final AppSettings appSettings = new AppSettings(getApplicationContext());
                appSettings.resetDefaults();
                // Defaults are restored first, then the clock is set to non-24-hour before the
                // single save.
                appSettings.clockFormat24H = false;
                appSettings.save();
            }
        }

        // Successful login
        if (isTokenValid) {
            // setScreenState does not handle FinishedAndSucceeded, so the loading overlay keeps
            // its visibility here.
            setScreenState(ScreenState.FinishedAndSucceeded);
            // Other values track no event; a null registerWith throws NullPointerException in the
            // string switch.
            switch(registerWith) {
                case "google":
                    Analytics.INSTANCE.trackEvent(this, AnalyticsEvent.LOGIN_GOOGLE);
                    break;
                case "facebook":
                    Analytics.INSTANCE.trackEvent(this, AnalyticsEvent.LOGIN_FACEBOOK);
                    break;
            }
        } else {
            setScreenState(ScreenState.Finished);
        }

        // The subclass is told about both outcomes; requestedToken is null whenever isTokenValid
        // is false.
        onAccessTokenReceived(isTokenValid, requestedToken);
    }

    public abstract void onAccessTokenReceived(boolean isTokenValid, AccessToken requestedToken);

    public void proceedToWatchSetupOrMain(final boolean isSameAccount) {
        String mac = this.mainService.getBtAddress();
        // The watch counts as paired only when getBtAddress returns a non-empty value.
        boolean isWatchPaired = mac != null && !mac.isEmpty();

        String.format("proceedToWatchSetupOrMain, aIsSameUserAccount(%s), WatchPaired(%s)", isSameAccount, isWatchPaired);

        // Register the phone before moving on to the next screen.
        NodeRegisterHelper.RegisterCallback registerCallback = (isSuccess, nodeRef, appKey) -> {
            if (isSuccess) {
                if(nodeRef != null) {
                    // A success with a null nodeRef leaves the stored phone node reference
                    // unchanged.
                    this.mainService.dataStorage.setPhoneNodeReference(nodeRef.ref);
                }
                if (needsLegalAgreement) {
                    mainService.getTermsController().loadTerms(accepted -> {
                        setScreenState(ScreenState.Finished);

                        if (needsLegalAgreement) {
                            Intent legalIntent = new Intent(LoginActivity.this,
                                    LegalDocumentsActivity.class);
                            legalIntent.putExtra(
                                    "parent",
                                    LoginActivity.this.getClass());
                            legalIntent
                                    .putExtra(
                                            "isFirstTimeLegalAgreement", true);
                            startActivity(legalIntent);
                            // Wait for user to agree with legal docs.
                            finish();
                        } else {
                            navigateToNextScreen(isSameAccount, isWatchPaired);
                        }
                    });
                } else {
                    setScreenState(ScreenState.Finished);
                    navigateToNextScreen(isSameAccount, isWatchPaired);
                }
            } else {
                // On failed registration the login screen is restarted from its own intent with
                // CLEAR_TOP and NEW_TASK, and this instance finishes.
                this.mainService.markStepsDataReset();

                setScreenState(ScreenState.Finished);

                // Restart this activity.
                Intent intent = getIntent();

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        };

        final MainService service = this.mainService;
        // The lambda forwards the three values to registerNode along with registerCallback.
        // startup gets 5000 and 3 here, where navigateToNextScreen passes 60000 and 3.
        new PhoneOnlyNodeRegister().startup(service, service,
                (first, second, third) -> service.registerNode(registerCallback, first, second, third), 5000, 3);
    }

    public boolean hasAccessToken() {
        // True only when the service, its token object and a non-empty token string all exist.
        return this.mainService != null && this.mainService.getAccessToken() != null &&
                this.mainService.getAccessToken().getAccessToken() != null &&
                !this.mainService.getAccessToken().getAccessToken().isEmpty();
    }

    public void navigateToNextScreen(final boolean isSameAccount, final boolean isWatchPaired) {
        String.format("proceedToWatchSetupOrMain, aIsSameUserAccount(%s), WatchPaired(%s)", isSameAccount, isWatchPaired);
        final Intent navIntent = new Intent();
        // Without a paired watch the connect screen opens, whatever the account.
        if (!isWatchPaired) {
            navIntent.setClass(this, ConnectYourWatchActivity.class);
        } else {
            if (!isSameAccount) {
                // Show the "Reconnect Watch" screen.
                navIntent.setClass(this, ReconnectWatchActivity.class);
                // A different account with a paired watch flags the watch to be forgotten.
                this.mainService.setForgetWatch(true);
            } else {
                // Update the node info in the background and enter the home screen.
                new NodeRegisterHelper().startup(this.mainService, this.mainService,
                        this.mainService::updateNodeInfo, 60000, 3);
                navIntent.setClass(this, HomeActivity.class);
            }
        }
        // Finishing removes this login screen from the back stack on every route.
        startActivity(navIntent);
        finish();
    }

    public boolean isTokenForCurrentAccount(AccessToken requestedToken) {
        // Now compare if the account id in the token matches the stored account id.
        if (mainService != null && mainService.getAccessToken() != null) {
            String oldUserId = mainService.getAccessToken().getAccountId();
            if (oldUserId != null && !oldUserId.isEmpty()) {
                if (requestedToken != null && requestedToken.getAccountId() != null && requestedToken.getAccountId().equals(oldUserId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setScreenState(ScreenState screenState) {
        if (screenState == ScreenState.Loading) {
            showLoading();
        } else if (screenState == ScreenState.Finished) {
            hideLoading();
        }
    }

}
