/*
 * Part of the local replacement of the cloud (see CloudServer): the world-clock city search that
 * GetNodeRequest asks and WorldClockSearchService parses. The places are the cities of the JDK's
 * time-zone data ("Europe/Paris" is Paris, in Europe); offsets and daylight-saving dates come
 * from the zone's real rules for the current year. The standard offset and the daylight shift
 * are in seconds; daylight start is the local standard time of the change and end the local
 * daylight time of the change back.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class TimeZonePlaces {

    static final int MAX_RESULTS = 25;

    /** The city zones, sorted; a place's id is its index + 1. */
    static final List<String> ZONES = new ArrayList<>();

    static {
        for (String id : ZoneId.getAvailableZoneIds()) {
            if (id.matches("(Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_/\\-]+")) {
                ZONES.add(id);
            }
        }
        Collections.sort(ZONES);
    }

    static JsonArray search(String query, long now) {
        JsonArray result = new JsonArray();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < ZONES.size() && result.size() < MAX_RESULTS && !q.isEmpty(); i++) {
            if (city(ZONES.get(i)).toLowerCase(Locale.ROOT).contains(q)) {
                result.add(place(i + 1, now));
            }
        }
        return result;
    }

    static JsonArray byId(String id, long now) {
        JsonArray result = new JsonArray();
        if (id.matches("\\d{1,6}") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= ZONES.size()) {
            result.add(place(Integer.parseInt(id), now));
        }
        return result;
    }

    static String city(String zone) {
        return zone.substring(zone.lastIndexOf('/') + 1).replace('_', ' ');
    }

    static JsonObject place(int id, long now) {
        String zone = ZONES.get(id - 1);
        String[] parts = zone.split("/");
        ZoneRules rules = ZoneId.of(zone).getRules();
        Instant at = Instant.ofEpochMilli(now);

        JsonObject dst = new JsonObject();
        ZoneOffsetTransition start = null, end = null;
        int year = LocalDateTime.ofInstant(at, ZoneOffset.UTC).getYear();
        Instant from = LocalDateTime.of(year, 1, 1, 0, 0).toInstant(ZoneOffset.UTC);
        for (ZoneOffsetTransition t = rules.nextTransition(from); t != null
                && t.getInstant().isBefore(from.plusSeconds(366L * 86400)); t = rules.nextTransition(t.getInstant())) {
            // a daylight-saving change keeps the standard offset
            if (rules.getStandardOffset(t.getInstant()).equals(rules.getStandardOffset(t.getInstant().minusSeconds(1)))) {
                if (t.isGap() && start == null) {
                    start = t;
                } else if (t.isOverlap() && end == null) {
                    end = t;
                }
            }
        }
        if (start != null && end != null) {
            dst.addProperty("curoffset", start.getDuration().getSeconds());
            dst.add("start", fields(start.getDateTimeBefore()));
            dst.add("end", fields(end.getDateTimeBefore()));
        } else {
            dst.addProperty("curoffset", 0);
        }

        JsonObject offsets = new JsonObject();
        offsets.addProperty("base", rules.getStandardOffset(at).getTotalSeconds());
        JsonObject zoneJson = new JsonObject();
        zoneJson.addProperty("id", zone);
        zoneJson.add("offsets", offsets);
        zoneJson.add("dst", dst);
        JsonObject time = new JsonObject();
        time.add("zone", zoneJson);

        JsonObject country = new JsonObject();
        country.addProperty("name", parts[0]);
        JsonObject place = new JsonObject();
        place.addProperty("id", String.valueOf(id));
        place.addProperty("name", city(zone));
        place.addProperty("state", parts.length > 2 ? parts[1].replace('_', ' ') : "");
        place.add("country", country);
        place.add("time", time);
        JsonObject entry = new JsonObject();
        entry.add("place", place);
        return entry;
    }

    static JsonObject fields(LocalDateTime t) {
        JsonObject o = new JsonObject();
        o.addProperty("year", t.getYear());
        o.addProperty("month", t.getMonthValue());
        o.addProperty("day", t.getDayOfMonth());
        o.addProperty("hour", t.getHour());
        o.addProperty("minute", t.getMinute());
        o.addProperty("second", t.getSecond());
        return o;
    }
}
