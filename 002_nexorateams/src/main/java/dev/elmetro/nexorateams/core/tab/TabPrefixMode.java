/*
 * Selects how the team prefix reaches the player list; parse trims and ignores case, and null or
 * unknown text falls back to PLACEHOLDER, so " scoreboard_prefix " gives SCOREBOARD_PREFIX.
 */
package dev.elmetro.nexorateams.core.tab;

import java.util.Locale;

public enum TabPrefixMode {
    PLACEHOLDER,
    PLAYER_LIST_NAME,
    SCOREBOARD_PREFIX;

    public static TabPrefixMode parse(String value) {
        if (value == null) return PLACEHOLDER;
        try {
            return TabPrefixMode.valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PLACEHOLDER;
        }
    }

    public boolean modifiesPlayerListName() { return this == PLAYER_LIST_NAME; }

    public boolean usesScoreboardPrefix() { return this == SCOREBOARD_PREFIX; }
}
