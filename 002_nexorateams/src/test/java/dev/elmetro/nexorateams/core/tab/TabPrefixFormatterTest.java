/*
 * Checks the tag markup TabPrefixFormatter emits: prefix wraps the team name or tag chosen in
 * TabPrefixSettings in the team colour and ends with a reset, or gives an empty string when
 * disabled or the chosen value is blank.
 */
package dev.elmetro.nexorateams.core.tab;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TabPrefixFormatterTest {
    private final TabPrefixFormatter formatter = new TabPrefixFormatter();

    private static TabPrefixSettings settings(boolean enabled, TabPrefixValue value, String format, boolean space) {
        return new TabPrefixSettings(enabled, TabPrefixMode.PLACEHOLDER, value, format, space, Set.of(),
                true, true, true, true, true, true);
    }

    @Test
    void prefixRendersTheChosenValueInTheTeamColourThenResets() {
        // With no format the value is coloured, an empty white segment follows, and the space flag
        // adds a trailing blank; hex colours come out upper-case.
        assertEquals("<#FF0000>Red</#FF0000><#FFFFFF></#FFFFFF><reset> ",
                formatter.prefix(settings(true, TabPrefixValue.TEAM_NAME, null, true), "Red", "RD", "#ff0000"));
        // A colour that is not hex, such as red, ends up as #9D4EDD.
        assertEquals("<#9D4EDD>[RD]</#9D4EDD><reset>", formatter.prefix(settings(true, TabPrefixValue.TEAM_TAG,
                "<team_color>[{team_value}]</team_color>", false), "Red", "RD", "red"));
        // A backslash in the name is doubled and < gets a backslash before it, while > is left as
        // is.
        assertEquals("a\\\\b\\<c><reset>",
                formatter.prefix(settings(true, TabPrefixValue.TEAM_NAME, "{team_name}", false), "a\\b<c>", "", "#FF0000"));
    }

    @Test
    void noPrefixWhenDisabledOrTheChosenValueIsBlank() {
        assertEquals("", formatter.prefix(settings(false, TabPrefixValue.TEAM_NAME, null, true), "Red", "RD", "#FF0000"));
        assertEquals("", formatter.prefix(settings(true, TabPrefixValue.TEAM_TAG, null, true), "Red", null, "#FF0000"));
    }

    @Test
    void coloredNameWrapsTheNameOrGivesNothingForABlankName() {
        assertEquals("<#00FF00>Green</#00FF00><reset>", formatter.coloredName("Green", " #00ff00 "));
        assertEquals("", formatter.coloredName(" ", "#00FF00"));
    }
}
