/*
 * Decides from a remote check which mode the device runs in and broadcasts decommission warnings.
 * checkDecommission fetches an encrypted JSON answer, decrypts and parses it into the shared check
 * field, and stores the stage as preference flags. For the offline stage it also broadcasts an
 * offline-state intent, then calls sendDecommissionWarning, which picks one warning and broadcasts
 * it unless its id is already in the accepted list. Every preference accessor reaches
 * SharedPreferences through service, so setService must run before any of them, and a missing
 * helper or preferences object raises a logged exception.
 */
package app.decommission;

import android.content.Intent;
import android.content.SharedPreferences;

import app.settings.WatchConfig;
import app.worldclock.WorldClockController;
import app.node.callbacks.NodeRegisterListener;
import app.cloud.request.SimpleGetRequest;
import app.cloud.request.BaseRequest;
import app.data.StringListTypeToken;
import app.data.DataService2;
import app.data.SharedPreferencesHelper;
import app.timeout.LocaleHelper;
import app.cloud.auth.AesCrypt;
import app.util.LogHelper;
import app.util.ActivityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.Decommission.DecommissionCheck;
import com.hp.models.cloudservicemodel.Decommission.Message;
import com.hp.models.cloudservicemodel.Decommission.StandAloneMessage;
import com.hp.models.cloudservicemodel.Decommission.Warning;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An enum with a single constant, so the JVM creates exactly one instance and the fields below are
 * shared by all callers in the process.
 */
public enum DecommissionController {
    INSTANCE;

    public static String TAG = "DecommissionController";

    /**
     * Must be set through setService before any mode, preference or broadcast method runs; each of
     * them dereferences it and fails with a NullPointerException while it is null.
     */
    public MainService service;
    /**
     * Latest parsed server answer, written only by the checkDecommission listener after a 200
     * response and read by sendDecommissionWarning. It is null before the first such response, and
     * a response that fails to decrypt or parse also replaces any earlier value with null.
     */
    public DecommissionCheck check;

    DecommissionController() {}

    public static synchronized DecommissionController getInstance() {
        return INSTANCE;
    }

    public synchronized void setService(MainService service) {
        this.service = service;
    }

    /**
     * True only when both stored flags are false; either one set to true makes it false. It reads
     * standAloneModeOn, not the allowStandAloneMode key written by setAllowStandAloneMode.
     */
    public boolean isNormalMode() {
        return !isOfflineModeOn() && !isStandAloneModeOn();
    }

    /**
     * Writes allowStandAloneMode, a different key from standAloneModeOn, so calling this does not
     * change isNormalMode.
     */
    public final void setAllowStandAloneMode(boolean value){
        SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw LogHelper.createLoggedException("DataService", "DataStorage, setAllowStandAloneMode() mSharedPreferencesHelper is null",
                    "DataService DataStorage, setAllowStandAloneMode() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createLoggedException("DataService", "SharedPreferencesHelper, setAllowStandAloneMode() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper, setAllowStandAloneMode() mSharedPreferences is null");
        }
        LogHelper.putBoolean(preferences, "allowStandAloneMode", value);
    }

