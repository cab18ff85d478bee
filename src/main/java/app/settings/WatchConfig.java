/*
 * Holds the app's shared configuration as public fields on one mutable instance that callers read
 * directly. loadSettings copies assets/settings.properties into the fields of matching names by
 * reflection, converting each value by the field's type. loadWatchModel reads the raw resource
 * named config and Base64-decodes it. It then AES-decrypts it with key material from the SHA-256
 * hash of the app's signing certificate and parses the JSON. For the entry whose hex ModelId
 * matches, it resets and then fills the per-model feature flags, preference defaults and help
 * URLs.
 */
package app.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.LogHelper;

/**
 * WatchConfig provides case by case feature & service information for each watch model.
 * Resource: Load the encrypted raw config resource & extract specify watch model feature & service as a WatchConfig instance.
 */
public class WatchConfig implements Cloneable {

    /**
     * getInstance returns this one shared instance; the implicit public constructor is still
     * available, so other instances can also be created.
     */
    public static final WatchConfig INSTANCE = new WatchConfig();
    public static WatchConfig getInstance() { return INSTANCE; }
    public String platformName = "Android";
    public String userAgent;
    public String imageName;
    public String gpsUrl;
    public String firmwareUrl;
    public String firmwareVersion;
    /**
     * The versions the watch should run (settings.properties): firmwareVersion for the main chip,
     * hardwareVersion for the radio. Home offers an update while the watch reports others; for one
     * brand (countryCode) it first takes them from the set of the watch's model.
     */
    public String hardwareVersion;
    public String patchVersions;
    public String firmwareVersionPrimary;
    public String hardwareVersionPrimary;
    public String patchVersionsPrimary;
    public String firmwareVersionSecondary;
    public String hardwareVersionSecondary;
    public String patchVersionsSecondary;
    public String firmwareVersionTertiary;
    public String hardwareVersionTertiary;
    public String patchVersionsTertiary;
    public String hardwareRevision;
    public String manufacturer;

    public String manufacturerUrl;
    public String serialNumber;
    public String deviceImageUrl;
    public String displayName;
    public String zipCode;

    public String modelCode;
    public String headerText;
    public String offlineUserGuideUrl;
    public String jsonSchema;
    public String onlineFaqsUrl;
    public String offlineFaqsUrl;
    public String website;
    public String extraInfo;
    public String jsonText;
    public String region;


    public String countryCode;

    /**
     * Filled from the model entry's CalendarEventIgnoreTimeRange; reset leaves it alone, so it
     * keeps the last matched model's value.
     */
    public int calendarEventIgnoreTimeRange;

    public List<String> zoneNames;
    public List<String> supportedLanguages;
    public List<String> extraTags;
    public List<String> supportedRegions;

    public short featureFlags;
    /**
     * Within this class it is filled only by loadSettings, where toShorts parses a comma-separated
     * list of decimal values.
     */
    public short[] modelIds;
    public String orientation;
    public String layout;
    public String description;

    /**
     * Brightness defaults come from the model's Default object; reset sets all three to
     * Integer.MIN_VALUE, which is what remains when the model lists no Brightness preference.
     */
    public int brightnessValue;
    public int brightnessMax;
    public int brightnessMin;

    public int clockFormatValue;

    public boolean doNotDisturbEnabled = false;
    public int dndStartHour;
    public int dndStartMinute;
    public int dndEndHour;
    public int dndEndMinute;

    public boolean activityTrackingEnabled = false;

    public int dailyGoalValue;
    public int dailyGoalMax;
    public int dailyGoalMin;

    public boolean isLocalized;
    public String[] languageCodes;
    public String[] timeZoneIds;
    public ArrayList<String> nameAliases;
    public ArrayList<String> titleList;
    public ArrayList<String> qualifierList;
    public ArrayList<String> entryList;

    /**
     * Home-screen feature names in the order the model lists them; loadWatchModel assigns a new
     * list on each match, after reset has emptied the old one in place.
     */
    public ArrayList<String> homeScreenFeatures = new ArrayList<>();
    /**
     * Ids 0 to 4 (Brightness, ClockFormat, DoNotDisturb, ActivityTracking, ActivityDailyGoal) in
     * the order the model lists its preference features; a repeated feature adds its id again, and
     * each id is added before its values are read.
     */
    public ArrayList<Integer> preferenceFeatureIds = new ArrayList<Integer>();
    public String layoutName;
    public String gridColumns;

