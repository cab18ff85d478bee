/*
 * Part of the local replacement of the cloud (see CloudServer): what it keeps per account. The
 * registered nodes and their references (DeviceRegistrationRequest, DeleteNodeRequest), the
 * profile items and step counts posted (ProfileUpdateRequest) and the queries on them
 * (EventQueryRequest), the legal-document answers (PostLegalDocsRequest, kept as a PREFERENCES
 * item) and the firmware catalogue answering SignedPostRequest.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class CloudRecords {

    /** Latest firmware per watch hardware platform: {software revision, comm revision}. */
    static final Map<String, String[]> CATALOGUE = new HashMap<>();

    static {
        CATALOGUE.put("Limerick", new String[]{"1.92", "1.08"});
        CATALOGUE.put("Limerick II", new String[]{"3.05", "1.31"});
        CATALOGUE.put("Tralee", new String[]{"2.14", "1.31"});
        CATALOGUE.put("Tralee II", new String[]{"2.40", "1.12"});
    }

    static final List<String> DATA_TYPES = Arrays.asList("text/plain", "application/json",
            "scamall/integer", "scamall/float", "scamall/legaldocstatus");

    static final class Node {
        String self, account, reference, profile;
    }

    final CloudServer server;
    /** Nodes by node id. */
    final Map<String, Node> nodes = new HashMap<>();
    /** Profile items by account, each with its reference ("ref"), status and "posted" time. */
    final Map<String, List<JsonObject>> items = new HashMap<>();
    int nextReference = 1;

    CloudRecords(CloudServer server) {
        this.server = server;
    }

    /** Registers (or, for DELETE, removes) the nodes of the request; each gets a status and a reference. */
    JsonObject nodes(String account, JsonArray request, boolean remove) {
        JsonArray reply = new JsonArray();
        for (JsonElement element : request) {
            JsonObject node = element.getAsJsonObject();
            String self = node.has("self") ? node.get("self").getAsString() : "";
            Node known = nodes.get(self);
            JsonObject host = node.has("profile") && node.getAsJsonObject("profile").has("host")
                    ? node.getAsJsonObject("profile").getAsJsonObject("host") : null;
            String code;
            if (known != null && !known.account.equals(account)) {
                code = "REJECTED_UNAUTH";
            } else if (remove) {
                code = known == null ? "REJECTED" : "OK";
                if (known != null) {
                    nodes.remove(self);
                }
            } else if (self.isEmpty() || host == null || !host.has("hw_platform")) {
                code = "REJECTED";
            } else if (known == null) {
                known = new Node();
                known.self = self;
                known.account = account;
                known.reference = String.format("ref-%06d", nextReference++);
                known.profile = node.get("profile").toString();
                nodes.put(self, known);
                code = "ACCEPTED";
            } else {
                code = known.profile.equals(node.get("profile").toString()) ? "ACCEPTED" : "ACCEPTED_UPD";
                known.profile = node.get("profile").toString();
            }
            JsonObject status = new JsonObject();
            status.addProperty("code", code);
            if (code.startsWith("ACCEPTED") || code.equals("OK")) {
                status.addProperty("reference", known.reference);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("self", self);
            if (node.has("profile")) {
                answer.add("profile", node.get("profile"));
            }
            answer.add("status", status);
            reply.add(answer);
        }
        JsonObject result = new JsonObject();
        result.add("nodes", reply);
        return result;
    }

    /** Stores the posted items; each comes back with its status (code 0 or the reason it was refused). */
    JsonArray postProfile(String account, JsonArray posted) {
        JsonArray reply = new JsonArray();
        for (JsonElement element : posted) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            int code = 0;
            String message = "OK";
            if (!item.has("value") || item.get("value").isJsonNull()) {
                code = -100;
                message = "EmptyAttribute";
            } else if (!item.has("scope") || !item.has("timeref")) {
                code = -300;
                message = "AttributeMissing";
            } else if (item.has("datatype") && !DATA_TYPES.contains(item.get("datatype").getAsString())) {
                code = -101;
                message = "UnverifiedDataType";
            } else if (item.has("device") && !ownNode(account, item.get("device").getAsString())) {
                code = -201;
                message = "DeviceNotAllowed";
            }
            JsonObject status = new JsonObject();
            status.addProperty("code", code);
            status.addProperty("msg", message);
            if (code == 0) {
                item.addProperty("ref", String.format("item-%06d", nextReference++));
                item.addProperty("posted", server.now());
                items.computeIfAbsent(account, a -> new ArrayList<>()).add(item);
            }
            item.add("status", status);
            reply.add(item);
        }
        return reply;
    }

    /** The account's items that match the path filters (device, scope, key) and the posted/time ranges. */
    JsonArray query(String account, Map<String, String> filters, Map<String, String> auth) {
        JsonArray reply = new JsonArray();
        for (JsonObject item : items.getOrDefault(account, new ArrayList<>())) {
            boolean match = true;
            for (Map.Entry<String, String> filter : filters.entrySet()) {
                match &= item.has(filter.getKey()) && item.get(filter.getKey()).getAsString().equals(filter.getValue());
            }
            match &= within(item.get("posted").getAsLong(), auth.get("postedfrom"), auth.get("postedto"));
            match &= within(item.get("timeref").getAsLong(), auth.get("timefrom"), auth.get("timeto"));
            if (match) {
                reply.add(item);
            }
        }
        return reply;
    }

    static boolean within(long time, String from, String to) {
        return (from == null || time >= Long.parseLong(from)) && (to == null || time <= Long.parseLong(to));
    }

    /** Keeps the answers as the account's "legaldocs" PREFERENCES item for the device, replacing the last one. */
    JsonObject postLegalDocs(String account, JsonObject posted) {
        if (!posted.has("value") || !posted.get("value").isJsonArray() || !"legaldocs".equals(str(posted, "key"))
                || !"PREFERENCES".equals(str(posted, "scope"))) {
            return CloudServer.json("error", "expected the legaldocs PREFERENCES item");
        }
        for (JsonElement doc : posted.getAsJsonArray("value")) {
            String status = str(doc.getAsJsonObject(), "status");
            if (!doc.getAsJsonObject().has("version") || !("AGREE".equals(status) || "DISAGREE".equals(status))) {
                return CloudServer.json("error", "each document needs a version and AGREE or DISAGREE");
            }
        }
        List<JsonObject> list = items.computeIfAbsent(account, a -> new ArrayList<>());
        for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) {
            JsonObject item = it.next();
            if ("legaldocs".equals(str(item, "key")) && String.valueOf(str(item, "device")).equals(String.valueOf(str(posted, "device")))) {
                it.remove();
            }
        }
        JsonObject item = posted.deepCopy();
        item.addProperty("timeref", server.now());
        item.addProperty("posted", server.now());
        JsonObject status = new JsonObject();
        status.addProperty("code", 0);
        item.addProperty("ref", String.format("item-%06d", nextReference++));
        item.add("status", status);
        list.add(item);
        return item;
    }

    /** The updates newer than the watch's revisions, from the catalogue entry of its platform. */
    JsonObject firmwareCheck(String account, JsonObject request) {
        Node watch = null;
        for (Node node : nodes.values()) {
            if (node.account.equals(account) && node.reference.equals(str(request, "reference"))) {
                watch = node;
            }
        }
        if (watch == null) {
            return CloudServer.json("error", "no registered node with this reference");
        }
        JsonObject profile = JsonParser.parseString(watch.profile).getAsJsonObject();
        String[] latest = CATALOGUE.get(str(profile.getAsJsonObject("host"), "hw_platform"));
        if (latest == null) {
            return CloudServer.json("error", "no firmware for this hardware platform");
        }
        JsonObject state = request.has("profile") ? request.getAsJsonObject("profile").getAsJsonObject("state") : new JsonObject();
        JsonArray updates = new JsonArray();
        String[] scopes = {"SFW_REVISION", "COMM_REVISION"};
        String[] fields = {"sfw_revision", "comm_revision"};
        for (int i = 0; i < 2; i++) {
            String current = state == null ? null : str(state, fields[i]);
            if (current != null && Double.parseDouble(latest[i]) > Double.parseDouble(current)) {
                JsonObject update = new JsonObject();
                update.addProperty("revision", latest[i]);
                update.addProperty("scope", scopes[i]);
                updates.add(update);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("updates", updates);
        return reply;
    }

    boolean ownNode(String account, String self) {
        Node node = nodes.get(self);
        return node != null && node.account.equals(account);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