    /**
     * onComplete runs without a request when offline mode is already stored or when ActivityUtils.isNetworkAvailable(service)
     * is false. Once the offline flag is set, later calls never reach the network.
     */
    public void checkDecommission(DecommissionCallback completeListener){

        if(isOfflineModeOn()){
            completeListener.onComplete();
            return;
        }

        if(!ActivityUtils.isNetworkAvailable(service)){
            completeListener.onComplete();
            return;
        }

        // Runs when the GET finishes; result holds the encrypted body and response carries the
        // status code. An exception thrown by the preference lookups in the offline case leaves
        // the listener before onComplete is reached.
        NodeRegisterListener decommissionListener = (result, response) -> {
            String.format("mCompleteListener.onComplete: %s ", response);

            // Any other status code leaves check untouched and goes straight to onComplete.
            if (response.code == 200) {
                DecommissionCheck decommissionCheck = new DecommissionCheck();
                try {

                    try {
                        // The IV is the first 16 bytes of the derived key-IV array in reverse
                        // order: IV[0] takes keyIV[15], IV[1] takes keyIV[14], down to IV[15]
                        // taking keyIV[0]. The cipher then runs in 256-bit mode with the
                        // configured key.
                        byte[] keyIV = AesCrypt.createKeyIv(WatchConfig.INSTANCE.decommissionIvSeed, WatchConfig.INSTANCE.decommissionKey);
                        byte[] IV = new byte[16];
                        for (int i = 0; i < IV.length; i++) {
                            IV[i] = keyIV[IV.length - i - 1];
                        }
                        AesCrypt AESCrypt = new AesCrypt(WatchConfig.INSTANCE.decommissionKey, 256, IV);

                        result = AESCrypt.decrypt(result);
                    } catch (Exception e) {
                        e.getMessage();
                        result = null;
                    }

                    Gson gson = new Gson();

                    // The expected shape is an object with a string stage, a standalone_message
                    // object, and a warnings array whose items have id, effective and a message
                    // object. A missing or mistyped member throws and is caught below.
                    JsonObject mJson = JsonParser.parseString(result).getAsJsonObject();

                    decommissionCheck.setStage(mJson.get("stage").getAsString());

                    JsonObject innerJson = mJson.get("standalone_message").getAsJsonObject();
                    // Each entry of standalone_message is deserialised by Gson and stored under
                    // its own key.
                    for (Map.Entry<String, JsonElement> me : innerJson.entrySet()) {
                        StandAloneMessage resultJSONStandAloneMessage = gson.fromJson(me.getValue(), StandAloneMessage.class);
                        decommissionCheck.getStandAloneMessages().put(me.getKey(), resultJSONStandAloneMessage);
                    }

                    JsonArray jsonArray = mJson.get("warnings").getAsJsonArray();
                    for (JsonElement warningsJsonElement : jsonArray) {
                        JsonObject inputObject = warningsJsonElement.getAsJsonObject();
                        Warning warning = new Warning();
                        warning.setId(inputObject.get("id").getAsInt());

                        //effective
                        //Convert received timestamp from seconds to ms
                        warning.setEffective(inputObject.get("effective").getAsLong() * 1000L);

                        //message
                        JsonObject messageObject = inputObject.get("message").getAsJsonObject();
                        // These keys are later matched against "en" and the current locale
                        // language when the warning is sent.
                        for (Map.Entry<String, JsonElement> me : messageObject.entrySet()) {
                            Message message = gson.fromJson(me.getValue(), Message.class);
                            warning.getMessages().put(me.getKey(), message);
                        }

                        decommissionCheck.getWarnings().add(warning);
                    }

                } catch (Exception e) {
                    // Any parse failure discards the partly filled object, so no half-parsed check
                    // is ever stored.
                    e.getMessage();
                    decommissionCheck = null;
                }

                // Assigned before the switch, so the sendDecommissionWarning call below reads this
                // answer.
                check = decommissionCheck;

                if (check != null) {
                    // Any stage other than offline or standalone, including an unknown value,
                    // clears the stand-alone permission.
                    switch (check.getStage()) {
                        // offline mode
                        case "offline":
                            // set offline mode state on
                            SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
                            if (helper == null) {
                                throw LogHelper.createLoggedException("DataService",
                                        "DataStorage, setOfflineModeOn() mSharedPreferencesHelper is null",
                                        "DataService DataStorage, setOfflineModeOn() mSharedPreferencesHelper is null");
                            }
                            SharedPreferences preferences = helper.preferences;
                            if (preferences == null) {
                                throw LogHelper.createLoggedException("DataService",
                                        "SharedPreferencesHelper, setOfflineModeOn() mSharedPreferences is null",
                                        "DataService SharedPreferencesHelper, setOfflineModeOn() mSharedPreferences is null");
                            }
                            // Nothing in this class resets this flag, so checkDecommission returns
                            // early on every later call.
                            LogHelper.putBoolean(preferences, "offlineModeOn", true);
                            // send offline mode broadcast
                            String intentString = service.getApplicationContext().getPackageName() + ".DecommissionOfflineState";
                            Intent broadcastIntent = new Intent(intentString);
                            service.getApplicationContext().sendBroadcast(broadcastIntent);
                            break;
                        // stand alone mode
                        case "standalone":
                            // set stand alone mode true
                            setAllowStandAloneMode(true);
                            break;
                        default:
                            // set stand alone mode false
                            setAllowStandAloneMode(false);
                            break;
                    }

                    // send decommission warning
                    sendDecommissionWarning();
                }
            }
            // Also reached after non-200 codes and failed parses, so the caller continues in those
            // cases too.
            completeListener.onComplete();
        };

        BaseRequest decommissionRunner = new SimpleGetRequest();
        decommissionRunner.addListener(decommissionListener);
        decommissionRunner.execute(WatchConfig.INSTANCE.decommissionCheckUrl);
    }

