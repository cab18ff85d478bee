/*
 * Maps a short device model code to a city zone by finding the code's position in the configured
 * model list and reading the time zone name at that position. toString gives those names back, and
 * any unmatched code or name gives UNKNOWN.
 */
package app.device.cmd;

import app.settings.WatchConfig;

public enum CityZone {
    UNKNOWN,
    LIMERICK_I,
    LIMERICK_II,
    TRALEE_I,
    TRALEE_II;

    public static CityZone fromCode(short code) {
        String id;
        short[] model = WatchConfig.INSTANCE.modelIds;
        String[] tZones = WatchConfig.INSTANCE.timeZoneIds;
        int index;
        for (index = 0; index < model.length ; index++) {
            if (code == model[index]) {
                break;
            }
        }
        // Reached when no model id equals the code, including when the list is empty.
        if (index == model.length) {
            return CityZone.UNKNOWN;
        }
        // The time zone list must be at least as long as the model list, since one index reads
        // both; e.g. a code matching modelIds[2] with timeZoneIds[2] "Tralee II" yields TRALEE_II.
        id = tZones[index];
        CityZone zone;
        switch (id) {
            case "Limerick":
                zone = LIMERICK_I;
                break;
            case "Limerick II":
                zone = LIMERICK_II;
                break;
            case "Tralee":
                zone = TRALEE_I;
                break;
            case "Tralee II":
                zone = TRALEE_II;
                break;
            default:
                zone = UNKNOWN;
        }
        return zone;
    }

    @Override
    public String toString() {
        String label;
        switch (this) {
            case LIMERICK_I:
                label = "Limerick";
                break;
            case LIMERICK_II:
                label = "Limerick II";
                break;
            case TRALEE_I:
                label = "Tralee";
                break;
            case TRALEE_II:
                label = "Tralee II";
                break;
            default:
                label = "";
        }
        return label;
    }
}
