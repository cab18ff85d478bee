package com.hp.models.cloudservicemodel;

import java.util.List;

/**
 * Firmware check response, bound by Gson: an "updates" list, each with a "revision" (a number in
 * text) and a "scope" ("SFW_REVISION" or another firmware scope).
 */
public class FirmwareCheckJSON {

    // "updates"
    public List<Update> updates;

    /**
     * Null when the response has no "updates" field.
     */
    public List<Update> getUpdates() {
        return updates;
    }

    //    "updates": [ { ... } ]
    public static class Update {
        // "revision"
        public String revision;
        // "scope"
        public String scope;

        public String getRevision() {
            return revision;
        }

        public String getScope() {
            return scope;
        }
    }
}