    public boolean isAllowStandAloneMode(){
        SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw LogHelper.createLoggedException("DataService", "DataStorage, getAllowStandAloneMode() mSharedPreferencesHelper is null",
                    "DataService DataStorage, getAllowStandAloneMode() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createLoggedException("DataService", "SharedPreferencesHelper, getAllowStandAloneMode() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper getAllowStandAloneMode() mSharedPreferences is null");
        }
        // Defaults to false when the key was never written.
        return preferences.getBoolean("allowStandAloneMode", false);
    }

    public boolean isOfflineModeOn(){
        SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw LogHelper.createLoggedException("DataService", "DataStorage, getOfflineModeOn() mSharedPreferencesHelper is null",
                    "DataService DataStorage, getOfflineModeOn() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createLoggedException("DataService", "SharedPreferencesHelper, getOfflineModeOn() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper getOfflineModeOn() mSharedPreferences is null");
        }
        // Defaults to false, so until the offline stage has been stored, checkDecommission goes on
        // to the network check.
        return preferences.getBoolean("offlineModeOn", false);
    }

    public boolean isStandAloneModeOn(){
        SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw LogHelper.createLoggedException("DataService", "DataStorage, getStandAloneModeOn() mSharedPreferencesHelper is null",
                    "DataService DataStorage, getStandAloneModeOn() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createLoggedException("DataService", "SharedPreferencesHelper, getStandAloneModeOn() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper getStandAloneModeOn() mSharedPreferences is null");
        }
        // The standAloneModeOn key is never written in this class.
        return preferences.getBoolean("standAloneModeOn", false);
    }

    public void syncOfflineState() {
        // Reload the local clock when its dao has data
        WorldClockController clockController = WorldClockController.getInstance(service);
        if(clockController.dao.hasData()){
            clockController.reload();
        }
        // Request a sync from the clock store
        clockController.requestSyncFromStore();
    }

    /**
     * Turns the stand-alone state off on the service and also resets the stored acceptance flag to
     * false.
     */
    public void disableStandAloneMode() {
        service.setStandAloneModeOn(false);
        setStandAloneMessageAccepted(false);
    }

