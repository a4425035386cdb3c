/*
 * Immutable TAB prefix configuration whose constructor replaces a missing mode, value, format or
 * audience with a default; defaults() returns a disabled configuration.
 */
package dev.elmetro.nexorateams.core.tab;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public record TabPrefixSettings(
        boolean enabled,
        TabPrefixMode mode,
        TabPrefixValue value,
        String format,
        boolean spaceBetweenTeamAndPlayer,
        Set<String> showTo,
        boolean hideForPlayersWithoutTeam,
        boolean updateOnJoin,
        boolean updateOnTeamChange,
        boolean updateOnColorChange,
        boolean updateOnNameChange,
        boolean updateOnServerSwitch
) {
    public static final String DEFAULT_FORMAT = "<team_color>{team_value}</team_color><#FFFFFF> </#FFFFFF>";
    /**
     * A blank format falls back to DEFAULT_FORMAT, and showTo entries are uppercased into an
     * unmodifiable set, so all_players and ALL_PLAYERS collapse into one entry; a null or empty
     * set becomes ALL_PLAYERS.
     */
    public TabPrefixSettings { mode = mode == null ? TabPrefixMode.PLACEHOLDER : mode; value = value == null ? TabPrefixValue.TEAM_NAME : value; format = format == null || format.isBlank() ? DEFAULT_FORMAT : format; showTo = showTo == null || showTo.isEmpty() ? Set.of("ALL_PLAYERS") : showTo.stream().map(entry -> entry.toUpperCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet()); }
    public static TabPrefixSettings defaults() { return new TabPrefixSettings(false, TabPrefixMode.PLACEHOLDER, TabPrefixValue.TEAM_NAME, DEFAULT_FORMAT, true, Set.of("ALL_PLAYERS"), true, true, true, true, true, true); }
    /**
     * True only when enabled and the mode is PLAYER_LIST_NAME or SCOREBOARD_PREFIX.
     */
    public boolean directlyModifiesPlayerList() { return enabled && mode != TabPrefixMode.PLACEHOLDER; }
}