    public String orientationName;
    /**
     * True when the model's Layout equals grid in any letter case; reset does not clear it, so it
     * keeps the last matched model's value.
     */
    public boolean isGridLayout;
    public String locale;
    public String kind;
    public String version;
    public String timestamp;
    public String languageName;
    public String localeName;
    public String locationName;
    public String weatherUnitName;
    public String weatherUnit;
    public String extraTagName;
    public String regionName;
    public String zoneName;
    public String aliasName;
    public String supportedLanguagesName;
    public String skuName;
    public String sku;
    public String colorName;
    public String imageRegion;
    public String nameKey;
    public String qualifier;
    public String entryPoint;
    public String pairingCode;
    /** The notify characteristic's client configuration descriptor (the same one as pairingCode). */
    public String notificationDescriptorUuid;
    // Firmware update (settings.properties): the service UUIDs whose service data the watch
    // advertises in normal, radio-update and main-chip-update mode; the main-chip update's own
    // channel (service, write/notify characteristic, its client configuration descriptor); and
    // the battery level (while charging) an update needs.
    public String normalServiceUuid;
    public String dfuBleServiceUuid;
    public String dfuMcuServiceUuid;
    public String deviceNameKey;
    public String deviceOrientation;
    public String screenLockPairCode;
    public int chargingThreshold;
    /** The firmware files an update installs (assets, copied in this order: radio, then main chip). */
    public ArrayList<String> firmwareFiles = new ArrayList<>();
    /** The main-chip and radio versions a firmware check sends while the watch is in an update mode. */
    public String vendor;
    public String title;
    public String pairingUrl;
    public String path;
    public String query;
    public String hostName;
    public String hostUrl;
    public String fileName;
    public String iconName;
    public String modelName;
    public String resolutionName;
    public int resolutionId;
    public String gpsName;
    public String baseUrl;
    public String footerText;
    public String hintText;
    /**
     * The first five flags are cleared by reset and set by loadWatchModel from
     * AvailableWatchFeatures; neither touches supportsFindPhone or the two notification flags, so
     * within this class only loadSettings can set those.
     */
    public boolean supportsActivityProgressAverage = false;
    public boolean supportsCalendar = false;
    public boolean supportsWorldClock = false;
    public boolean supportsPreference = false;
    public boolean supportsFavoriteContact = false;
    public boolean supportsFindPhone = false;
    public boolean supportsNotificationsFlag = false;
    public boolean supportsNotifications = false;
    public String groupName;
    public int dailyGoalMaxFlag;
    public String yearLabel;

    // The cloud service (settings.properties): where requests go (BaseRequest.execute picks the
    // base URL by route), the header names and client name, the decommission key and IV seed.
    public String authUrl;
    public String deviceUrl;
    public String printerUrl;
    public String vasUrl;
    public String apiUrl;
    public String apiUrl2;
    public String apiUrl3;
    public String apiUrl4;
    public String apiUrl5;
    public String licensesUrl;
    public String accountSettingsUrl;
    public String validationUrl;
    public String cloudUrl;
    public String cloudEnvironment;
    public String worldClockUrl;
    public String decommissionCheckUrl;
    public String brandBaseUrl;
    /**
     * The legal documents' version and date (settings.properties) that an acceptance is stored
     * with; LegalDocumentsActivity asks again when the stored ones differ.
     */
    public String legalDocsVersion;
    public String legalDocsDate;
    public String brandKey;
    public String productName;
    /**
     * The brand named in the permission rationales.
     */
    public String mBrandName;
    public String clientName;
    public String headerUserAgentKey;
    public String headerContentLengthKey;
    public String headerRequestPropertyKey;
    public String headerRequestPropertyValue;
    public String decommissionKey;
    public String decommissionIvSeed;