    public void sendDecommissionWarning(){
        // There is nothing to send before a successful parse, or after a failed one has set check
        // to null.
        if(check == null){
            return;
        }

        List<Warning> warnings = check.getWarnings();
        // Sort the list of warnings by their effective dates.
        Collections.sort(warnings, (lhs, rhs) -> ((Long)lhs.getEffective()).compareTo(rhs.getEffective()));
        Warning activeWarning = null;

        // Iterate over the incoming warnings and assign the last triggered warning to active warning.
        if (check.getStage().equals("offline")) {
            // With effective times of 1000, 5000 and 9000 ms, the offline stage picks the 9000
            // warning even if it still lies in the future.
            if (warnings.size() > 0) {
                // Special case for offline stage: the last warning is used and its effectivity date is ignored.
                activeWarning = warnings.get(warnings.size() - 1);
            }
        } else {
            // Because the list is ascending, the loop ends holding the latest warning already in
            // effect. With the same 1000, 5000 and 9000 and a clock at 6000, it picks 5000; if
            // every warning is in the future, none is picked.
            for (Warning warning : warnings) {
                if (warning.getEffective() <= System.currentTimeMillis()) {
                    activeWarning = warning;
                }
            }
        }

        // No warnings, or none yet in effect, means no broadcast.
        if (activeWarning == null) {
            return;
        }

        // Get user accepted warnings list
        List<String> acceptedWarnings = getAcceptedWarnings();

        // Accepted ids are stored as strings, so the int id is converted before the lookup; an
        // already accepted warning is not broadcast again.
        if(acceptedWarnings.contains(Integer.toString(activeWarning.getId()))){
            String.format("Warning message id: (%s) is already accepted.", activeWarning.getId());
            return;
        }

        if(activeWarning.getMessages().isEmpty()){
            return;
        }

        // Starts from the "en" message and replaces it with the entry whose key equals the current
        // locale language. If neither exists, the value stays null and is still put in the extra.
        Message activeMessage = activeWarning.getMessages().get("en");
        for(Map.Entry<String, Message> messageEntry : activeWarning.getMessages().entrySet()) {
            if(messageEntry.getKey().equals(LocaleHelper.getInstance().getLanguage())) {
                    activeMessage = messageEntry.getValue();
                    break;
            }
        }

        String.format("Sending decommission warning broadcast. Warning message id: (%s)", activeWarning.getId());
        String broadcastIntent = "DecommissionAlert";
        // The action is the package name plus .DecommissionAlert; the extras carry the int id
        // under DecommissionWarningId and the chosen message under DecommissionMessage.
        Intent intent = new Intent(service.getApplicationContext().getPackageName() + "." + broadcastIntent);
        intent.putExtra("DecommissionWarningId", activeWarning.getId());
        intent.putExtra("DecommissionMessage", activeMessage);
        service.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Written under isStandAloneMessageAccepted; disableStandAloneMode resets it to false.
     */
    public void setStandAloneMessageAccepted(boolean value){
        SharedPreferencesHelper helper = service.dataStorage.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw LogHelper.createLoggedException("DataService", "DataStorage, setIsStandAloneMessageAccepted() mSharedPreferencesHelper is null",
                    "DataService DataStorage, setIsStandAloneMessageAccepted() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createLoggedException("DataService",
                    "SharedPreferencesHelper, setIsStandAloneMessageAccepted() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper, setIsStandAloneMessageAccepted() mSharedPreferences is null");
        }
        LogHelper.putBoolean(preferences, "isStandAloneMessageAccepted", value);
    }

    public final List<String> getAcceptedWarnings(){

        DataService2 dataStorage = service.dataStorage.storage;
        SharedPreferencesHelper helper = dataStorage.sharedPreferencesHelper;
        if (helper == null) {
            throw LogHelper.createLoggedException("DataService",
                    "DataStorage, getAcceptedDecommissionWarnings() mSharedPreferencesHelper is null",
                    "DataService DataStorage, getAcceptedDecommissionWarnings() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            throw LogHelper.createLoggedException("DataService",
                    "SharedPreferencesHelper, getAcceptedDecommissionWarnings() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper getAcceptedDecommissionWarnings() mSharedPreferences is null");
        }
        // Null when nothing has been stored yet; otherwise the value is parsed below as a JSON
        // list of id strings.
        String acceptedWarnings = preferences.getString("acceptedDecommissionWarnings", null);

        List<String> acceptedWarningsArray = new ArrayList<>();

        // Gson returns null for a null string, which is handled below. Malformed JSON throws, is
        // logged, and leaves the empty list created above.
        try {
            Type type = new StringListTypeToken(dataStorage).getType();
            acceptedWarningsArray = new Gson().fromJson(acceptedWarnings, type);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("DataStorage, getAcceptedDecommissionWarnings exception: "), "DataService");
        }

        // Guarantees callers a non-null list, which is empty when nothing has been accepted.
        if (acceptedWarningsArray == null) {
            acceptedWarningsArray = new ArrayList<>();
        }

        return acceptedWarningsArray;
    }
}
