/*
 * Mirrors status-bar notifications, plus notifications it builds itself for calls, SMS and MMS, to
 * a Bluetooth peer by way of local broadcasts. Platform callbacks and the telephony receivers feed
 * publishNotification and withdrawNotification. These apply the filter rules and then broadcast
 * POSTED, UPDATED or REMOVED intents carrying a NotificationSummary. Three maps hold the shared
 * state: keyByHash (key hash to key), summaries (key to last summary) and pinned (notifications
 * built here, which are not in the status bar). Peer requests name a notification by that hash and
 * are answered with attributes, actions or an invalid-id reply. onCreate must run first because it
 * creates the static rule and contact objects that every conversion reads.
 */
package com.hp.android.notificationsdk.listener;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import notify.gatt.server.GattServerManager;

import com.hp.wearable.ferrari.R;
import app.config.notify.FavoriteStore;
import app.config.notify.FilterRules;
import app.config.notify.NotificationSourceManager;
import app.filter.rule.FilterKind;
import app.filter.mode.ListMode;
import app.mms.uri.MmsUris;
import com.vendor.android.notifications.data.attribute.ExtendedAttribute;
import com.vendor.android.notifications.data.attribute.ExtendedAttributeGroup;
import com.vendor.android.notifications.data.attribute.ExtendedAttributes;
import com.vendor.android.notifications.data.attribute.NotificationActionItem;
import com.vendor.android.notifications.data.attribute.NotificationActions;
import com.vendor.android.notifications.data.attribute.NotificationAttribute;
import com.vendor.android.notifications.data.attribute.NotificationAttributes;
import com.vendor.android.notifications.data.attribute.NotificationSummary;
import com.vendor.android.notifications.data.favorite.FavoriteEntry;
import app.notification.model.FilteredNotification;
import app.notification.model.ModernNotification;
import app.notification.model.NotificationInfo;
import app.notification.model.NullNotification;
import app.notification.model.PlainNotification;
import app.model.NotificationCategory;
import app.permission.Permission;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ListenerService extends NotificationListenerService {
    public static final String TAG = ListenerService.class.getSimpleName();
    /**
     * Set to true at the end of onCreate and to false in onDestroy; being static, it can be read
     * without a reference to the service instance.
     */
    public static boolean running = false;

    public NotificationReceiver notificationReceiver;
    public FilterChangeListener filterListener;
    /**
     * Maps String.hashCode of a notification key back to the key; the int hash is the notification
     * id used in every summary and request. Two keys with equal hashes share one slot, and the
     * later put replaces the earlier.
     */
    public SparseArray<String> keyByHash = new SparseArray<>();
    /**
     * Holds the summary last stored for each key. isCached reads it, and publishNotification and
     * onFilterChanged compare new summaries against it to decide whether an UPDATED broadcast is
     * due.
     */
    public Map<String, NotificationSummary> summaries = new HashMap<>();
    /**
     * Holds the notifications whose isSurrogate() is true, by key. These never appear in
     * getActiveNotifications, so findByKey and allNotifications read them from here.
     */
    public Map<String, NotificationInfo> pinned = new HashMap<>();
    public SmsReceiver smsReceiver;
    public MmsObserver mmsObserver;
    public PhoneStateReceiver phoneStateReceiver;

    /**
     * Static and created only while null, so a later instance reuses the objects an earlier one
     * made; onDestroy sets both to null. toNotification passes ruleManager into every
     * FilteredNotification it builds.
     */
    public static FavoriteStore contactCache;
    public static FilterRules ruleManager;

    /**
     * Registers every input this service reacts to: peer requests, filter-rule changes, and the
     * optional call and SMS sources. It then announces that the listener is running.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Each action added here is handled by a branch of NotificationReceiver.onReceive.
        // Registration goes through LocalBroadcastManager, so only senders in this process can
        // reach it.
        notificationReceiver = new NotificationReceiver();
        IntentFilter notificationReceiverFilter = new IntentFilter();
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.ACTION_LIST");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.ACTION_READ_ATTRIBUTES");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.ACTION_READ_ACTIONS");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.ACTION_TRIGGER_DISMISS");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.ACTION_TRIGGER_OPEN");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.ACTION_TRIGGER_CUSTOM");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.TRIGGER_NOTIFICATION");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.LIST_EXTEDNED_ATTRIBUTES");
        notificationReceiverFilter.addAction("com.hp.android.notificationserver.listener.READ_EXTENDED_ATTRIBUTES");
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, notificationReceiverFilter);
        // The GATT server that carries these requests from the watch.
        GattServerManager.initialize(this);

        filterListener = new FilterChangeListener();
        if (contactCache == null) {
            contactCache = new FavoriteStore(getApplicationContext());
        }
        if (ruleManager == null) {
            ruleManager = new FilterRules(getApplicationContext());
        }
        // From here on, any change to the filter rules re-evaluates the cached notifications
        // through FilterChangeListener. onDestroy removes this registration before it sets
        // ruleManager to null.
        ruleManager.registerListener(filterListener);

        NotificationSourceManager preferences = NotificationSourceManager.getInstance();
        // Fills the package categories (dialer, SMS, system, ...) from the raw config.
        preferences.loadConfig(this);
        // The phone-state receiver exists only when the call option is on. Otherwise
        // phoneStateReceiver stays null, and onDestroy checks for that before unregistering.
        if (preferences.getCallSurrogateEnabled(this)) {
            IntentFilter phoneStateReceiverFilter = new IntentFilter();
            phoneStateReceiverFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            phoneStateReceiver = new PhoneStateReceiver(this);
            registerReceiver(phoneStateReceiver, phoneStateReceiverFilter);
        }

        // SMS and MMS observation starts here only when the option is on and every messaging
        // permission is granted. Otherwise it can start later, when the
        // ACTION_START_SMS_OBSERVATION broadcast reaches refreshReceiver.
        List<Permission> smsPermissions = Permission.permissionsFor(NotificationCategory.MESSAGING);
        if (preferences.getSmsSurrogateEnabled(this)
            && Permission.areGranted(this, smsPermissions.toArray(new Permission[0]))) {
            registerSmsObservers();
        }

        // register start receiver
        IntentFilter smsReceiverFilter = new IntentFilter("ACTION_START_SMS_OBSERVATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, smsReceiverFilter);

        // The flag is set before the broadcasts go out, so a receiver that checks running sees
        // true. The same RUNNING action goes both to local receivers and as a system-wide
        // broadcast.
        running = true;
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent("com.hp.android.notificationserver.listener.RUNNING"));
        sendBroadcast(new Intent("com.hp.android.notificationserver.listener.RUNNING"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called directly so that, with listener-change sync enabled, the peer gets a REMOVED
        // broadcast for every cached summary before summaries and keyByHash are cleared below.
        onListenerDisconnected();

        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent("com.hp.android.notificationserver.listener.NOT_RUNNING"));
        sendBroadcast(new Intent("com.hp.android.notificationserver.listener.NOT_RUNNING"));
        running = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        // Each receiver or observer is unregistered only if it was registered, and its field is
        // then set to null, so the teardown never unregisters the same object twice.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        if (mmsObserver != null) {
            getContentResolver().unregisterContentObserver(mmsObserver);
            mmsObserver = null;
        }
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }

        // The listener must be unregistered before ruleManager becomes null. The next onCreate
        // then builds fresh static objects.
        ruleManager.unregisterListener(filterListener);
        ruleManager = null;
        contactCache = null;

        filterListener = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        notificationReceiver = null;

        summaries.clear();
        keyByHash.clear();
    }

    /**
     * Each broadcast registers a fresh SmsReceiver and MmsObserver in place of the ones held in
     * the fields, so at most one pair is ever registered.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so registerSmsObservers runs there as
        // well.
        @Override
        public void onReceive(Context context, Intent intent) {
            registerSmsObservers();
        }
    };

    /**
     * Seeds the caches from the notifications already in the status bar. Unlike
     * onNotificationPosted, it does not check hasMessage, call saveSource or broadcast per
     * notification. Afterwards, if listener-change sync is enabled, every cached summary goes out
     * as POSTED, including entries already present from earlier.
     */
    @Override
    public void onListenerConnected() {
        // initial sync
        for (StatusBarNotification sourceUnchecked : activeNotifications()) {
            // The checks run in this order. isTrackable drops null, ongoing, no-clear,
            // foreground-service and system-package entries. shouldDisplay hides a group summary
            // that has a cached child. isAllowed applies the filter rules.
            if (isTrackable(sourceUnchecked)) { // source-check
                if (shouldDisplay(sourceUnchecked)) {
                    NotificationInfo notification = toNotification(sourceUnchecked);
                    if (isAllowed(notification)) { // filter-check
                        rememberNotification(notification);
                    }
                }
            }
        }

        NotificationSourceManager preferences = NotificationSourceManager.getInstance();
        if (preferences.getListenerChangeNotificationSyncEnabled(this)) {
            for (NotificationSummary cachedNotification : summaries.values()) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_POSTED")
                        .putExtra("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                            cachedNotification));
            }
        }
    }

    /**
     * Only announces removals: with listener-change sync enabled, each cached summary is broadcast
     * as REMOVED. The caches themselves stay intact; onDestroy clears them.
     */
    @Override
    public void onListenerDisconnected() {
        NotificationSourceManager preferences = NotificationSourceManager.getInstance();
        if (preferences.getListenerChangeNotificationSyncEnabled(this)) {
            for (NotificationSummary cachedNotification : summaries.values()) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_REMOVED")
                        .putExtra("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                            cachedNotification));
            }
        }
    }

    /**
     * saveSource records the posting package only for notifications that pass both isTrackable and
     * shouldDisplay. publishNotification then chooses between POSTED, UPDATED or nothing.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sourceUnchecked) {
        if (isTrackable(sourceUnchecked)) { // source-check
            if (shouldDisplay(sourceUnchecked)) {
                NotificationSourceManager.getInstance().saveSource(this, sourceUnchecked.getPackageName());
                NotificationInfo notification = toNotification(sourceUnchecked);
                publishNotification(notification);
            }
        }
    }

    /**
     * Removal skips shouldDisplay, so a hidden group summary still reaches withdrawNotification.
     * That method broadcasts only if the notification is cached.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sourceUnchecked) {
        if (isTrackable(sourceUnchecked)) { // source-check
            NotificationSourceManager.getInstance().saveSource(this, sourceUnchecked.getPackageName());
            NotificationInfo notification = toNotification(sourceUnchecked);
            withdrawNotification(notification);
        }
    }

    /**
     * Returns false for null input. It also returns false for any notification with the ongoing,
     * no-clear or foreground-service flag, and for packages in the configured system set. For
     * example, a player running with FLAG_FOREGROUND_SERVICE gives nonActionable true and is
     * ignored, even when its package is not a system one.
     */
    public final boolean isTrackable(StatusBarNotification sourceUnchecked) {
        if (sourceUnchecked == null) {
            return false;
        }
        int flags = sourceUnchecked.getNotification().flags;
        boolean nonActionable = ((flags & Notification.FLAG_ONGOING_EVENT) != 0) ||
            ((flags & Notification.FLAG_NO_CLEAR) != 0) ||
            ((flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);

        return !nonActionable &&
            !NotificationSourceManager.getInstance().getSystemPackages().contains(sourceUnchecked.getPackageName());
    }

    /**
     * SparseArray.get returns null for an absent hash, so this is true only when
     * rememberNotification has stored that hash and forgetNotification has not removed it since.
     */
    public static boolean isKnownHash(ListenerService service, int hash) {
        String key = service.keyByHash.get(hash);
        return (key != null);
    }

    /**
     * Returns null for an unknown hash. The request handlers call isKnownHash first, then pass
     * this key to findByKey.
     */
    public static String keyForHash(ListenerService service, int hash) {
        String key = service.keyByHash.get(hash);
        return key;
    }

    /**
     * First looks up an overload that takes one int through reflection and calls it with 1. Any
     * exception from that lookup or call falls back to the public no-argument
     * getActiveNotifications. A SecurityException there leaves active as null. Null from either
     * path becomes an empty array, so callers can iterate without a null check. Other exceptions
     * from the fallback propagate.
     */
    public final StatusBarNotification[] activeNotifications() {
        StatusBarNotification[] active = null;
        try {
            Method getAll = NotificationListenerService.class.getMethod("getActiveNotifications", int.class);
            Object res = getAll.invoke(this, 1);
            if (res != null) {
                active = (StatusBarNotification[]) res;
            }
        } catch (Exception notSupported) {
            try {
                active = getActiveNotifications();
            } catch (SecurityException nbe) {
                String info = "Unable to get activeNotification: " + nbe;
            }
        }
        if (active == null) {
            active = new StatusBarNotification[]{};
        }
        return active;
    }

    /**
     * Converts every active notification and keeps the trackable ones, then appends every pinned
     * notification. No filter or shouldDisplay check is made here; onFilterChanged applies
     * matchesFilters to each entry itself.
     */
    public static NotificationInfo[] allNotifications(ListenerService service) {
        ArrayList<NotificationInfo> all = new ArrayList<>();
        for (StatusBarNotification sourceUnchecked : service.activeNotifications()) {
            NotificationInfo untrackableInfoUnchecked = service.toNotification(sourceUnchecked);
            if (service.isTrackable(sourceUnchecked)) { // source-check
                all.add(untrackableInfoUnchecked);
            }
        }
        for (NotificationInfo pinned : service.pinned.values()) {
            all.add(pinned);
        }
        return all.toArray(new NotificationInfo[all.size()]);
    }

    /**
     * Null, empty or '-'-prefixed numbers become the private_number string. Any other number is
     * looked up in the contacts; the first row's DISPLAY_NAME is returned. With no row or no
     * cursor, the number is formatted for the default locale's country. The raw number is kept
     * when formatNumber returns null. Example: "-1" gives the private-number text without any
     * query.
     */
    public static String resolveDisplayName(ListenerService service, Context context, String telephone) {
        String displayName = telephone;

        if (telephone == null || telephone.length() == 0 || telephone.startsWith("-")) {
            displayName = context.getString(R.string.private_number);
        } else {
            Uri query = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(telephone));
            Cursor contact = context.getContentResolver().query(query,
                new String[] { ContactsContract.Data._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
            if (contact != null) {
                if (contact.moveToNext()) {
                    displayName = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                } else {
                    displayName = telephone;
                    String country = Locale.getDefault().getCountry();
                    String formatted = PhoneNumberUtils.formatNumber(telephone, country);
                    if (formatted != null) {
                        displayName = formatted;
                    }
                }
                contact.close();
            } else {
                String country = Locale.getDefault().getCountry();
                String formatted = PhoneNumberUtils.formatNumber(telephone, country);
                if (formatted != null) {
                    displayName = formatted;
                }
            }
        }
        return displayName;
    }

    /**
     * Returns null in three cases: the notification lists no people, no contact id was found, or
     * the first contact id has no positive favorite weight. Otherwise it returns one group with id
     * 1 holding one attribute with id 1, whose value is the weight as a single byte. Example:
     * weight 3 gives {0x03}. The cast keeps the low eight bits, so 300 would give 44.
     */
    public static ExtendedAttributes buildExtendedAttributes(ListenerService service, NotificationInfo notification) {
        ExtendedAttributes extended = null;

        ArrayList<ExtendedAttributeGroup> groups = new ArrayList<>();

        ArrayList<String> candidates = new ArrayList<>();
        String[] people = notification.getPeople();
        if (people.length > 0) {
            // Each pass replaces candidates, so only the last person whose lookup runs decides the
            // contact. A person skipped for lack of the contacts permission keeps the previous
            // result. A tel: person is looked up by the number after the scheme.
            for (String contact : people) {
                if (contact.startsWith("tel")) {
                    if (Permission.areGranted(service, Permission.CALL_READ_CONTACTS)) {
                        candidates = service.lookupContactIds(Uri.parse(contact).getSchemeSpecificPart());
                    }
                }
                else {
                    if (Permission.areGranted(service, Permission.CALL_READ_CONTACTS)) {
                        candidates = service.lookupContactIdsByUri(contact);
                    }
                }
            }
            if (candidates == null || candidates.isEmpty()) {
                return extended;
            }
            // Only the first id from the last lookup is used. The lookup methods build these
            // strings from Cursor.getInt, so they parse back to ints.
            int contactId = Integer.parseInt(candidates.get(0));
            int contactWeight = 0;

            Set<String> favorites = service.contactCache.getEntries(FilterKind.CONTACT);
            for (String favoriteContact : favorites) {
                FavoriteEntry favorite = new FavoriteEntry(favoriteContact);
                if (contactId == Integer.parseInt(favorite.id)) {
                    contactWeight = favorite.value;
                    break;
                }
            }
            // A zero or negative weight adds no group, and extended stays null, which the request
            // handlers send on as the extra.
            if (contactWeight > 0) {
                ArrayList<ExtendedAttribute> extendeds = new ArrayList<>();
                ExtendedAttribute weight = new ExtendedAttribute(1, new byte[] {(byte) contactWeight});
                extendeds.add(weight);
                ExtendedAttributeGroup group = new ExtendedAttributeGroup(1, extendeds);
                groups.add(group);
            }
            if (contactWeight > 0) {
                // The id is the key's hashCode, the same value keyByHash and the summaries use, so
                // the peer can match the reply to its request.
                extended = new ExtendedAttributes(notification.getKey().hashCode(), groups);
            }
        }
        return extended;
    }

    /**
     * Builds one NotificationAttribute per requested id, in the order requested; repeated ids give
     * repeated entries. Unknown ids, and null strings for ids 2, 6, 7, 8 and 10, still add an
     * entry whose value is null. Numbers are little-endian: number 5 under id 3 becomes {05, 00,
     * 00, 00}.
     */
    private static NotificationAttributes buildNotificationAttributes(ListenerService service,
        NotificationInfo notification, int[] requestedAttributes) {
        ArrayList<NotificationAttribute> attributes = new ArrayList<>();
        for (int attributeId : requestedAttributes) {
            byte[] value = null;
            switch (attributeId) {
                case 1:
                    // The int is cast to one byte, so only its low eight bits reach the peer.
                    value = new byte[] {(byte) notification.getCategory()};
                    break;
                case 2:
                    if (notification.getPackageName() != null) {
                        // String.getBytes() uses the platform default charset, which on Android is
                        // UTF-8; ids 6, 7, 8 and 10 encode the same way.
                        value = notification.getPackageName().getBytes();
                    }
                    break;
                case 3:
                    value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(notification.getNumber()).array();
                    break;
                case 4:
                    // A negative priority survives as its two's-complement byte, for example -2
                    // becomes 0xFE.
                    value = new byte[] {(byte) notification.getPriority()};
                    break;
                case 5:
                    value = new byte[] {(byte) notification.getVisibility()};
                    break;
                case 6:
                    if (notification.getTitle() != null) {
                        value = notification.getTitle().getBytes();
                    }
                    break;
                case 7:
                    if (notification.getSubText() != null) {
                        value = notification.getSubText().getBytes();
                    }
                    break;
                case 8:
                    if (notification.getText() != null) {
                        value = notification.getText().getBytes();
                    }
                    break;
                case 9:
                    // Eight bytes, lowest first. Example: a timestamp of 1 gives {01, 00, 00, 00,
                    // 00, 00, 00, 00}.
                    value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(notification.getTimestamp()).array();
                    break;
                case 10: {
                    // fall back to the name resolved from the package
                    String appName = notification.getAppName();
                    // When neither source gives a name, value stays null and the attribute is
                    // still added.
                    if (appName == null) {
                        appName = NotificationSourceManager.getInstance()
                            .getAppName(service, notification.getPackageName());
                    }
                    if (appName != null) {
                        value = appName.getBytes();
                    }
                    break;
                }
                default:
                    break;
            }
            attributes.add(new NotificationAttribute(attributeId, value));
        }
        return new NotificationAttributes(notification.getKey().hashCode(), attributes);
    }

    /**
     * Copies each action's index and label in array order. A null action array yields an empty
     * list that still carries the key hash as its id.
     */
    private static NotificationActions buildNotificationActions(NotificationInfo notification) {
        ArrayList<NotificationActionItem> items = new ArrayList<>();
        NotificationInfo.NotificationAction[] actions = notification.getActions();
        if (actions != null) {
            for (NotificationInfo.NotificationAction action : actions) {
                items.add(new NotificationActionItem(action.getIndex(), action.getLabel()));
            }
        }
        return new NotificationActions(notification.getKey().hashCode(), items);
    }

    /**
     * For a group summary, returns false when another active, cached, non-summary notification
     * with a different key shares its group key. For a non-summary notification, it always returns
     * true. Before returning, it withdraws any cached summary of the same group through
     * onNotificationRemoved. Example: a chat app posts summary S, then child C. When C arrives, S
     * is withdrawn; a later repost of S is hidden while C stays cached.
     */
    public final boolean shouldDisplay(StatusBarNotification sourceUnchecked) {
        boolean display = true;

        if ((sourceUnchecked.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) > 0) {
            for (StatusBarNotification other : activeNotifications()) {
                NotificationInfo otherInfo = toNotification(other);
                // isCached limits the scan to notifications this service has already broadcast, so
                // a child the peer never received does not hide the summary.
                if (isCached(otherInfo)) { // state check
                    NotificationInfo sourceInfo = toNotification(sourceUnchecked);
                    if (!otherInfo.getKey().equals(sourceInfo.getKey()) &&
                        other.getGroupKey().equals(sourceUnchecked.getGroupKey())) {
                        if ((other.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                            display = false;
                            break;
                        }
                    }
                }
            }
        } else {
            for (StatusBarNotification other : activeNotifications()) {
                NotificationInfo otherInfo = toNotification(other);
                if (isCached(otherInfo)) { // state check
                    NotificationInfo sourceInfo = toNotification(sourceUnchecked);
                    if (!otherInfo.getKey().equals(sourceInfo.getKey()) &&
                        other.getGroupKey().equals(sourceUnchecked.getGroupKey())) {
                        if ((other.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) > 0) {
                            // This goes back through isTrackable and withdrawNotification, which
                            // sends REMOVED only if the summary is still cached and allowed by the
                            // filters.
                            onNotificationRemoved(other);
                        }
                    }
                }
            }
        }

        return display;
    }

    /**
     * False only when title, text and subtext are all null; an empty string counts as a message.
     */
    private boolean hasMessage(NotificationInfo untrackableInfoUnchecked) {
        boolean hasMessage =
            !(untrackableInfoUnchecked.getText() == null && untrackableInfoUnchecked.getSubText() == null &&
                untrackableInfoUnchecked.getTitle() == null);
        return hasMessage;
    }

    /**
     * Publishes only notifications that carry some text and pass the filters. A notification not
     * yet cached is broadcast as POSTED. A cached one is broadcast as UPDATED only if its new
     * summary differs from the stored one. In every case that passes the checks,
     * rememberNotification then refreshes the stored summary, even when nothing was sent.
     */
    public void publishNotification(NotificationInfo notification) {
        String contentHint = notification.getPackageName();
        if (hasMessage(notification) && isAllowed(notification)) { // info-check
            if (!isCached(notification)) { // state check
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_POSTED")
                        .putExtra("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                            toSummary(notification)));
            } else {
                NotificationSummary summary = toSummary(notification);
                NotificationSummary cached = summaries.get(notification.getKey());
                // An identical summary means nothing the peer sees has changed, so no broadcast is
                // sent.
                if (!summary.equals(cached)) {
                    LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_UPDATED")
                            .putExtra("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                                toSummary(notification)));
                }
            }
            rememberNotification(notification);
        }
    }


    /**
     * Broadcasts REMOVED only for a notification that passes the filters and is cached. A cached
     * notification that the current rules reject is not removed here; onFilterChanged removes
     * those. The caches are cleared before the broadcast goes out.
     */
    public void withdrawNotification(NotificationInfo notification) {
        if (isAllowed(notification)) { // filter-check
            if (isCached(notification)) { // state check
                forgetNotification(notification);
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_REMOVED")
                        .putExtra("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                            toSummary(notification)));
            }
        }
    }

    /**
     * Writes the hash-to-key entry and the summary together, so isCached finds both. A repeated
     * call for the same key overwrites both entries. Only notifications whose isSurrogate() is
     * true are also pinned.
     */
    public final void rememberNotification(NotificationInfo notification) {
        keyByHash.put(notification.getKey().hashCode(), notification.getKey());
        summaries.put(notification.getKey(), toSummary(notification));
        if (notification.isSurrogate()) {
            pinned.put(notification.getKey(), notification);
        }
    }

    /**
     * Undoes rememberNotification. Removing by hash also removes any other key that happened to
     * share that hash slot.
     */
    public final void forgetNotification(NotificationInfo notification) {
        keyByHash.remove(notification.getKey().hashCode());
        summaries.remove(notification.getKey());
        if (notification.isSurrogate()) {
            pinned.remove(notification.getKey());
        }
    }

    /**
     * Both maps must agree. The hash slot alone could hold a different key with the same hash, so
     * containsKey on the string key confirms the match.
     */
    public final boolean isCached(NotificationInfo notification) {
        boolean found = keyByHash.get(notification.getKey().hashCode()) != null &&
            summaries.containsKey(notification.getKey());
        return found;
    }

    /**
     * Searches every active notification, trackable or not, before the pinned ones, and returns
     * the first with an equal key. It returns null when neither holds the key, and the request
     * handlers then reply with an invalid-id broadcast.
     */
    public NotificationInfo findByKey(String key) {
        NotificationInfo notification = null;

        StatusBarNotification[] activeNotifications = activeNotifications();
        for (StatusBarNotification sourceUnchecked : activeNotifications) {
            NotificationInfo untrackableInfoUnchecked = toNotification(sourceUnchecked);
            if (untrackableInfoUnchecked.getKey().equals(key)) {
                notification = untrackableInfoUnchecked;
                break;
            }
        }
        if (notification == null) {
            for (NotificationInfo sourceUnchecked : pinned.values()) {
                if (sourceUnchecked.getKey().equals(key)) {
                    notification = sourceUnchecked;
                    break;
                }
            }
        }

        return notification;
    }

    /**
     * titleHash comes from concatenating title, text and subtext, where a null part becomes the
     * text "null". Example: title "Hi" with null text and subtext hashes "Hinullnull". A change to
     * any of the three normally changes the hash, and with it the result of the equality check in
     * publishNotification.
     */
    public final NotificationSummary toSummary(NotificationInfo notification) {
        int titleHash = (notification.getTitle() + notification.getText() + notification.getSubText()).hashCode();
        NotificationSummary summary = new NotificationSummary(
            notification.getKey().hashCode(),
            titleHash,
            notification.getCategory(),
            notification.getNumber(),
            notification.getPriority(),
            notification.getVisibility(),
            notification.getState());
        return summary;
    }

    /**
     * Wraps every status-bar notification with the current static ruleManager. The result carries
     * whatever rules are in place when it is built.
     */
    public NotificationInfo toNotification(StatusBarNotification sourceUnchecked) {
        return new FilteredNotification(new ModernNotification(sourceUnchecked), ruleManager);
    }

    /**
     * Answers peer requests that arrive as local broadcasts. A request missing a required extra is
     * dropped with no reply. A known id is turned into a notification through keyByHash and
     * findByKey. Failure of either step brings an invalid-id reply carrying the same device and
     * request id.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        public final String TAG = NotificationReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String.format("NotificationReceiver.onReceive(%s)", intent.getAction());
                Bundle extras = intent.getExtras();
                switch (intent.getAction()) {
                    // Drops every pinned notification from all three maps before anything is
                    // re-sent, so the peer does not get the call and message entries built before.
                    // With connection-change sync enabled, each remaining summary is then posted
                    // to the device named in the request.
                    case "com.hp.android.notificationserver.listener.ACTION_LIST":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null) {
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");

                            for (NotificationInfo notification : pinned.values()) {
                                keyByHash.remove(notification.getKey().hashCode());
                                summaries.remove(notification.getKey());
                            }
                            pinned.clear();

                            NotificationSourceManager preferences =
                                NotificationSourceManager.getInstance();
                            if (preferences.getConnectionChangeNotificationSyncEnabled(
                                ListenerService.this)) {
                                for (NotificationSummary summary : summaries.values()) {
                                    LocalBroadcastManager.getInstance(ListenerService.this)
                                        .sendBroadcast(new Intent(
                                            "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_POSTED")
                                            .putExtra(
                                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                                device)
                                            .putExtra(
                                                "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                                                summary));
                                }
                            }
                        }
                        break;
                    // Builds the same extended attributes as the read case below; only the reply
                    // action differs. The extra can be null when the contact has no positive
                    // weight.
                    case "com.hp.android.notificationserver.listener.LIST_EXTEDNED_ATTRIBUTES":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null) {

                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");

                            NotificationInfo notification = null;
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                ExtendedAttributes extendedAttributes = buildExtendedAttributes(
                                    ListenerService.this, notification);
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent(
                                        "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_LIST_EXTENDED_ATTRIBUTES").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_EXTENDED_ATTRIBUTES",
                                        extendedAttributes));
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID", requestId));
                            }
                        }
                        break;
                    // Same lookup and attribute building as the list case, answered with the
                    // EXTENDED_ATTRIBUTES_READ action.
                    case "com.hp.android.notificationserver.listener.READ_EXTENDED_ATTRIBUTES":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null) {

                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");

                            NotificationInfo notification = null;
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                ExtendedAttributes extendedAttributes = buildExtendedAttributes(
                                    ListenerService.this, notification);
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent(
                                        "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_EXTENDED_ATTRIBUTES_READ").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_EXTENDED_ATTRIBUTES",
                                        extendedAttributes));
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID", requestId));
                            }
                        }
                        break;
                    // This branch also needs the EXTRA_ATTRIBUTES int array;
                    // buildNotificationAttributes answers its ids in the order they arrive.
                    case "com.hp.android.notificationserver.listener.ACTION_READ_ATTRIBUTES":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_ATTRIBUTES") != null) {

                            NotificationInfo notification = null;
                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");
                            int[] requestedAttributes =
                                extras.getIntArray("com.hp.android.notificationserver.listener.EXTRA_ATTRIBUTES");
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                NotificationAttributes
                                    notificationAttributes = buildNotificationAttributes(
                                    ListenerService.this, notification, requestedAttributes);
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent(
                                        "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ATTRIBUTES_READ").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_ATTRIBUTES",
                                        notificationAttributes));
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID", requestId));
                            }
                        }
                        break;
                    // Replies with the notification's action indexes and labels; a notification
                    // without actions gets an empty list, not an invalid-id reply.
                    case "com.hp.android.notificationserver.listener.ACTION_READ_ACTIONS":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null) {
                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");

                            NotificationInfo notification = null;
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                NotificationActions actions = buildNotificationActions(notification);
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent(
                                        "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTIONS_READ").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_ACTIONS",
                                        actions));
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID", requestId));
                            }
                        }
                        break;
                    // The triggered reply follows dismiss without checking its outcome. A
                    // status-bar notification is canceled on the device, while a pinned one is
                    // withdrawn straight away.
                    case "com.hp.android.notificationserver.listener.ACTION_TRIGGER_DISMISS":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null) {
                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");

                            NotificationInfo notification = null;
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                dismiss(ListenerService.this, notification);
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent(
                                        "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTION_TRIGGERED").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId));
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId));
                            }
                        }
                        break;
                    // Only a clickable notification is acted on here: it is dismissed, and the
                    // triggered reply is sent. A non-clickable one gets ACTION_INVALID_ACTION.
                    case "com.hp.android.notificationserver.listener.ACTION_TRIGGER_OPEN":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null) {
                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");

                            NotificationInfo notification = null;
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                if (notification.isClickable()) {
                                    dismiss(ListenerService.this, notification);
                                    LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                        new Intent(
                                            "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTION_TRIGGERED").putExtra(
                                            "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                            device).putExtra(
                                            "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                            requestId));
                                } else {
                                    LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                        new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_ACTION").putExtra(
                                            "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                            device).putExtra(
                                            "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID", requestId));
                                }
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId));
                            }
                        }
                        break;
                    // The action index must lie inside the actions array. For example, with two
                    // actions, index 2 fails the check and gets ACTION_INVALID_ACTION. When
                    // invoke() returns false, the notification stays and the same invalid-action
                    // reply is sent.
                    case "com.hp.android.notificationserver.listener.ACTION_TRIGGER_CUSTOM":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID") != null &&
                            extras.get("com.hp.android.notificationserver.listener.EXTRA_ACTION") != null) {
                            int notificationId =
                                extras.getInt("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID");
                            BluetoothDevice device =
                                extras.getParcelable("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE");
                            int requestId = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID");
                            int actionIndex = extras.getInt("com.hp.android.notificationserver.listener.EXTRA_ACTION");

                            NotificationInfo notification = null;
                            String key = null;
                            if (isKnownHash(ListenerService.this, notificationId)) {
                                key = keyForHash(ListenerService.this, notificationId);
                                notification = findByKey(key);
                            }

                            if (key != null && notification != null) {
                                NotificationInfo.NotificationAction[] actions =
                                    notification.getActions();
                                if (actions != null && actionIndex >= 0 && actions.length > actionIndex) {
                                    if (actions[actionIndex].invoke()) {
                                        dismiss(ListenerService.this, notification);
                                        LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                            new Intent(
                                                "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTION_TRIGGERED").putExtra(
                                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                                device).putExtra(
                                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                                requestId));
                                    } else {
                                        LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                            new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_ACTION").putExtra(
                                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                                device).putExtra(
                                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                                requestId));
                                    }
                                } else {
                                    LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                        new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_ACTION").putExtra(
                                            "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                            device).putExtra(
                                            "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID", requestId));
                                }
                            } else {
                                LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                                    new Intent("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID").putExtra(
                                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE",
                                        device).putExtra("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID",
                                        requestId));
                            }
                        }
                        break;
                    // The parcelled notification goes through publishNotification, so it meets the
                    // same message and filter checks and is cached like any other.
                    case "com.hp.android.notificationserver.listener.TRIGGER_NOTIFICATION":
                        if (extras != null &&
                            extras.get("com.hp.android.notificationserver.listener.MOCK_NOTIFICATION") != null) {
                            NullNotification untrackedNotification =
                                extras.getParcelable("com.hp.android.notificationserver.listener.MOCK_NOTIFICATION");
                            publishNotification(untrackedNotification);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Queries the given contact URI directly, reading PhoneLookup._ID from each row. A null cursor
     * returns an empty list, which callers treat as no contact found.
     */
    public final ArrayList<String> lookupContactIdsByUri(String contactUri) {
        ArrayList<String> contacts = new ArrayList<>();
        Uri query = Uri.parse(contactUri);
        Cursor contact = getContentResolver().query(query,
            new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        if (contact != null) {
            while (contact.moveToNext()) {
                int ndx = contact.getColumnIndex(ContactsContract.PhoneLookup._ID);
                Integer contactId = contact.getInt(ndx);
                contacts.add(String.valueOf(contactId));
            }
            contact.close();
        }
        return contacts;
    }

    /**
     * Looks a phone number up through PhoneLookup's filter URI. A null or empty number returns an
     * empty list without running any query.
     */
    public final ArrayList<String> lookupContactIds(String telephone) {
        ArrayList<String> contacts = new ArrayList<>();
        if (telephone != null && !telephone.isEmpty()) {
            Uri query = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(telephone));
            Cursor contact = getContentResolver().query(query,
                new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
            if (contact != null) {
                while (contact.moveToNext()) {
                    int ndx = contact.getColumnIndex(ContactsContract.PhoneLookup._ID);
                    Integer contactId = contact.getInt(ndx);
                    contacts.add(String.valueOf(contactId));
                }
                contact.close();
            }
        }
        return contacts;
    }

    /**
     * With no contact for the number, the result is the rules' default for contacts. Otherwise it
     * is true when any of the contact ids matches. Example: ids 7 and 9, with only 9 matching the
     * rules, give true.
     */
    public final boolean matchesContact(String telephone) {
        boolean matches = true;

        ArrayList<String> contactKeys = lookupContactIds(telephone);
        if (contactKeys.size() > 0) {
            matches = false;
            for (String id : contactKeys) {
                matches |= ruleManager.matches(FilterKind.CONTACT, id);
            }
        } else {
            matches = ruleManager.defaultFor(FilterKind.CONTACT);
        }

        return matches;
    }

    /**
     * Rebuilds the set of call and SMS sources on every call. Only notifications from those
     * packages or keys go through the contact check in matchesFilters.
     */
    public final boolean isAllowed(NotificationInfo notification) {
        Set<String> allowed = new HashSet<>();
        allowed.addAll(NotificationSourceManager.getInstance().getDialerPackages(this));
        allowed.addAll(NotificationSourceManager.getInstance().getCallKeys());
        allowed.addAll(NotificationSourceManager.getInstance().getSmsPackages(this));
        allowed.addAll(NotificationSourceManager.getInstance().getSmsKeys());
        return matchesFilters(notification, allowed);
    }

    /**
     * The package, category and priority rules must all match, and a null ruleManager fails each
     * one. After that, only notifications whose package is in surrogates are checked against their
     * people. A tel entry is matched through its number, any other entry through its contact URI.
     * The first person that matches accepts the notification. A person skipped for lack of the
     * contacts permission cannot match. Every other package passes without a contact check.
     */
    public final boolean matchesFilters(NotificationInfo notification, Set<String> surrogates) {
        boolean matches = false;
        if ((ruleManager != null ? ruleManager.matches(FilterKind.PACKAGE, notification.getPackageName()) : false)
            && (ruleManager != null ? ruleManager.matches(FilterKind.CATEGORY, String.valueOf(notification.getCategory())) : false)
            && (ruleManager != null ? ruleManager.matches(FilterKind.PRIORITY, String.valueOf(notification.getPriority())) : false)) {
            boolean contactMatches;
            if (ruleManager != null) {
                if (surrogates.contains(notification.getPackageName())) {
                    // surrogate sources are additionally filtered by the contacts involved
                    String[] callingPeople = notification.getPeople();
                    if (callingPeople.length > 0) {
                        contactMatches = false;
                        for (String candidate : callingPeople) {
                            // "tel" is a prefix test, and the number after the scheme is passed to
                            // the phone lookup.
                            if (candidate.startsWith("tel")) {
                                if (Permission.areGranted(this, Permission.CALL_READ_CONTACTS)) {
                                    if (matchesContact(Uri.parse(candidate).getSchemeSpecificPart())) {
                                        contactMatches = true;
                                        break;
                                    }
                                }
                            } else {
                                if (Permission.areGranted(this, Permission.CALL_READ_CONTACTS)) {
                                    ArrayList<String> contactIds = lookupContactIdsByUri(candidate);
                                    boolean match = false;
                                    // A URI that resolves to no contact falls back to the rules'
                                    // default for contacts, the same way matchesContact treats an
                                    // unknown number.
                                    if (contactIds.size() > 0) {
                                        for (String id : contactIds) {
                                            if (ruleManager.matches(FilterKind.CONTACT, id)) {
                                                match = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        match = ruleManager.defaultFor(FilterKind.CONTACT);
                                    }
                                    if (match) {
                                        contactMatches = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // No people at all falls back to the default for contacts.
                        contactMatches = ruleManager != null ? ruleManager.defaultFor(FilterKind.CONTACT) : false;
                    }
                } else {
                    contactMatches = true;
                }
            } else {
                contactMatches = false;
            }
            if (contactMatches) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Notifications whose isSurrogate() is true are removed from the caches and the peer through
     * withdrawNotification. Others are canceled on the device, and the platform then calls
     * onNotificationRemoved for them.
     */
    public static void dismiss(ListenerService service, NotificationInfo notification) {
        if (notification.isSurrogate()) {
            service.withdrawNotification(notification);
        } else {
            service.cancelNotification(notification.getKey());
        }
    }

    /**
     * Re-applies the filters to every trackable active notification and every pinned one whenever
     * the rules change.
     */
    public class FilterChangeListener implements FilterRules.Listener {
        public final String TAG = FilterChangeListener.class.getSimpleName();

        @Override
        public void onFilterChanged() {
            // finally push changes
            NotificationSourceManager preferences = NotificationSourceManager.getInstance();
            boolean filterChangeNotificationSyncEnabled =
                preferences.getFilterChangeNotificationSyncEnabled(ListenerService.this);

            Set<String> surrogates = new HashSet<>();
            surrogates.addAll(NotificationSourceManager.getInstance().getDialerPackages(ListenerService.this));
            surrogates.addAll(NotificationSourceManager.getInstance().getCallKeys());
            surrogates.addAll(NotificationSourceManager.getInstance().getSmsPackages(ListenerService.this));
            surrogates.addAll(NotificationSourceManager.getInstance().getSmsKeys());

            for (NotificationInfo notification : allNotifications(ListenerService.this)) {
                boolean isCached = isCached(notification);
                boolean allowed = matchesFilters(notification, surrogates);
                String action = null;
                if (isCached && !allowed) {
                    forgetNotification(notification);
                    action = "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_REMOVED";
                } else if (!isCached && allowed) {
                    rememberNotification(notification);
                    action = "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_POSTED";
                } else {
                    // This branch also receives uncached, rejected notifications; isCached keeps
                    // them from reaching the summary lookup.
                    if (isCached) {
                        NotificationSummary cached = summaries.get(notification.getKey());
                        // isCached was true, so summaries holds an entry for this key.
                        if (!cached.equals(toSummary(notification))) {
                            rememberNotification(notification);
                            action = "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_UPDATED";
                        }
                    }
                }
                if (filterChangeNotificationSyncEnabled && action != null) {
                    LocalBroadcastManager.getInstance(ListenerService.this).sendBroadcast(
                        new Intent(action).putExtra(
                            "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY",
                            toSummary(notification)));
                }
            }
        }
    }

    /**
     * Turns phone-state broadcasts into incoming-call and missed-call notifications. lastState
     * holds the previous state string, and number the last incoming number seen, which later
     * transitions use to rebuild the call notification.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {
        public final String tag = PhoneStateReceiver.class.getSimpleName();
        public String lastState = null;
        public String number = null;

        /**
         * Seeds lastState from the current call state, so the first broadcast is compared against
         * the real state. A call state outside the three cases leaves it null.
         */
        public PhoneStateReceiver(Context context) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = manager.getCallState();
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    lastState = TelephonyManager.EXTRA_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    lastState = TelephonyManager.EXTRA_STATE_OFFHOOK;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    lastState = TelephonyManager.EXTRA_STATE_RINGING;
                    break;
            }
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String state = extras.get(TelephonyManager.EXTRA_STATE) != null ?
                        extras.get(TelephonyManager.EXTRA_STATE).toString() : null;
                    String incomingNumber = extras.get(TelephonyManager.EXTRA_INCOMING_NUMBER) != null ?
                        extras.get(TelephonyManager.EXTRA_INCOMING_NUMBER).toString() : null;
                    // IDLE straight after RINGING means the call ended without being answered. The
                    // incoming-call notification is withdrawn, and with call-log access
                    // MissedCallTask runs three seconds later. The withdrawal finds the cached
                    // entry only if the rebuilt notification has the same key. number changes only
                    // after the rebuild, so the ringing number is used.
                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                            final Context finalContext = context;
                            final NotificationInfo notification = buildCallNotification(finalContext, number);
                            withdrawNotification(notification);
                            if (Permission.areGranted(ListenerService.this, Permission.CALL_LOG)) {
                                // give the call log time to be updated
                                new Handler(getMainLooper()).postDelayed(new MissedCallTask(), 3000);
                            }
                        }
                        lastState = TelephonyManager.EXTRA_STATE_IDLE;
                        number = incomingNumber;
                    } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        number = incomingNumber;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            if (TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
                                notifyIncomingCall(context, number);
                            }
                        } else {
                            if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                                notifyIncomingCall(context, number);
                            }
                        }
                        lastState = TelephonyManager.EXTRA_STATE_RINGING;
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        // RINGING to OFFHOOK means the call was answered, so the incoming-call
                        // notification is withdrawn from the peer.
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                            final Context finalContext = context;
                            final NotificationInfo notification = buildCallNotification(finalContext, number);
                            withdrawNotification(notification);
                        }
                        lastState = TelephonyManager.EXTRA_STATE_OFFHOOK;
                        number = incomingNumber;
                    }
                }
            }
        }

        /**
         * Every call is published. State 4 is set only when contacts can be read, the number
         * matches the contact rules and the contact list mode is WHITELIST. The notification still
         * goes through the usual message and filter checks.
         */
        public final void notifyIncomingCall(final Context context, final String number) {
            NotificationInfo notification = buildCallNotification(context, number);
            if (Permission.areGranted(ListenerService.this, Permission.CALL_READ_CONTACTS) &&
                matchesContact(number) && ruleManager.modeFor(FilterKind.CONTACT).equals(ListMode.WHITELIST)) {
                notification.setState(4);
                notification.getState();
            }
            publishNotification(notification);
        }

        /**
         * Reads the call log newest first and stops at the first entry not dated in the future. A
         * missed-call notification is published only when that entry's type is MISSED_TYPE. If it
         * is answered or outgoing, nothing is posted, even if an older entry was missed.
         */
        public class MissedCallTask implements Runnable {

            @Override
            public void run() {
                String missedNumber = null;
                boolean missed = false;
                Cursor query = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE}, null, null,
                    CallLog.Calls.DATE + " DESC");
                if (query != null) {
                    while (query.moveToNext()) {
                        // most recent call that is not dated in the future
                        long callTime = query.getLong(query.getColumnIndex(CallLog.Calls.DATE));
                        if (callTime < System.currentTimeMillis()) {
                            int callDirection = query.getInt(query.getColumnIndex(CallLog.Calls.TYPE));
                            if (callDirection == CallLog.Calls.MISSED_TYPE) {
                                missed = true;
                            }
                            missedNumber = query.getString(query.getColumnIndex(CallLog.Calls.NUMBER));
                            break;
                        }
                    }
                    query.close();
                }

                if (missed) {
                    NotificationInfo notification = new FilteredNotification(
                        new PlainNotification("ans_missed_call", missedNumber,
                            resolveDisplayName(ListenerService.this, ListenerService.this, missedNumber),
                            null, System.currentTimeMillis(), 241,
                            3, null),
                        ruleManager);
                    publishNotification(notification);
                }
            }
        }

        /**
         * Builds the incoming-call notification with two actions, index 0 to end the call and
         * index 1 to answer it. ACTION_TRIGGER_CUSTOM selects one by index. Labels are read from
         * resources each time getLabel is called.
         */
        public final NotificationInfo buildCallNotification(final Context context, final String number) {
            String caller = resolveDisplayName(ListenerService.this, context, number);
            NotificationInfo.NotificationAction[] actions = new NotificationInfo.NotificationAction[] {
                new NotificationInfo.NotificationAction() {
                    @Override
                    public int getIndex() {
                        return 0;
                    }

                    @Override
                    public String getLabel() {
                        Resources resources = context.getResources();
                        return resources.getString(R.string.action_dismiss_call);
                    }

                    @Override
                    public boolean invoke() {
                        boolean invoked = false;
                        // On P and later, TelecomManager.endCall is used only when
                        // ANSWER_PHONE_CALLS is granted, and its result is returned. Without the
                        // permission, the result is false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                            if (telecomManager != null && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                                invoked = telecomManager.endCall();
                            }
                        } else {
                            // Below P, the call is ended through reflection into internal
                            // telephony classes. Any exception along that chain leaves invoked
                            // false, so the peer receives ACTION_INVALID_ACTION.
                            try {
                                Class<?> classTelephony =
                                    Class.forName("com.android.internal.telephony.ITelephony");
                                Class<?> classSubTelephony = classTelephony.getClasses()[0];
                                Class<?> classServiceManager = Class.forName("android.os.ServiceManager");
                                Class<?> classSubServiceManager =
                                    Class.forName("android.os.ServiceManagerNative");

                                Binder tmpBinder = new Binder();
                                tmpBinder.attachInterface(null, "fake");
                                Method methodGetITelephony =
                                    classSubServiceManager.getMethod("asInterface", IBinder.class);
                                Object serviceManagerNativeObject =
                                    methodGetITelephony.invoke(null, tmpBinder);
                                Method methodGetService =
                                    classServiceManager.getMethod("getService", String.class);

                                IBinder binder = (IBinder) methodGetService.invoke(
                                    serviceManagerNativeObject, Context.TELEPHONY_SERVICE);
                                Object telephonyObject =
                                    classSubTelephony.getMethod("asInterface", IBinder.class)
                                        .invoke(null, binder);

                                Method methodEndCall =
                                    classTelephony.getMethod("endCall");
                                methodEndCall.invoke(telephonyObject);
                                invoked = true;
                            } catch (Exception ex) { // Many things can go wrong with reflection calls
                                String info = "Exception answering call: " + ex;
                            }
                        }

                        return invoked;
                    }
                }, // clear call
                new NotificationInfo.NotificationAction() {
                    @Override
                    public int getIndex() {
                        return 1;
                    }

                    @Override
                    public String getLabel() {
                        Resources resources = context.getResources();
                        return resources.getString(R.string.action_answer_call);
                    }

                    @Override
                    public boolean invoke() {
                        boolean invoked = false;

                        try {
                            // Runs the input command with the headset-hook key code and waits for
                            // it to finish. Success is reported once the process starts, whatever
                            // its exit status. An interrupt while waiting restores the thread's
                            // interrupt flag, and the process is destroyed in either case.
                            Process process = Runtime.getRuntime().exec("input keyevent " +
                                Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                            invoked = true;
                            try {
                                process.waitFor();
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                            } finally {
                                process.destroy();
                            }
                        } catch (Exception event) {
                            // fall back to a headset button press
                            try {
                                // The key-down and key-up events are sent as two ordered
                                // broadcasts. Only receivers holding CALL_PRIVILEGED get them.
                                // Reaching this point without an exception counts as success.
                                Intent immediately =
                                    new Intent(Intent.ACTION_MEDIA_BUTTON)
                                        .putExtra(Intent.EXTRA_KEY_EVENT,
                                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                                Intent eventually =
                                    new Intent(Intent.ACTION_MEDIA_BUTTON)
                                        .putExtra(Intent.EXTRA_KEY_EVENT,
                                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

                                context.sendOrderedBroadcast(immediately, Manifest.permission.CALL_PRIVILEGED);
                                context.sendOrderedBroadcast(eventually, Manifest.permission.CALL_PRIVILEGED);
                                invoked = true;
                            } catch (Exception broadcastFailure) {
                                invoked = false;
                            }
                        }
                        return invoked;
                    }
                }, // answer
            };

            // The notification carries the raw number and the resolved caller name, and is wrapped
            // with ruleManager so the contact and category filters apply to it.
            NotificationInfo notification = new FilteredNotification(new PlainNotification(
                "ans_incoming_call", number, caller, null, System.currentTimeMillis(),
                240, 5, actions),
                ruleManager);
            return notification;
        }
    }

    /**
     * Handles SMS_RECEIVED and DATA_SMS_RECEIVED. MMS_RECEIVED is also registered but falls into
     * the default branch, so MMS arrivals reach the peer only through MmsObserver.
     */
    public class SmsReceiver extends BroadcastReceiver {
        public final String tag = SmsReceiver.class.getSimpleName();

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "android.provider.Telephony.SMS_RECEIVED":
                    case "android.intent.action.DATA_SMS_RECEIVED":
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            bundle.get("pdus");
                        }

                        // Each SmsMessage from the intent becomes its own notification. A message
                        // split into several parts therefore produces one notification per part.
                        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                        for (SmsMessage message : messages) {
                            String caller = resolveDisplayName(ListenerService.this, context, message.getOriginatingAddress());
                            NotificationInfo notification = new FilteredNotification(new PlainNotification(
                                "ans_sms", message.getOriginatingAddress(), caller, message.getMessageBody(),
                                System.currentTimeMillis(), 242, 3, null),
                                ruleManager);
                            // The contact check uses the display originating address, while the
                            // caller name above is resolved from the originating address.
                            if (matchesContact(message.getDisplayOriginatingAddress()) && ruleManager.modeFor(FilterKind.CONTACT).equals(ListMode.WHITELIST)) {
                                notification.setState(4);
                                notification.getState();
                            }
                            publishNotification(notification);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Detects new MMS by watching the row count and the id of the newest MMS not dated in the
     * future. The constructor takes a snapshot, so the first onChange is compared against the
     * messages that already existed.
     */
    public class MmsObserver extends ContentObserver {
        public final String tag = MmsObserver.class.getSimpleName();
        public int count = 0;
        public long lastMessageId = -1;
        public Handler handler;

        public MmsObserver(Handler h) {
            super(h);
            this.handler = h;

            Uri uri = Uri.parse("content://mms");
            String[] fields = new String[] { "_id", "date" };
            String sortOrder = "date DESC";
            Cursor message = getContentResolver().query(uri, fields, null, null, sortOrder);
            if (message != null) {
                count = message.getCount();
                while (message.moveToNext()) {
                    // skip messages dated in the future
                    long nowish = System.currentTimeMillis();
                    if (message.getLong(message.getColumnIndex("date")) < nowish) {
                        lastMessageId = message.getLong(message.getColumnIndex("_id"));
                        break;
                    }
                }
                message.close();
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            int currentCount = 0;
            long currentMessageId = -1;
            Uri query = Uri.parse("content://mms");
            String sortOrder = "date DESC";
            String[] fields = new String[] { "_id", "date" };

            Cursor message = getContentResolver().query(query, fields, null, null, sortOrder);
            if (message != null) {
                currentCount = message.getCount();
                while (message.moveToNext()) {
                    // skip messages dated in the future
                    long nowish = System.currentTimeMillis();
                    if (message.getLong(message.getColumnIndex("date")) < nowish) {
                        currentMessageId = message.getLong(message.getColumnIndex("_id"));
                        break;
                    }
                }
                message.close();
            }

            if (currentCount >= count
                && currentMessageId != lastMessageId) {
                // The fetch runs on the handler given to the constructor. registerSmsObservers
                // passes one bound to the main looper.
                handler.postDelayed(new MmsFetchTask(Long.toString(currentMessageId)), 3000);
            }
            count = currentCount;
            lastMessageId = currentMessageId;
        }

        /**
         * Gathers one MMS into a notification. Text parts are appended as the body, and every
         * other part with a name adds that name followed by " - ". Names come first. Example: an
         * image named a.jpg and the text Hello give "a.jpg - Hello". The sender is the first
         * address row.
         */
        public class MmsFetchTask implements Runnable {
            public String messageId;

            public MmsFetchTask(String id) {
                messageId = id;
            }

            @Override
            public void run() {
                String text = "", image = "";
                Uri message = Uri.parse("content://mms/part");
                String[] selection = { Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT, Telephony.Mms.Part.NAME };
                String where = "mid=?";
                String[] args = { messageId };

                Cursor part = getContentResolver().query(message, selection, where, args, null);
                if (part != null) {
                    while (part.moveToNext()) {
                        String contentType = part.getString(part.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
                        String bodyContent = part.getString(part.getColumnIndex(Telephony.Mms.Part.TEXT));
                        String imageContent = part.getString(part.getColumnIndex(Telephony.Mms.Part.NAME));
                        if (contentType != null) {
                            if (contentType.equals("text/plain")) {
                                text += bodyContent != null ? bodyContent : "";
                            } else {
                                image += imageContent != null ? imageContent + " - " : "";
                            }
                        }
                    }
                    part.close();
                }

                String content = null;
                if (image.length() > 0 || text.length() > 0) {
                    content = image.concat(text);
                }

                String from = null;
                String addressPart = "content://mms/".concat(messageId).concat("/addr");
                String addressField = Telephony.Mms.Addr.ADDRESS;
                Uri type = Uri.parse(addressPart);
                String[] columns = { addressField };
                String filter = Telephony.Mms.Addr.MSG_ID + "=?";
                String[] arguments = { messageId };
                Cursor mmsAddr = getContentResolver().query(type, columns, filter, arguments, null);
                if (mmsAddr != null) {
                    if (mmsAddr.moveToFirst()) {
                        from = mmsAddr.getString(mmsAddr.getColumnIndex(Telephony.Mms.Addr.ADDRESS));
                    }
                    mmsAddr.close();
                }
                // A notification is posted if either a body or a sender was found. A null sender
                // makes resolveDisplayName return the private-number string.
                if (content != null || from != null) {
                    String caller = resolveDisplayName(ListenerService.this, ListenerService.this, from);
                    NotificationInfo notification = new FilteredNotification(new PlainNotification(
                        "ans_sms", from, caller, content, System.currentTimeMillis(),
                        242, 3, null),
                        ruleManager);
                    if (matchesContact(from) && ruleManager.modeFor(FilterKind.CONTACT).equals(ListMode.WHITELIST)) {
                        notification.setState(4);
                        notification.getState();
                    }
                    publishNotification(notification);
                }
            }
        }
    }

    /**
     * Registers the SMS receiver and the MMS content observer, unregistering any registered
     * before. notifyForDescendants is false, so changes reported on descendant URIs do not reach
     * onChange.
     */
    public final void registerSmsObservers() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        if (mmsObserver != null) {
            getContentResolver().unregisterContentObserver(mmsObserver);
        }
        // registerSmsObservers can run more than once, from onCreate and from every refresh
        // broadcast. The fields are reassigned only after the old registrations are removed.
        smsReceiver = new SmsReceiver();
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        smsFilter.addAction("android.provider.Telephony.MMS_RECEIVED");
        smsFilter.addAction(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
        registerReceiver(smsReceiver, smsFilter);

        // The observer's handler is bound to the main looper, so onChange and the delayed MMS
        // fetch both run on the main thread.
        mmsObserver = new MmsObserver(new Handler(getMainLooper()));
        getContentResolver().registerContentObserver(MmsUris.mmsSmsUri, false, mmsObserver);
    }
}
