/*
 * Shows contacts as a checkbox list that can be narrowed by a case-insensitive name search, and
 * keeps the set of checked contacts for the favourites. allItems holds every loaded contact,
 * visibleItems the ones matching filterQuery, and selectedItems starts from the favourites already
 * stored by FavoriteContactController. Checking a box appends the contact to selectedItems, so its
 * order is the order of selection; a check beyond 12 is undone and reported to every registered
 * SelectionLimitListener. Nothing is stored until finishSelection passes selectedItems back to the
 * controller.
 */
package app.notifications.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.sync.FilterManager;
import app.config.notify.FavoriteStore;
import app.favorites.FavoriteContactController;

import com.hp.controller.MainService;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter class to show contact filter items
 */
public class ContactSelectionAdapter
        extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Lowercased query currently applied, or null when none, kept so that appended items are
     * filtered the same way.
     */
    public String filterQuery;
    public FavoriteStore dataStore;
    public ArrayList<FavoriteListDto> selectedItems;
    public ArrayList<SelectionLimitListener> limitListeners;
    public ArrayList<FavoriteListDto> allItems;
    public List<FavoriteListDto> visibleItems;
    public MainService mainService;

    public ContactSelectionAdapter(MainService mainService) {
        limitListeners = new ArrayList<>();
        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();

        dataStore = FilterManager.getInstance(mainService
                .getApplicationContext()).store;
        this.mainService = mainService;
        selectedItems = FavoriteContactController
                .getInstance(mainService)
                .getFavoriteContacts();
    }

    public void addSelectionLimitListener(SelectionLimitListener listener) {
        // A listener already registered is not added twice, so it gets each event once.
        if (!limitListeners.contains(listener)) {
            limitListeners.add(listener);
        }
    }

    public void removeSelectionLimitListener(SelectionLimitListener listener) {
        limitListeners.remove(listener);
    }

    /**
     * Adds the contacts to the list and shows them under the current query.
     */
    public void appendAllItems(ArrayList<FavoriteListDto> items) {
        if (items != null) {
            allItems.addAll(items);
        }
        // Re-running the stored query keeps the search in effect after new contacts arrive; a null
        // items argument still refreshes the list.
        applyFilter(filterQuery);
    }

    /**
     * Replaces the list with the contacts and shows them under the current query.
     */
    public void replaceAllItems(ArrayList<FavoriteListDto> items) {
        allItems.clear();
        appendAllItems(items);
    }

    /**
     * Stores the selected contacts as the favourites, in the order they were selected.
     */
    public void finishSelection() {
        FavoriteContactController.getInstance(mainService).updateFavoriteContacts(selectedItems);
    }

    /**
     * Filters contact list items by given query
     *
     * @param filter Query to match name with
     */
    public void applyFilter(String filter) {
        visibleItems.clear();

        // A null or empty query clears the search and shows every contact.
        if (filter == null || filter.isEmpty()) {
            filterQuery = null;
            visibleItems.addAll(allItems);

        } else {
            // Both the query and each name are lowercased with the default locale, so a query of
            // "an" matches both "Anna" and "Dan".
            filterQuery = filter.toLowerCase(Locale.getDefault());

            for (FavoriteListDto item : allItems) {
                String name = item.getName().toLowerCase(Locale.getDefault());
                if (name.contains(filterQuery)) {
                    visibleItems.add(item);
                }
            }
        }

        // Every path ends here, so the list redraws from visibleItems after each call.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id changes whenever the search changes.
        return position;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused; every field set below is overwritten on each bind.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent
                    .getContext());
            view = inflater.inflate(R.layout.list_item_notification_detail, parent, false);
        }

        FavoriteListDto entry = visibleItems.get(position);

        TextView tvName = view.findViewById(R.id.textview_name);
        if (tvName != null) {
            tvName.setText(entry.getName());
            tvName.setTag(entry.getName());
        }

        // Checkbox reflects whether the contact is selected
        CheckBox cbEnable = (CheckBox) view
                .findViewById(R.id.checkbox_enable);
        if (cbEnable != null) {
            // The listener is detached while the recycled checkbox is set to this contact's state;
            // otherwise setChecked would fire onCheckedChanged and change the selection for
            // whichever contact was bound before.
            cbEnable.setOnCheckedChangeListener(null);
            cbEnable.setTag(entry);
            // Membership is tested with the list's contains, that is with FavoriteListDto equals.
            cbEnable.setChecked(selectedItems.contains(entry));
            cbEnable.setOnCheckedChangeListener(this);
        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only a new check is limited: with 12 already selected a 13th is refused, while
        // unchecking always goes through.
        if (isChecked && selectedItems.size() >= 12) {
            // Resetting the box calls this method again with isChecked false, which takes the
            // removal branch and leaves the list unchanged because the contact was never added.
            button.setChecked(false);
            SelectionEvent event = SelectionEvent.MAX_CONTACTS_REACHED;
            for (SelectionLimitListener listener : limitListeners) {
                listener.onSelectionEvent(event);
            }
        } else {
            FavoriteListDto contact = (FavoriteListDto) button.getTag();
            if (contact == null) {
                return;
            }

            if (isChecked) {
                // The contains check keeps a contact from being added twice.
                if (!selectedItems.contains(contact)) {
                    selectedItems.add(contact);
                }
            } else {
                selectedItems.remove(contact);
            }
        }
    }


    /**
     * Told when a selection is refused; the event says why.
     */
    public interface SelectionLimitListener {
        void onSelectionEvent(SelectionEvent event);
    }

    public enum SelectionEvent {
        MAX_CONTACTS_REACHED
    }
}
