/*
 * Holds the terms and conditions for the current location and whether they block data, and sends
 * the user's answer to the cloud. The constructor restores stored terms from shared preferences.
 * It marks the controller busy when a latest term version pauses data and no stored status is
 * AGREE. loadTerms replaces the terms by parsing a bundled asset. sendTermsAgreement stores the
 * user's statuses, clears busy and posts them, and clears all stored terms once the cloud answers
 * 200. The lock guards terms and busy across the callbacks that touch them.
 */
package app.terms;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import app.util.LogHelper;
import app.util.ActivityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.LegalDocsStatus;
import com.hp.models.cloudservicemodel.TermsAndConditionsJSON;

import app.cloud.request.PostLegalDocsRequest;
import app.data.DataService2;
import app.data.LegalDocsStatusListTypeToken;
import app.data.SharedPreferencesHelper;
import app.decommission.DecommissionController;
import app.net.model.ErrorResult;
import app.net.model.NodeIds;
import app.node.callbacks.NodeRegisterListener;
import app.settings.WatchConfig;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TermsController {

    /**
     * Guards terms and busy. It is public, so code outside this class can hold it while reading
     * them.
     */
    public final Object lock = new Object();

    public MainService service;

    /**
     * Current terms. Null when nothing is stored or parsing failed, and after a successful send or
     * clearTerms.
     */
    public TermsAndConditionsJSON terms;
    /**
     * True while a data-pausing term waits for agreement. Read through isIdle.
     */
    public boolean                busy;


    public TermsController(MainService service) {
        this.service = service;

        // Must run before the next line, because hasDataPauseTerm reads the terms set here. Throws
        // if the preferences helper or its preferences are null.
        terms = getNewTermsAndConditionsAvailable();

        // Example: a stored term whose latest version has dataPause true, with no stored status
        // equal to AGREE, gives busy true. One AGREE status, or no data-pause term, gives false.
        setBusy(hasDataPauseTerm() && !hasAgreedTerm(getTermsAndConditionsToSend()));
    }


    /**
     * Reads the asset named by config.headerText and runs the parser below on the calling thread,
     * so the listener has already been called when loadTerms returns.
     */
    public void loadTerms(final TermsListener listener) {
        NodeRegisterListener nodeRegisterListener = new NodeRegisterListener() {
            @Override
            public void onComplete(String s, ErrorResult errorResult) {
                // Null or blank input, including a missing asset, reports false and leaves the
                // current terms unchanged.
                if (s == null || "".equals(s.trim())) {
                    listener.onResult(false);
                    return;
                }

                TermsAndConditionsJSON tandc = new TermsAndConditionsJSON();

                StringReader termsReader = new StringReader(s);

                JsonObject tandcRoot = JsonParser.parseReader(termsReader).getAsJsonObject();

                // Only root keys equal to the location name, ignoring case, are read. If none
                // matches, the new object gets no value, yet it still replaces the current terms.
                for (Map.Entry<String, JsonElement> locationEntry : tandcRoot.entrySet()) {
                    // Get value for current app location
                    if (locationEntry.getKey().equalsIgnoreCase(WatchConfig.INSTANCE.locationName)) {
                        JsonObject locationObject = locationEntry.getValue().getAsJsonObject();

                        // This local list shadows the terms field, which is why the assignment
                        // after the loop names TermsController.this.
                        ArrayList<TermsAndConditionsJSON.Term> terms = new ArrayList<TermsAndConditionsJSON.Term>();

                        // Iterate over term entries
                        for (Map.Entry<String, JsonElement> termEntry : locationObject.entrySet()) {
                            // Get json object for current term
                            JsonObject termObject = termEntry.getValue().getAsJsonObject();
                            // Deserialize JSON to Term object with gson
                            TermsAndConditionsJSON.Term term = new Gson().fromJson(termObject, TermsAndConditionsJSON.Term.class);
                            // Starts at 0, so a term whose version keys are all negative never
                            // matches below and gets no latest data or documents. Every key must
                            // parse as an integer, or parseInt throws out of the callback.
                            int latestVersion = 0;

                            // Find version with highest number to get latest
                            JsonObject versionsObject = termObject.get("versions").getAsJsonObject();
                            for (Map.Entry<String, JsonElement> versionEntry : versionsObject.entrySet()) {
                                // Example: version keys 1, 3 and 2 give latestVersion 3, and the
                                // second loop then reads only version 3.
                                if (Integer.parseInt(versionEntry.getKey()) > latestVersion) {
                                    latestVersion = Integer.parseInt(versionEntry.getKey());
                                }
                            }

                            for (Map.Entry<String, JsonElement> versionEntry : versionsObject.entrySet()) {
                                if (Integer.parseInt(versionEntry.getKey()) == latestVersion) {
                                    JsonElement element = versionEntry.getValue();
                                    term.setLatest(new Gson().fromJson(element, TermsAndConditionsJSON.Latest.class));
                                    // Each checkbox entry becomes one document, taking its
                                    // language and the url of the first element of its link array.
                                    JsonArray checkBoxArray = element.getAsJsonObject().get("checkbox").getAsJsonArray();
                                    ArrayList<TermsAndConditionsJSON.Documents> documents = new ArrayList<>();

                                    for (int i = 0, n = checkBoxArray.size(); i < n; i++) {
                                        JsonElement right = checkBoxArray.get(i);

                                        String language = right.getAsJsonObject().get("language").getAsString();
                                        String url = right.getAsJsonObject().get("link").getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString();

                                        TermsAndConditionsJSON.Documents doc = new TermsAndConditionsJSON.Documents();
                                        doc.setLanguage(language);
                                        doc.setUrl(url);
                                        documents.add(doc);
                                    }
                                    term.setDocuments(documents);
                                }
                            }
                            // Every parsed term is marked as updated.
                            term.setUpdate(true);
                            terms.add(term);
                        }
                        tandc.setValue(terms);
                    }
                }
                // Only the swap holds the lock, so readers see either the old terms or the
                // complete new ones.
                synchronized (lock) {
                    TermsController.this.terms = tandc;
                }
                // Reports true for any non-blank input, even when no location matched.
                listener.onResult(true);
            }
        };

        WatchConfig config = WatchConfig.INSTANCE;
        AssetManager am = service.getApplicationContext().getAssets();
        String statusJson;
        // A missing asset reports through the same listener with null text, which yields false.
        if(ActivityUtils.exists(am, config.headerText)) {
            statusJson = ActivityUtils.readAsset(am, config.headerText);
            nodeRegisterListener.onComplete(statusJson, null);
        } else {
            nodeRegisterListener.onComplete(null, new ErrorResult());
        }
    }


    /**
     * Idle means no data-pause term is waiting for agreement. The read holds the lock, so it sees
     * setBusy calls made on other threads.
     */
    public boolean isIdle() {
        synchronized (lock) {
            return !busy;
        }
    }


    /**
     * Returns the terms stored under terms_and_conditions_available. Gives null when none are
     * stored, and also when parsing fails, which is logged rather than thrown. A missing helper or
     * missing preferences throw instead.
     */
    private TermsAndConditionsJSON getNewTermsAndConditionsAvailable() {
        SharedPreferencesHelper sph = service.dataStorage.storage.sharedPreferencesHelper;
        if(sph == null) {
            throw LogHelper.createError("DataService", "DataStorage, getNewTermsAndConditionsAvailable() mSharedPreferencesHelper is null", "DataService DataStorage, getNewTermsAndConditionsAvailable() mSharedPreferencesHelper is null");
        } else {
            SharedPreferences sp = sph.preferences;
            if (sp == null) {
                throw LogHelper.createError("DataService", "SharedPreferencesHelper, getNewTermsAndConditionsAvailable() mSharedPreferences is null", "DataService SharedPreferencesHelper getNewTermsAndConditionsAvailable() mSharedPreferences is null");
            } else {
                String tandcString =  sp.getString("terms_and_conditions_available", null);

                TermsAndConditionsJSON tandcReturn = null;

                try {
                    tandcReturn = new Gson().fromJson(tandcString, TermsAndConditionsJSON.class);
                } catch(Exception e) {
                    LogHelper.logException(e, LogHelper.message("DataStorage, getNewTermsAndConditionsAvailable exception: "), "DataService");
                }

                return tandcReturn;
            }
        }
    }


    /**
     * Returns the statuses stored under terms_and_conditions_to_send. Gson returns null for a null
     * string, so with nothing stored the result is null, not the empty list. The empty list comes
     * back only when parsing throws.
     */
    private List<LegalDocsStatus> getTermsAndConditionsToSend() {
        DataService2 storage = service.dataStorage.storage;
        SharedPreferencesHelper sph = storage.sharedPreferencesHelper;
        if(sph == null) {
            throw LogHelper.createError("DataService", "DataStorage, getTermsAndConditionsToSend() mSharedPreferencesHelper is null", "DataService DataStorage, getTermsAndConditionsToSend() mSharedPreferencesHelper is null");
        } else {
            SharedPreferences sp = sph.preferences;
            if (sp == null) {
                throw LogHelper.createError("DataService", "SharedPreferencesHelper, getTermsAndConditionsToSend() mSharedPreferences is null", "DataService SharedPreferencesHelper getTermsAndConditionsToSend() mSharedPreferences is null");
            } else {
                String statusString = sp.getString("terms_and_conditions_to_send", null);

                List<LegalDocsStatus> statusList = new ArrayList<>();

                try {
                    Type statusListType = new LegalDocsStatusListTypeToken(storage).getType();
                    statusList = new Gson().fromJson(statusString, statusListType);
                } catch(Exception e) {
                    LogHelper.logException(e, LogHelper.message("DataStorage, getTermsAndConditionsToSend exception: "), "DataService");
                }

                return statusList;
            }
        }
    }


    // True if any of the stored legal docs statuses is AGREE
    private boolean hasAgreedTerm(List<LegalDocsStatus> statusList) {
        // A null or empty list gives false. The loop stops at the first AGREE.
        if (statusList != null) {
            for (LegalDocsStatus status : statusList) {
                if (status.getStatus().equals(LegalDocsStatus.Status.AGREE)) {
                    return true;
                }
            }
        }
        return false;
    }


    // Method for changing terms status and send it to cloud.
    public void sendTermsAgreement(List<LegalDocsStatus> status, final TermsListener callback) {
        // Saved locally first, so the statuses stay stored even if the send below fails or is
        // skipped. A later construction then finds an AGREE among them and starts idle.
        service.dataStorage.setTermsAndConditionsToSend(status);

        cancelNotification(service);

        // Busy is cleared before any send is attempted, so the controller is idle whatever the
        // cloud answers.
        setBusy(false);

        // Not in normal mode, update only local data
        if (!DecommissionController.getInstance().isNormalMode()) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        // Get access token
        AccessToken accessToken = service.getAccessToken();

        // Invalid token
        if (!accessToken.isValidToken()) {
            // An invalid token reports false, but the local save and the cleared busy flag remain.
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        String nodeId = NodeIds.makeNodeId(service.getApplicationContext(), WatchConfig.INSTANCE);

        // Build request
        PostLegalDocsRequest request = new PostLegalDocsRequest(accessToken.getAccessToken(),
                                                                nodeId,
                                                                accessToken.getSecret(),
                                                                status);

        // Catch response from cloud
        NodeRegisterListener nodeRegisterListener = new NodeRegisterListener() {
            @Override
            public void onComplete(String s, ErrorResult errorResult) {
                String.format("sendNewTermsAndConditions.onComplete(%s, %s)", s, errorResult);

                boolean success = false;

                // If cloud has got the information successfully, update local data
                if (errorResult.code == 200) {
                    // Only a 200 answer clears, together under the lock, the in-memory terms and
                    // both stored values. Any other code keeps them, so the statuses stay stored.
                    synchronized (lock) {
                        success = true;
                        terms = null;
                        service.dataStorage.setNewTermsAndConditionsAvailable(null);
                        service.dataStorage.setTermsAndConditionsToSend(null);
                    }
                }

                if(callback != null) {
                    callback.onResult(success);
                }
            }
        };

        // Send request
        request.execute(WatchConfig.INSTANCE.cloudUrl);
        request.addListener(nodeRegisterListener);
    }


    /**
     * Drops only the in-memory terms. Stored preferences and busy are unchanged.
     */
    public void clearTerms() {
        synchronized (lock) {
            terms = null;
        }
    }


    /**
     * Final, so a subclass cannot change this method, which the constructor calls.
     */
    public final void setBusy(boolean busy) {
        synchronized (lock) {
            this.busy = busy;
        }
    }


    /**
     * True when any term's latest version has dataPause set. Terms without latest data are
     * skipped, and null terms give false.
     */
    public final boolean hasDataPauseTerm() {
        synchronized (lock) {
            if (terms != null) {
                for (TermsAndConditionsJSON.Term entry : terms.getValue()) {
                    if (entry.getLatest() != null) {
                        if (entry.getLatest().getDataPause()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }


    /**
     * Cancels the notification with id 389. Any exception is logged and ignored, so
     * sendTermsAgreement goes on.
     */
    private void cancelNotification(Context context) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(389);

        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.message("cancelNotification.Exception = "), "TermsAndCondController");

        }
    }


    /**
     * Reports whether loading or sending terms succeeded.
     */
    public interface TermsListener {
        void onResult(boolean success);
    }
}