    /**
     * Reads the app's settings (assets/settings.properties) into the fields of the same names:
     * the cloud's addresses, header names and keys, and the watch's service UUIDs.
     */
    public void loadSettings(Context context) {
        // Every key must name a public field of this class. getField throws NoSuchFieldException
        // for any other key, which ends the loop. Because stringPropertyNames returns a set with
        // no fixed order, which keys were applied before that point is not predictable.
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open("settings.properties")) {
            settings.load(in);
            for (String name : settings.stringPropertyNames()) {
                Field field = WatchConfig.class.getField(name);
                String value = settings.getProperty(name).trim();
                Class<?> type = field.getType();
                // The value is converted by the field's declared type: int and short through
                // valueOf, short[] through toShorts, and boolean through Boolean.valueOf, where
                // anything but true in any case gives false. String[] is split on commas with
                // surrounding whitespace, List or ArrayList goes through toList, and every other
                // type gets the trimmed string. A malformed number throws NumberFormatException,
                // which the catch below does not cover.
                field.set(this, type == int.class ? Integer.valueOf(value)
                        : type == short.class ? Short.valueOf(value)
                        : type == short[].class ? toShorts(value.split(","))
                        : type == boolean.class ? Boolean.valueOf(value)
                        : type == String[].class ? value.split("\\s*,\\s*")
                        : (type == ArrayList.class || type == List.class) ? toList(field, value.split("\\s*,\\s*")) : value);
            }
        } catch (IOException | ReflectiveOperationException e) {
            // I/O and reflection failures are only logged; fields set before the failure keep
            // their new values.
            Log.e("GlobalConfig", "Failed to load the settings: " + e);
        }
    }

    /** A comma-separated list for an ArrayList field, of Integer or String entries as it declares. */
    private static ArrayList<Object> toList(Field field, String[] values) {
        // The element type is read from the text of the generic signature, so a field declared
        // ArrayList<Integer> parses each entry, with 1, 3 giving [1, 3], while any other element
        // type keeps the strings.
        boolean integers = field.getGenericType().getTypeName().endsWith("<java.lang.Integer>");
        ArrayList<Object> result = new ArrayList<>();
        for (String value : values) {
            result.add(integers ? Integer.valueOf(value) : value);
        }
        return result;
    }

    /** A comma-separated list of shorts, such as the settings' modelIds. */
    private static short[] toShorts(String[] values) {
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Entries are trimmed here because the caller splits on bare commas; Short.parseShort
            // accepts only decimal within -32768..32767, so 0x10 or 40000 throws
            // NumberFormatException.
            result[i] = Short.parseShort(values[i].trim());
        }
        return result;
    }

    public final String readConfigFile(Context context) {

        Context cxt = context.getApplicationContext();
        // The resource is looked up by name at run time; 0 means the package has no raw resource
        // named config, and the method returns null.
        int rawId = cxt.getResources().getIdentifier("config", "raw", cxt.getPackageName());
        if (rawId == 0) {
            return null;    // no config resource
        }

        InputStream is = cxt.getResources().openRawResource(rawId);

        // content stays empty when no stream is available, which falls through to the null return
        // at the end.
        String content = "";

        if (is == null) {
            Log.e("GlobalConfig", "getFileContent, content is null ");

        } else {
            final Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // The stream is read as UTF-8 in 1024-character chunks; after an IOException, the
                // part read so far is still passed on to decryption.
                final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }

            } catch (IOException e) {
                Log.e("GlobalConfig", "initConfigurationFile() -> IOException : " + e.getMessage());
            } finally {
                try {
                    // The input stream is closed in every case, whether or not reading failed.
                    is.close();
                } catch (IOException ioExp) {
                    Log.e("GlobalConfig", LogHelper.begin("initConfigurationFile() -> IOException : ").append(ioExp.getMessage()).toString());
                }
            }
            content = writer.toString();
        }

        if (content != null && !content.isEmpty()) {

            try {
                // The key material is the signing certificate's hash, so the resource decrypts
                // only in a build signed with the matching certificate. Otherwise decryption
                // normally fails on padding, is caught as a GeneralSecurityException, and the
                // method returns null.
                String decryptedConfig = decryptAes(content, getCertificateHash(context));
                // An empty plaintext is treated like a failure and also leads to null.
                if (!decryptedConfig.isEmpty())
                    return decryptedConfig;
            } catch (GeneralSecurityException exp) {
                Log.e("GlobalConfig", LogHelper.begin("initConfigurationFile() -> GeneralSecurityException : ").append(exp.getMessage()).toString());
            } catch (IOException exp) {
                Log.e("GlobalConfig", LogHelper.begin("initConfigurationFile() -> IOException : ").append(exp.getMessage()).toString());
            }
        }

        return null;
    }

    public String getCertificateHash(Context context) {

        PackageManager pm = context.getPackageManager();

        String packageName = context.getPackageName();
        // GET_SIGNATURES makes the package info carry the signing certificates, and only the first
        // one is hashed below.
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();

        InputStream input   = new ByteArrayInputStream(cert);
        CertificateFactory cf    = null;
        try {
            // X509 names the factory type that parses the encoded certificate bytes taken from the
            // first signature.
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String result = null;
        try {
            // The digest covers the certificate's full encoding. bytesToHex turns its 32 bytes
            // into 95 characters: 32 uppercase hex pairs joined by 31 colons.
            MessageDigest md = MessageDigest.getInstance("SHA256");
            byte[] publicKey = md.digest(c.getEncoded());
            result = bytesToHex(publicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // result stays null when the hashing or encoding step throws.
        return result;
    }

    public final short bytesToShort(byte[] b) {
        // Reads the first two bytes big-endian, so {0x01, 0x2C} gives 300. The cast to short cuts
        // off the sign extension of b[0], and b[1] is masked so it adds no sign bits. Fewer than
        // two bytes throws ArrayIndexOutOfBoundsException.
        return (short) (((int) b[0] << 8) | ((int) b[1] & 0xff));
    }

    // reset the data loaded for a watch model
    public final void reset() {
        // Clears what loadWatchModel sets for a model, so values from a previous model do not mix
        // with a new match; calendarEventIgnoreTimeRange and isGridLayout are not touched here.
        supportsActivityProgressAverage = false;
        supportsCalendar = false;
        supportsWorldClock = false;
        supportsPreference = false;
        supportsFavoriteContact = false;

        // Integer.MIN_VALUE marks a default that the matched model did not provide.
        brightnessValue = Integer.MIN_VALUE;
        brightnessMax = Integer.MIN_VALUE;
        brightnessMin = Integer.MIN_VALUE;

        clockFormatValue = Integer.MIN_VALUE;

        doNotDisturbEnabled = false;
        dndStartHour = Integer.MIN_VALUE;
        dndStartMinute = Integer.MIN_VALUE;
        dndEndHour = Integer.MIN_VALUE;
        dndEndMinute = Integer.MIN_VALUE;

        activityTrackingEnabled = false;

        dailyGoalValue = Integer.MIN_VALUE;
        dailyGoalMax = Integer.MIN_VALUE;
        dailyGoalMin = Integer.MIN_VALUE;

        offlineUserGuideUrl = null;
        onlineFaqsUrl = null;
        offlineFaqsUrl = null;

        // The lists are emptied in place, so a caller still holding them sees them empty.
        // loadWatchModel then always replaces homeScreenFeatures, but replaces
        // preferenceFeatureIds only when the model lists preference features.
        if (homeScreenFeatures != null) {
            homeScreenFeatures.clear();
        }

        if (preferenceFeatureIds != null) {
            preferenceFeatureIds.clear();
        }

        layoutName = null;
    }

    public final String decryptAes(String cipherText, String certificateHash) throws KeyException, NoSuchAlgorithmException,
            GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {

        // Base64.DEFAULT accepts encoded text that contains line breaks, as read whole from the
        // resource.
        byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
        // One 16-byte buffer serves as both the AES-128 key and the CBC IV, filled from the first
        // 16 bytes of the hash string's UTF-8 form. For a colon-separated hash from bytesToHex,
        // that covers the hex pairs of five digest bytes and the first digit of the sixth.
        byte[] keyIvBytes = new byte[16];

        byte[] certificateHashBytes = certificateHash.getBytes("UTF-8");

        System.arraycopy(certificateHashBytes, 0, keyIvBytes, 0, Math.min(certificateHashBytes.length, 16));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec keySpec = new SecretKeySpec(keyIvBytes, "AES");
        IvParameterSpec ivParmSpec = new IvParameterSpec(keyIvBytes);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParmSpec);
        // doFinal checks and strips the PKCS5 padding; wrong key material or damaged text throws
        // BadPaddingException or IllegalBlockSizeException to the caller.
        byte[] decrypted = cipher.doFinal(encrypted);

        return new String(decrypted, "UTF-8");
    }

    public final String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);

        for (int index = 0; index < bytes.length; index++) {
            // The byte is sign-extended, so 0xAB becomes -85 and toHexString gives ffffffab, of
            // which the length check below keeps ab.
            Integer bt = (int) bytes[index];
            String strHex = Integer.toHexString(bt);

            // Single digits are padded: 0x05 gives 5, then 05.
            if (strHex.length() == 1) {
                strHex = LogHelper.concat("0", strHex);
            }
            if (strHex.length() > 2) {
                strHex = strHex.substring(strHex.length() - 2, strHex.length());
            }

            result.append(strHex.toUpperCase());
            // Colons go only between pairs, so the bytes 0xAB, 0x05, 0xFF give AB:05:FF.
            if (index < bytes.length - 1) {
                result.append(':');
            }
        }
        return result.toString();
    }

    public final byte[] hexToBytes(String aString) {

        int len = aString.length();
        // Two hex characters make one byte, high digit first: 012C gives {0x01, 0x2C}. An odd
        // length makes the last pass read past the end and throw StringIndexOutOfBoundsException.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(aString.charAt(i), 16) << 4)
                    + Character.digit(aString.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Load watch config file, update current watch config data with given watch model info.
     * @param ModelID watch model id
     */
    public void loadWatchModel(Context cxt, short ModelID, boolean isTestApp) {
        // This is the decrypted JSON text, or null when the resource is missing or cannot be
        // decrypted; in that case nothing is reset and the previous model's values stay.
        String watchConfig = this.readConfigFile(cxt);

        if (watchConfig == null) {
            Log.e("GlobalConfig", "Failed to load the config file.");
            return;
        }

        try {
            JSONObject obj = new JSONObject(watchConfig);
            JSONArray jsonArray = obj.getJSONArray("WatchModels");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject watchObject = jsonArray.getJSONObject(i);

                if (watchObject != null && watchObject.has("ModelId")) {
                    String modelId = watchObject.getString("ModelId");
                    // The hex ModelId becomes a big-endian short from its first two bytes: 012C
                    // gives 300, and 012C00 matches 300 too. A string of fewer than four hex
                    // digits throws, which ends the whole load through the outer catch.
                    short id = bytesToShort(hexToBytes(modelId));

                    if (id == ModelID) {
                        // reset runs only on a match, so an unknown model id leaves the previous
                        // model's values in place.
                        reset();
                        // getInt and getString throw JSONException for a missing key, which ends
                        // the load with the fields reset and only partly filled. OfflineFAQsUrl is
                        // the one key in this method whose absence is caught locally.
                        this.calendarEventIgnoreTimeRange = watchObject.getInt("CalendarEventIgnoreTimeRange");

                        //user guide url
                        watchObject.getString("UserGuideUrl");
                        this.offlineUserGuideUrl = watchObject.getString("OfflineUserGuideUrl");
                        this.onlineFaqsUrl = watchObject.getString("OnlineFAQsUrl");
                        try {
                            // A missing OfflineFAQsUrl leaves the null that reset set.
                            this.offlineFaqsUrl = watchObject.getString("OfflineFAQsUrl");
                        } catch (Exception e) {
                            Log.e("GlobalConfig", "This branch is not using offline content for FAQs Url.");
                        }

                        //available watch feature list
                        JSONArray availableFeatureJsonArray = watchObject.getJSONArray("AvailableWatchFeatures");
                        // Feature names map to an index and the index to a flag. Unknown names map
                        // to -1 and are skipped, and a repeated name only sets its flag again.
                        if (availableFeatureJsonArray != null && availableFeatureJsonArray.length() > 0) {
                            for (int k = 0; k < availableFeatureJsonArray.length(); k++) {
                                String featureType = availableFeatureJsonArray.getJSONObject(k).getString("Feature");
                                int watchFeature;
                                switch (featureType) {
                                    case "ActivityProgressAverage":
                                        watchFeature = 0;
                                        break;
                                    case "Calendar":
                                        watchFeature = 1;
                                        break;
                                    case "WorldClock":
                                        watchFeature = 2;
                                        break;
                                    case "Preference":
                                        watchFeature = 3;
                                        break;
                                    case "FavoriteContact":
                                        watchFeature = 4;
                                        break;
                                    default:
                                        watchFeature = -1;
                                        break;
                                }

                                switch (watchFeature) {
                                    case 0:
                                        supportsActivityProgressAverage = true;
                                        break;
                                    case 1:
                                        supportsCalendar = true;
                                        break;
                                    case 2:
                                        supportsWorldClock = true;
                                        break;
                                    case 3:
                                        supportsPreference = true;
                                        break;
                                    case 4:
                                        supportsFavoriteContact = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        //Home screen feature
                        homeScreenFeatures = new ArrayList<>();
                        JSONArray featureArray = watchObject.getJSONArray("HomeScreenFeatures");
                        for (int j = 0; j < featureArray.length(); j++) {
                            String type = featureArray.getString(j);
                            homeScreenFeatures.add(type);
                        }

                        //Home screen Layout
                        layoutName = watchObject.getString("Layout");
                        // The lowercased Layout is compared, so Grid and GRID both count as grid.
                        isGridLayout = layoutName.toLowerCase().equals("grid");

                        //Preference feature list
                        JSONArray preferenceFeatureJsonArray = watchObject.getJSONArray("AvailablePreferenceFeatures");
                        // With an empty array, the list stays the one reset emptied, so
                        // preferenceFeatureIds is empty either way.
                        if (preferenceFeatureJsonArray != null && preferenceFeatureJsonArray.length() > 0) {
                            preferenceFeatureIds = new ArrayList<>();

                            for (int j = 0; j < preferenceFeatureJsonArray.length(); j++) {
                                String featureType = preferenceFeatureJsonArray.getJSONObject(j).getString("Feature");
                                // getJSONObject throws when Default is missing, so every listed
                                // preference feature needs a Default object or the load stops
                                // here.
                                JSONObject defaultObject = preferenceFeatureJsonArray.getJSONObject(j).getJSONObject("Default");
                                if (defaultObject != null) {
                                    int preferenceFeature;
                                    switch (featureType) {
                                        case "Brightness":
                                            preferenceFeature = 0;
                                            break;

                                        case "ClockFormat":
                                            preferenceFeature = 1;
                                            break;

                                        case "DoNotDisturb":
                                            preferenceFeature = 2;
                                            break;

                                        case "ActivityTracking":
                                            preferenceFeature = 3;
                                            break;

                                        case "ActivityDailyGoal":
                                            preferenceFeature = 4;
                                            break;

                                        default:
                                            preferenceFeature = -1;
                                            break;
                                    }

                                    switch (preferenceFeature) {
                                        case 0:
                                            // brightness defaults are hex strings; the first byte is used
                                            preferenceFeatureIds.add(0);
                                            // hexToBytes yields signed bytes, so 64 gives 100 but
                                            // FF gives -1 and 80 gives -128.
                                            brightnessValue = hexToBytes(defaultObject.getString("Value"))[0];
                                            brightnessMax = hexToBytes(defaultObject.getString("Max"))[0];
                                            brightnessMin = hexToBytes(defaultObject.getString("Min"))[0];
                                            break;

                                        case 1:
                                            preferenceFeatureIds.add(1);
                                            clockFormatValue = defaultObject.getInt("Value");
                                            break;

                                        case 2:
                                            preferenceFeatureIds.add(2);
                                            // The Do Not Disturb default needs Value plus all four
                                            // start and end fields; if one is missing, the load
                                            // stops after id 2 has already been added.
                                            doNotDisturbEnabled = defaultObject.getBoolean("Value");
                                            dndStartHour = defaultObject.getInt("StartHourDefault");
                                            dndStartMinute = defaultObject.getInt("StartMinuteDefault");
                                            dndEndHour = defaultObject.getInt("EndHourDefault");
                                            dndEndMinute = defaultObject.getInt("EndMinuteDefault");
                                            break;

                                        case 3:
                                            preferenceFeatureIds.add(3);
                                            activityTrackingEnabled = defaultObject.getBoolean("Value");
                                            break;

                                        case 4:
                                            preferenceFeatureIds.add(4);
                                            // Daily-goal defaults are plain JSON integers, unlike
                                            // the hex strings used for brightness.
                                            dailyGoalValue = defaultObject.getInt("Value");
                                            dailyGoalMax = defaultObject.getInt("Max");
                                            dailyGoalMin = defaultObject.getInt("Min");
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // The first entry with a matching id wins; later entries with the same id
                        // are not read.
                        break;
                    }
                }

            }//end of for

        } catch (Exception e) {
            // Every exception is logged here, including runtime ones such as index errors; fields
            // set before the failure keep their values.
            Log.e("GlobalConfig", "Failed loading watch features information");
        }
    }
}
