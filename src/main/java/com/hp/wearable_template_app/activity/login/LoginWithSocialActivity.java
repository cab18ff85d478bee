package com.hp.wearable_template_app.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.WatchConfig;
import app.decommission.DecommissionController;
import app.timeout.LocaleHelper;
import app.cloud.auth.AuthResponseParser;
import app.net.model.NodeIds;
import app.ui.login.LoginActivity;
import app.ui.dialog.AlertPopup;
import app.ui.dialog.ShopUrlDialogFragment;
import app.ui.dialog.SignInRegisterDialogFragment;

import app.util.ActivityUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.Decommission.DecommissionCheck;
import com.hp.models.cloudservicemodel.Decommission.StandAloneMessage;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.LegalDocumentsActivity;

import java.util.Arrays;
import java.util.Map;

/**
 * This activity allows the user to log in or register
 * via Facebook or Google. It requires the MainService
 * to bind to it so it can access the stored Users
 * token to validate requests etc.
 *
 */
public class LoginWithSocialActivity
        extends LoginActivity
        implements GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener, ShopUrlDialogFragment.ShopUrlListener {


    public GoogleApiClient googleApiClient;
    public CallbackManager callbackManager;
    public LinearLayout buttonsContainer;
    public LinearLayout registerButtonContainer;
    public Button standAloneButton;
    public boolean shouldRefreshOnConnect;
    private boolean isServiceBound = false;

    // Used to manage the SignIn state of the Google API connection.
    public boolean isResolving = false;
    public boolean shouldResolve = false;

    // Set when the user requests a Google login; the first connection after
    // the request is reset before the sign in intent is started
    public boolean googleSignInPending = false;

    public String pendingMessage = "";

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mainService = binder.getService();
            // Initialise the Socials Web request factory
            accessTokenStore = new AuthResponseParser();
            // signInWithToken uses the store and userId set in this callback.
            userId = NodeIds.makeNodeId(getApplicationContext(), WatchConfig.INSTANCE);

            // Set in onCreate when the controller had no service yet. The button visibility is
            // refreshed here once the service exists.
            if (shouldRefreshOnConnect){
                DecommissionController.getInstance().setService(mainService);
                updateStandAloneButtonVisibility();
            }

            // Already signed in: continue with the stored token
            if(hasAccessToken()) {
               // The stored token's account match decides where to continue.
               proceedToWatchSetupOrMain(isTokenForCurrentAccount(mainService.getAccessToken()));
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
        }
    };

    /**
     * Once a token has been acquired from a provider exchange it with the service for a valid
     * AccessToken, then pass the response on to handleLoginResult().
     *
     * @param token        token from provider ( Facebook / Google )
     * @param providerCode the provider code to verify
     */
    public final void signInWithToken(String token, String providerCode) {
        // All outcomes go through handleLoginResult, which must leave the loading state.
        setScreenState(ScreenState.Loading);
        // Pass the token to the request manager for verification
        accessTokenStore.requestWithToken(token, userId, providerCode,
                (result, error) -> handleLoginResult(result, error, true, providerCode));
    }

    @Override
    public void onSignInRegister() {
        // Show sign in register dialog
        SignInRegisterDialogFragment signInRegister = new SignInRegisterDialogFragment();
        signInRegister.show(getSupportFragmentManager(), "SignInRegister_fragment");
    }

    /**
     * User Clicked the shop login button (Show the shop code dialog)
     *
     * @param view button clicked
     */
    public void loginWithDialog(View view){
        // Show Shop Code Dialog
        ShopUrlDialogFragment shopUrlDialog = new ShopUrlDialogFragment();
        shopUrlDialog.show(getSupportFragmentManager(), "ShopUrl_fragment");
    }

    /**
     * User Clicked the Email button (Perform any validation and start the activity)
     *
     * @param view button clicked
     */
    public void loginWithEmail(View view) {
        if (ActivityUtils.checkNoConnection(this, null)) {
            // Network Issue
            return;
        }
        //disable standAloneMode on user clicking any login button
        //to show the login screen directly when logging-out to normal
        //mode and not standalone
        DecommissionController.getInstance().disableStandAloneMode();
        Intent swipeView = new Intent(this, LoginWithEmailActivity.class);
        startActivity(swipeView);
    }

    /**
     * User Clicked the Facebook button (Perform any validation and start the activity)
     *
     * @param view button clicked
     */
    public void loginWithFacebook(View view) {
        if (ActivityUtils.checkNoConnection(this, null)) {
            // Network Issue
            return;
        }
        DecommissionController.getInstance().disableStandAloneMode();
        setScreenState(ScreenState.Loading);
        LoginManager loginManager = LoginManager.getInstance();
        // A callback is registered on every click. Cancel and error both end the loading state;
        // success hands the token on with the "facebook" provider code.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signInWithToken(loginResult.getAccessToken().getToken(), "facebook");
            }
            @Override
            public void onCancel() {
                setScreenState(ScreenState.Finished);
            }
            @Override
            public void onError(FacebookException exception) {
                Log.e("LOGSOC010(LoginSocial)", String.format("onError(%s)", exception.getMessage()));
                setScreenState(ScreenState.Finished);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList(getResources().getStringArray(R.array.facebook_permissions)));
    }

    /**
     * User Clicked the Google button (Perform any validation and start the activity)
     *
     * @param view button clicked
     */
    public void loginWithGoogle(View view) {
        if (ActivityUtils.checkNoConnection(this, null)) {
            // Network Issue
            return;
        }
        DecommissionController.getInstance().disableStandAloneMode();
        shouldResolve = true;
        googleSignInPending = true;

        // Disconnecting first forces a fresh onConnected even when the client is already
        // connected, which is where the pending flag is acted on.
        if (googleApiClient != null) {
            setScreenState(ScreenState.Loading);
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            googleApiClient.connect();
        } else {
            setScreenState(ScreenState.Finished);
            ActivityUtils.showErrorDialog(this, getString(R.string.social_error_body),
                    getString(R.string.social_error_title), null);
        }
    }

    /**
     * User Clicked the stand alone mode button (Perform any validation and proceed with standAlone mode)
     *
     */
    public void loginWithStandAloneMode(View view) {
        DecommissionController controller = DecommissionController.getInstance();
        StandAloneMessage currentMessage = null;
        DecommissionCheck check = controller.check;
        if(check != null && !check.getStandAloneMessages().isEmpty()){
            // The "en" message is the fallback, replaced by the entry whose key equals the current
            // language. For example, with keys {en, fr} and language "fr", the fr message is used.
            // With only {de}, the result is null and no popup is shown.
            currentMessage = check.getStandAloneMessages().get("en");
            for (Map.Entry<String, StandAloneMessage> messages : check.getStandAloneMessages().entrySet()) {
                if(messages.getKey().equals(LocaleHelper.getInstance().getLanguage())){
                    currentMessage = messages.getValue();
                    break;
                }
            }
        }
        // Without a message, standalone mode proceeds straight to the legal documents with no
        // confirmation.
        if (currentMessage != null) {
            AlertPopup alert = new AlertPopup(this);
            alert.setTitle(currentMessage.getTitle());
            alert.setContent(currentMessage.getText());
            alert.setButtons(currentMessage.getCancel(),
                    (dialog) -> {
                        DecommissionController.getInstance().disableStandAloneMode();
                        alert.dismiss();
                    },
                    currentMessage.getCaption(),
                    (dialog) -> {
                        continueToLegalDocuments();
                        alert.dismiss();
                    });
            alert.show();

        }else{
            continueToLegalDocuments();
        }

    }

    public final void continueToLegalDocuments(){
        // Ensure to activate standAloneMessageAccepted to prevent commands being fired
        DecommissionController controller = DecommissionController.getInstance();
        // Standalone mode and acceptance are set only when the controller allows it. The legal
        // document check still runs either way.
        if(controller.isAllowStandAloneMode()){
            controller.service.setStandAloneModeOn(true);
            controller.setStandAloneMessageAccepted(true);
        }

        setScreenState(ScreenState.Loading);
        // Relies on mainService having been set by the service connection. On valid legals this
        // activity finishes after opening LegalDocumentsActivity; otherwise it stays on screen
        // with a network error.
        mainService.getTermsController().loadTerms((haveValidLegals) -> {
            if (haveValidLegals) {
                setScreenState(ScreenState.Finished);
                startActivity(new Intent(this, LegalDocumentsActivity.class));
                finish();

            } else {
                setScreenState(ScreenState.Finished);
                ActivityUtils.showErrorDialog(this, getString(R.string.login_webview_network_no_available),
                        getString(R.string.internet_error_title), null);
            }
        });
    }

    /**
     * Activity result callback
     * ( Callback handles Google sign in result first then passes any other results through to
     * the Facebook callback manager )
     *
     * @param requestCode request code passed to the intent
     * @param resultCode  result from the embedded activity
     * @param data        any data returned
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String.format("onActivityResult(%d, %d)", requestCode, resultCode);

        if (requestCode == 1001) {

            // If the error resolution was not successful
            if (resultCode != RESULT_OK) {
                // We failed. Don't try again until the user explicitly tries.
                shouldResolve = false;
            }

            // Whether or not the resolution succeeded, the resolving flag is released and the
            // client reconnects. With shouldResolve false, a repeat failure only ends the loading
            // state.
            isResolving = false;
            if (googleApiClient != null)
                googleApiClient.connect();
            return;
        }

        // Request code 1000 belongs to the sign in intent; the resolution flow and the error
        // dialog use 1001 and are handled by the block above. Any other code belongs to Facebook.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                String idToken;
                if (result.isSuccess()) {
                    try {
                        // Any failure reading the token is treated like a missing token.
                        idToken = result.getSignInAccount().getIdToken();
                    } catch (Exception e) {
                        Log.e("LOGSOC010(LoginSocial)", "onActivityResult.exception=" + e.getMessage());
                        idToken = null;
                    }
                } else {
                    idToken = null;
                }
                // A null token shows the service unavailable dialog and ends the loading state
                // instead of calling the server.
                if (idToken != null) {
                    signInWithToken(idToken, "google");
                } else {
                    Log.e("LOGSOC010(LoginSocial)", "GetTokenTask.onPostExecute.NullToken");
                    ActivityUtils.showErrorDialog(this, getString(R.string.login_service_unavailable),
                            getString(R.string.login_service_unavailable_title), null);
                    setScreenState(ScreenState.Finished);
                }
            } else {
                setScreenState(ScreenState.Finished);
            }
        } else {
            // Facebook needs the result forwarded to complete its login flow.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Back handling is delegated to the dispatcher so registered callbacks take part.
        getOnBackPressedDispatcher().onBackPressed();
    }


    /*
    * Create/initialise actions for the screen. Instantiate data variables.
    * Bind to Main service ( Used to access tokens and registration)
    * Create Social Media OAuth sign in callbacks
    * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_social);

        //Set Toolbar Title Text
        TextView titleText = findViewById(R.id.text_view_toolbar_title);
        titleText.setText(R.string.newaccount_signin_titletext);

        //get layouts for the login buttons and the sign in / register button
        buttonsContainer = findViewById(R.id.linear_login_buttons);
        registerButtonContainer = findViewById(R.id.linear_sigin_register_button);
        //Display the set of buttons that belongs to the configured brand
        if(WatchConfig.INSTANCE.countryCode.equals("Juicy Couture"))
        {
            buttonsContainer.setVisibility(View.VISIBLE);
            registerButtonContainer.setVisibility(View.GONE);
        }

        //get stand alone button
        standAloneButton = findViewById(R.id.hpStandAloneMode_btn);

        // start service
        Intent mainServiceIntent = new Intent(this, MainService.class);
        // Bound through the application context, so onDestroy must unbind through the same
        // context.
        getApplicationContext().bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;

        // Create CallbackManager
        callbackManager = CallbackManager.Factory.create();

        // When the controller has no service yet, the visibility update is deferred to
        // onServiceConnected.
        if(DecommissionController.getInstance().service != null ){
            updateStandAloneButtonVisibility();
        } else{
            shouldRefreshOnConnect = true;
        }

        if (savedInstanceState != null) {
            // Restored so a resolution in progress across recreation is not started a second time.
            isResolving = savedInstanceState.getBoolean("is_resolving");
            shouldResolve = savedInstanceState.getBoolean("should_resolve");
        }

        try {
            // Use Google Sign in providing profile information
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(WatchConfig.INSTANCE.weatherUnitName).build();


            GoogleApiClient.Builder googleApiBuilder = new GoogleApiClient.Builder(this);
            googleApiBuilder.addConnectionCallbacks(this);
            googleApiBuilder.addOnConnectionFailedListener(this);
            googleApiBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);

            googleApiClient = googleApiBuilder.build();
        } catch (Exception e) {
            Log.e("LOGSOC010(LoginSocial)", "onCreate.exception=" + e.getMessage());
        }
        // Legal agreement is required unless the caller passes false.
        needsLegalAgreement = getIntent().getBooleanExtra("checkTerms", true);
    }

    @Override
    public void onDestroy(){

        // The binding made in onCreate is released here whether or not the service is connected.
        if (isServiceBound) {
            isServiceBound = false;
            getApplicationContext().unbindService(serviceConnection);
        }
        if(googleApiClient != null){
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("is_resolving", isResolving);
        savedInstanceState.putBoolean("should_resolve", shouldResolve);
    }

    public final void updateStandAloneButtonVisibility(){
        DecommissionController controller = DecommissionController.INSTANCE;
        if(controller.isAllowStandAloneMode()){
            standAloneButton.setVisibility(View.VISIBLE);
        }else{
            standAloneButton.setVisibility(View.GONE);
        }
    }
    /**
     * Google Callbacks
     */
    @Override
    public void onConnected(Bundle bundle) {
        if(googleApiClient == null)
            return;

        // A login was just requested: reset the connection once, the sign in
        // intent is started on the next connection
        if (googleSignInPending) {
            // The flag is cleared before the call and the method returns. The next onConnected
            // then falls through to start the sign in intent, so each Google login click starts
            // the intent at most once.
            googleSignInPending = false;
            googleApiClient.clearDefaultAccountAndReconnect();
            return;
        }

        // Clearing this means a connection failure after the sign in intent is started goes to the
        // Finished branch of onConnectionFailed instead of starting another resolution.
        shouldResolve = false;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 1000);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension is only logged; no state is reset here.
        switch (cause) {
            case CAUSE_SERVICE_DISCONNECTED:
                Log.e("LOGSOC010(LoginSocial)", String.format("onConnectionSuspended(%s)", "CAUSE_SERVICE_DISCONNECTED"));
                break;
            case CAUSE_NETWORK_LOST:
                Log.e("LOGSOC010(LoginSocial)", String.format("onConnectionSuspended(%s)", "CAUSE_NETWORK_LOST"));
                break;
            default:
                Log.e("LOGSOC010(LoginSocial)", String.format("onConnectionSuspended(%s)", "Unknown cause"));
                break;

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String.format("onConnectionFailed(%s)", connectionResult.toString());

        // A resolution is started only for a user-requested login and never while one is already
        // in progress. Its result comes back to onActivityResult with code 1001.
        if (!isResolving && shouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(LoginWithSocialActivity.this, 1001);
                    isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    // The intent was cancelled before it was sent.  Return to the default
                    // state and attempt to connect again.
                    isResolving = false;
                    if (googleApiClient != null)
                        googleApiClient.connect();
                }
            } else {
                // With no resolution available, the error dialog uses the resolution request code, 1001.
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 1001).show();
            }
        } else {
            setScreenState(ScreenState.Finished);
            Log.e("LOGSOC010(LoginSocial)", "ErrorCode: " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onAccessTokenReceived(boolean success, AccessToken token) {
        String.format("ObtainUserTokenCallBack.onResult(%s, %s)", success, token);
        // The account match is taken before the new token is saved. Keep this order so the check
        // is not made against the token being stored here.
        if (success) {
            boolean isSameUser = isTokenForCurrentAccount(token);
            String.format("ObtainUserTokenCallBack.isSameUserAccount(%s)", isSameUser);
            mainService.dataStorage.storage.saveAccessToken(token);
            // The token is stored before navigating so later screens can read it.
            proceedToWatchSetupOrMain(isSameUser);
        } else {
            ActivityUtils.showErrorDialog(LoginWithSocialActivity.this,
                    getString(R.string.login_service_unavailable),
                    getString(R.string.login_service_unavailable_title), null);
        }
    }

}
