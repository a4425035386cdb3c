/*
 * Builds MiniMessage strings for a team's player-list prefix and colored name, putting a
 * normalized hex color and escaped team text into a configurable format. prefix picks name or tag
 * through the settings, fills the template, trims trailing visible spaces before closing tags,
 * then appends a reset and an optional space.
 */
package dev.elmetro.nexorateams.core.tab;

import java.util.Locale;
import java.util.regex.Pattern;

/** Formatting utilities for TAB prefixes. */
public final class TabPrefixFormatter {

    private static final String FALLBACK_HEX = "#9D4EDD";
    private static final Pattern HEX = Pattern.compile("#[0-9A-Fa-f]{6}");

    /** Renders the full player-list prefix, including the trailing separator reset/space. */
    public String prefix(TabPrefixSettings settings, String teamName, String teamTag, String colorHex) {
        if (settings == null || !settings.enabled()) return "";
        String value = settings.value().select(teamName, teamTag);
        if (value.isBlank()) return "";

        // Color tags are replaced before the text placeholders, and team text is escaped so a '<'
        // in it shows literally instead of opening a tag.
        String hex = normalizeHex(colorHex);
        String rendered = settings.format()
                .replace("<team_color>", "<" + hex + ">")
                .replace("</team_color>", "</" + hex + ">")
                .replace("{team_name}", escapeMiniMessage(teamName))
                .replace("{team_tag}", escapeMiniMessage(teamTag))
                .replace("{team_value}", escapeMiniMessage(value));
        // With the default format and value Red in #FF0000 this yields
        // <#FF0000>Red</#FF0000><#FFFFFF></#FFFFFF>, dropping the space inside the white tag.
        rendered = trimTrailingVisibleWhitespace(rendered);
        return rendered + "<reset>" + (settings.spaceBetweenTeamAndPlayer() ? " " : "");
    }

    /** Renders the team name, rather than its tag, in the team color. */
    public String coloredName(String teamName, String colorHex) {
        if (teamName == null || teamName.isBlank()) return "";
        String hex = normalizeHex(colorHex);
        return "<" + hex + ">" + escapeMiniMessage(teamName) + "</" + hex + "><reset>";
    }

    public String normalizeHex(String colorHex) {
        String candidate = colorHex == null ? "" : colorHex.strip();
        // Only an exact #RRGGBB after stripping is kept, uppercased: " #ab12cd " becomes #AB12CD,
        // while ab12cd or null get the fallback.
        return HEX.matcher(candidate).matches() ? candidate.toUpperCase(Locale.ROOT) : FALLBACK_HEX;
    }

    /** Removes spaces from the visible tail only, preserving closing MiniMessage tags. */
    static String trimTrailingVisibleWhitespace(String value) {
        String remaining = value == null ? "" : value.stripTrailing();
        StringBuilder closingTags = new StringBuilder();
        // Peels closing tags off the end one at a time, stripping spaces each time, and stops at
        // the first trailing tag that is not a closing tag.
        while (remaining.endsWith(">")) {
            int start = remaining.lastIndexOf('<');
            if (start < 0 || start + 2 >= remaining.length() || remaining.charAt(start + 1) != '/') {
                break;
            }
            closingTags.insert(0, remaining.substring(start));
            remaining = remaining.substring(0, start).stripTrailing();
        }
        return remaining + closingTags;
    }

    private static String escapeMiniMessage(String value) {
        // Backslashes are doubled first so the backslash added before each '<' is not doubled
        // again.
        return value == null || value.isEmpty() ? "" : value
                .replace("\\", "\\\\")
                .replace("<", "\\<");
    }
}
