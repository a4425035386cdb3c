/*
 * Chooses whether the prefix shows the team name or the tag; parse falls back to TEAM_NAME on null
 * or unknown text.
 */
package dev.elmetro.nexorateams.core.tab;

import java.util.Locale;

public enum TabPrefixValue {
    TEAM_NAME,
    TEAM_TAG;

    public static TabPrefixValue parse(String value) {
        if (value == null) return TEAM_NAME;
        try {
            return TabPrefixValue.valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return TEAM_NAME;
        }
    }

    public String select(String teamName, String teamTag) {
        // A null name or tag becomes an empty string, so callers can call isBlank on the result.
        return this == TEAM_TAG ? safe(teamTag) : safe(teamName);
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
