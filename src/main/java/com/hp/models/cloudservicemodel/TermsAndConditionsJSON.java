/*
 * Plain data holders for a terms-and-conditions response, nested as Term holding Documents and
 * Latest, Latest holding Checkbox and Title, and Checkbox holding Link. There is no logic beyond
 * getters and a few setters. Field names follow the JSON keys noted in the comments, so a
 * field-based JSON binder can fill them through the public fields and implicit no-argument
 * constructors. List fields start as empty ArrayLists, so their getters return an empty list
 * rather than null until something assigns them. The value and latest fields start null.
 */
package com.hp.models.cloudservicemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Model classes for the JSON terms-and-conditions response: a "value" list of terms,
 * each with "documents" and a "latest" object holding "checkbox" and "title" lists.
 */
public class TermsAndConditionsJSON {

    // {a list of term objects}
    public List<Term> value;

    /**
     * Null until setValue or a parser assigns the list, so callers must check it before iterating.
     */
    public List<Term> getValue() {
        return value;
    }

    public void setValue(List<Term> value) {
        this.value = value;
    }

    //    "documents":
    public static class Documents {
        // "en", "en-gb", "ja", ...
        public String language;
        /**
         * Paired with the language field of the same entry and stored as given, without any
         * validation.
         */
        public String url;

        public String getLanguage() {
            return language;
        }

        public String getUrl() {
            return url;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    //    "link":
    public static class Link {
        // "tag"
        public String tag;
        // "text"
        public String text;
        // "url"
        public String url;

        /**
         * Link exposes getters only, so its fields can only be filled by direct assignment or
         * reflection, not through setters.
         */
        public String getTag() {
            return tag;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }
    }

    //    "title":
    public static class Title {
        public String language;
        public String text;

        public String getLanguage() {
            return language;
        }

        public String getText() {
            return text;
        }

    }

    //     "checkbox":
    public static class Checkbox {
        // "checked": false,
        public boolean checked;

        // "language": "en",
        public String language;

        // "text"
        public String text;

        /**
         * Initialised empty so getLink does not return null unless the field is replaced. getLink
         * hands out this same list, so changes made through it change the Checkbox.
         */
        public List<Link> link = new ArrayList<Link>();


        public boolean getChecked() {
            return checked;
        }

        public String getLanguage() {
            return language;
        }

        public List<Link> getLink() {
            return link;
        }

        public String getText() {
            return text;
        }
    }

    //      "latest":
    public static class Latest {
        //          "datapause": boolean
        public boolean datapause;

        //          "published": number
        public long published;

        //          "version": number
        public int version;

        /**
         * Both lists start empty, and their getters return these same list objects, not copies.
         */
        public List<Checkbox> checkbox = new ArrayList<Checkbox>();
        public List<Title> title = new ArrayList<Title>();

        public List<Checkbox> getCheckbox() {
            return checkbox;
        }

        public boolean getDataPause() {
            return datapause;
        }

        public long getPublished() {
            return published;
        }

        public List<Title> getTitle() {
            return title;
        }

        public int getVersion() {
            return version;
        }
    }

    // 1 term structure in the JSON response
    public static class Term {
        // "id"
        public String id;
        // "label"
        public String label;
        // "status"
        public String status;
        // "at"
        public long at;
        // "version"
        public int version;
        // "update"
        public boolean update;

        /**
         * Starts empty; setDocuments replaces the list outright and accepts null.
         */
        public List<Documents> documents = new ArrayList<Documents>();
        /**
         * Null until set, so callers of getLatest must check it before reading its checkbox or
         * title lists.
         */
        public Latest latest;

        public long getAt() {
            return at;
        }

        public List<Documents> getDocuments() {
            return documents;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public Latest getLatest() {
            return latest;
        }

        public String getStatus() {
            return status;
        }

        public boolean getUpdate() {
            return update;
        }

        public int getVersion() {
            return version;
        }

        public void setDocuments(List<Documents> documents) {
            this.documents = documents;
        }

        public void setLatest(Latest latest) {
            this.latest = latest;
        }

        /**
         * Unlike the other scalar fields of Term, update has a setter, so the flag can be changed
         * after the object is filled.
         */
        public void setUpdate(boolean up) {
            update = up;
        }
    }
}
