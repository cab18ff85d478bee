/*
 * Keeps the user's favorite contacts in step between the main service's favorite list and the
 * CONTACT entries of the notification filter store, and follows the system contact list. start
 * runs a contacts query on its own HandlerThread and delivers the result to listeners as
 * REPLACE_ALL, while stop cancels it and sends CLEAR_ALL. getFavoriteContacts wipes both stores
 * when they disagree and updateFavoriteContacts rewrites both from a new list. ContactsObserver
 * removes favorites whose contact was deleted and saves new names for renamed ones after any
 * contacts change.
 */
package app.favorites;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.util.Log;

import app.sync.FilterManager;

import com.vendor.android.notifications.data.favorite.FavoriteEntry;
import app.config.notify.FavoriteStore;
import app.filter.rule.FilterKind;

import com.hp.controller.MainService;
import com.hp.models.dtos.FavoriteListDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FavoriteContactController {
    /**
     * Shared instance made by getInstance; the service passed on the first call is kept, later
     * arguments are ignored.
     */
    public static FavoriteContactController instance;

    public enum UpdateType {
        ADD_NEW,
        REPLACE_ALL,
        CLEAR_ALL
    }

    /**
     * True between start and stop; a query that finishes after stop does not notify listeners.
     */
    public boolean syncPending = false;
    public MainService mainService;
    public Handler handler;
    public HandlerThread handlerThread;
    public ArrayList<ContactChangeListener> listeners = new ArrayList();
    public FavoriteStore favoriteStore;
    public ContactsObserver contactObserver = new ContactsObserver();
    /**
     * Runs on the handler thread: reads every contact with a phone number, sorted by display name,
     * and sends them as a REPLACE_ALL update.
     */
    public Runnable querySystemContacts = () -> {
        ArrayList<FavoriteListDto> contactsFromSystem = queryContacts(ContactsContract.Contacts.CONTENT_URI,
                null, "has_phone_number=1", null, "display_name ASC");
        if (syncPending) {
            notifyListeners(UpdateType.REPLACE_ALL, contactsFromSystem);
        }
    };

    public FavoriteContactController(MainService mainService) {
        // A null service leaves mainService and favoriteStore null; the public methods that use
        // them check mainService first and only log.
        if (mainService == null) {
            Log.e("FavoriteContactController", "MainServiceIsNull");
            return;
        }
        this.mainService = mainService;

        favoriteStore = FilterManager.getInstance(mainService.getApplicationContext()).store;

    }

    public static FavoriteContactController getInstance(MainService mainService) {
        if (instance == null) {
            instance = new FavoriteContactController(mainService);
        }
        return instance;
    }

    public void addContactChangeListener(ContactChangeListener listener) {
        // Each listener is kept once, compared by equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeContactChangeListener(ContactChangeListener listener) {
        listeners.remove(listener);
    }

    public void registerObserver() {
        if (mainService != null) {
            // Descendant URIs are included, so a change to any single contact triggers
            // ContactsObserver.onChange.
            mainService.getApplicationContext().getContentResolver()
                    .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        }
    }

    public ArrayList<FavoriteListDto> getFavoriteContacts() {
        ArrayList<FavoriteListDto> favoriteListInNotify = new ArrayList();
        boolean setFilterDataSame = true;
        if (mainService == null) {
            Log.e("FavoriteContactController", "getFavoriteContacts.MainServiceIsNull");
        } else {
            Set<String> contactsInNotify = favoriteStore.getEntries(FilterKind.CONTACT);
            ArrayList<FavoriteListDto> favoriteListInPref = (ArrayList) mainService.getFavoriteList();
            if (favoriteListInPref != null) {
                favoriteListInNotify.addAll(favoriteListInPref);
            }
            // The two sources agree when their counts match and every favorite's caller ID is
            // among the ids parsed from stored entries. With three stored entries and two
            // favorites the sizes differ, so both stores are cleared and an empty list is
            // returned.
            if (favoriteListInNotify.size() != contactsInNotify.size()) {
                setFilterDataSame = false;
            } else {
                Set<String> callerIds = new HashSet<>();
                for (String contact : contactsInNotify) {
                    FavoriteEntry entry = new FavoriteEntry(contact);
                    callerIds.add(entry.id);
                }

                Iterator iterator = favoriteListInNotify.iterator();

                while (iterator.hasNext()) {
                    FavoriteListDto dto = (FavoriteListDto) iterator.next();
                    if (!callerIds.contains(dto.getCallerID())) {
                        setFilterDataSame = false;
                        break;
                    }
                }
            }

            if (!setFilterDataSame) {
                ///設定資料與通知資料不相同
                ///同步前，刪除舊有的設定;
                cancelAllFavoriteContacts();
                favoriteListInNotify.clear();
            }

            return favoriteListInNotify;
        }

        return favoriteListInNotify;
    }

    public void start() {
        // stop() nulls the handler and thread and sends CLEAR_ALL first, so each call builds a
        // fresh thread and queues one query.
        stop();
        if (handlerThread == null) {
            handlerThread = new HandlerThread("startQuerySystemContacts");
            handlerThread.start();
        }

        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
            syncPending = true;
            handler.post(querySystemContacts);
        }

    }

    public void stop() {
        syncPending = false;
        if (handler != null) {
            handler.removeCallbacks(querySystemContacts);
            handler = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        // Listeners receive CLEAR_ALL with a null list and must accept null.
        notifyListeners(UpdateType.CLEAR_ALL, null);
    }

    public void updateFavoriteContacts(ArrayList<FavoriteListDto> favoriteList) {
        if (mainService == null) {
            Log.e("FavoriteContactController", "updateFavoriteContacts.MainServiceIsNull");
        } else if (!getFavoriteContacts().equals(favoriteList)) {

            // Reached only when the new list differs from the current one by ArrayList.equals,
            // which compares elements in order; the old data in both stores is removed before the
            // new list is written.
            cancelAllFavoriteContacts();
            ///更新好友資料
            mainService.insertIntoFavoriteList(favoriteList);

            // Entries get 1-based positions in list order: for [A, B], A's caller ID is stored
            // with 1 and B's with 2. One commit covers all additions.
            int index = 0;
            for (FavoriteListDto favoriteDto : favoriteList) {
                FavoriteEntry favorite = new FavoriteEntry(favoriteDto.getCallerID(), ++index);
                favoriteStore.addEntry(FilterKind.CONTACT, favorite.serialize());

            }

            favoriteStore.commit();
        }
    }

    public final void cancelAllFavoriteContacts() {
        if (mainService == null) {
            Log.e("FavoriteContactController", "cancelAllFavoriteContacts.MainServiceIsNull");
        } else {
            mainService.dataStorage.clearFavoriteList();
            // Removal runs over a copy, so the loop never iterates the set it changes.
            Set<String> filterSetInPref = new HashSet<>(favoriteStore.getEntries(FilterKind.CONTACT));
            for (String str : filterSetInPref) {
                favoriteStore.removeEntry(FilterKind.CONTACT, str);
            }
            favoriteStore.commit();
        }

    }

    public final void notifyListeners(UpdateType type, ArrayList<FavoriteListDto> contactsFromSystem) {
        // Callbacks run on the caller's thread: the handler thread for REPLACE_ALL, the thread
        // calling stop for CLEAR_ALL.
        for (ContactChangeListener listener : listeners) {
            listener.onContactsChanged(type, contactsFromSystem);
        }
    }

    public final ArrayList<FavoriteListDto> queryContacts(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<FavoriteListDto> contactsFromSystem = new ArrayList();
        Cursor cursor = null;

        try {
            // Each row becomes a favorite built from its _ID and DISPLAY_NAME columns; a null
            // cursor yields an empty list.
            cursor = mainService.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contactsFromSystem.add(new FavoriteListDto(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)), cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            // a failed query returns the contacts read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactsFromSystem;
    }

    public interface ContactChangeListener {
        void onContactsChanged(FavoriteContactController.UpdateType type, ArrayList<FavoriteListDto> contacts);
    }

    public class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            // With no Handler, onChange is called directly on the thread delivering the change
            // rather than posted to a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // getFavoriteContacts may clear both stores and return an empty list, in which case
            // nothing is checked.
            ArrayList<FavoriteListDto> favoriteList = getFavoriteContacts();
            Set<String> filterSetInPref = new HashSet<>(favoriteStore.getEntries(FilterKind.CONTACT));

            if (!favoriteList.isEmpty()) {

                boolean isSync = false;
                // Looping over a copy lets deleted contacts be removed from favoriteList inside
                // the loop; each favorite is looked up in the system by its caller ID.
                for (FavoriteListDto sessionContact : new ArrayList<>(favoriteList)) {
                    ArrayList<FavoriteListDto> listInSystem = queryContacts(ContactsContract.Contacts.CONTENT_URI, (String[]) null, ContactsContract.Contacts._ID + "=?", new String[]{sessionContact.getCallerID()}, (String) null);

                    if (listInSystem.size() < 1) {
                        ///呼叫端已被刪除;
                        // If a contact is deleted, remove it from the favorite list and the notify store.
                        mainService.deleteFavorite(sessionContact);
                        favoriteList.remove(sessionContact);
                        for (String str : filterSetInPref) {
                            // Matches the stored entries whose contact id is the caller ID.
                            if (new FavoriteEntry(str).id.equals(sessionContact.getCallerID())) {
                                favoriteStore.removeEntry(FilterKind.CONTACT, str);
                            }
                        }


                        // The store is committed once for each deleted contact.
                        favoriteStore.commit();

                    } else if (!sessionContact.equals(listInSystem.get(0))) {
                        // A favorite whose system record differs by equals takes the system name;
                        // a rename only marks the list for rewriting.
                        isSync = true;
                        ///呼叫端名稱不一致更新名稱
                        sessionContact.updateName(listInSystem.get(0).getName());

                    }
                }

                // Renamed favorites are saved by rewriting both stores through
                // updateFavoriteContacts; deletions alone were already committed above.
                if (isSync) {
                    updateFavoriteContacts(favoriteList);
                }
            }
        }
    }
}
