package com.vendor.android.notifications.data.favorite;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One favourite contact as kept among the CONTACT filter entries: the contact's id and its 1-based
 * position in the favourites list, which goes to the watch as the contact's weight. The serialized
 * form is a small JSON object, so it round-trips and holds the id as its own field.
 */
public class FavoriteEntry {
    public String id;
    public int value;

    public FavoriteEntry(String id, int value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Parses what serialize() wrote. Any other text is taken as a bare contact id with weight 0.
     */
    public FavoriteEntry(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            id = json.getString("id");
            value = json.optInt("value", 0);
        } catch (JSONException | NullPointerException e) {
            id = serialized;
            value = 0;
        }
    }

    public String serialize() {
        try {
            return new JSONObject().put("id", id).put("value", value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
