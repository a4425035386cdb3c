/*
 * Replaces letters with small-caps glyphs from a fixed table while copying MiniMessage tags, %...%
 * placeholders and {...} placeholders verbatim. A single pass tracks whether it is inside one such
 * span and which character closes it; spans do not nest.
 */
package dev.elmetro.nexorateams.core.text;

import java.util.Map;

/** Decorative small-caps rendering. */
public final class SmallCapsFormatter {
    /**
     * Keys are lowercase letters only; q and x map to themselves, and characters outside the table
     * pass through unchanged.
     */
    private static final Map<Character, String> GLYPHS = Map.ofEntries(
            Map.entry('a', "\u1d00"), Map.entry('b', "\u0299"), Map.entry('c', "\u1d04"),
            Map.entry('d', "\u1d05"), Map.entry('e', "\u1d07"), Map.entry('f', "\ua730"),
            Map.entry('g', "\u0262"), Map.entry('h', "\u029c"), Map.entry('i', "\u026a"),
            Map.entry('j', "\u1d0a"), Map.entry('k', "\u1d0b"), Map.entry('l', "\u029f"),
            Map.entry('m', "\u1d0d"), Map.entry('n', "\u0274"), Map.entry('o', "\u1d0f"),
            Map.entry('p', "\u1d18"), Map.entry('q', "q"), Map.entry('r', "\u0280"),
            Map.entry('s', "\u0455"), Map.entry('t', "\u1d1b"), Map.entry('u', "\u1d1c"),
            Map.entry('v', "\u1d20"), Map.entry('w', "\u1d21"), Map.entry('x', "x"),
            Map.entry('y', "\u028f"), Map.entry('z', "\u1d22"));

    private SmallCapsFormatter() {}

    /** Converts text while preserving MiniMessage tags and placeholders. */
    public static String format(String input) {
        // Null returns null and an empty string returns itself.
        if (input == null || input.isEmpty()) return input;
        StringBuilder out = new StringBuilder(input.length());
        boolean placeholder = false;
        char placeholderEnd = '\0';
        int placeholderStart = -1;
        for (int i = 0; i < input.length(); i++) {
            char original = input.charAt(i);
            if (!placeholder && original == '<') { placeholder = true; placeholderEnd = '>'; }
            else if (!placeholder && original == '%') { placeholder = true; placeholderEnd = '%'; placeholderStart = i; }
            else if (!placeholder && original == '{') { placeholder = true; placeholderEnd = '}'; }

            // Lowercasing first lets A and a share one glyph; an opening delimiter is copied
            // unchanged because the span state is set before this append.
            char lowered = Character.toLowerCase(original);
            out.append(placeholder ? original : GLYPHS.getOrDefault(lowered, String.valueOf(original)));
            // A '%' placeholder is not closed by its own opening character
            if (placeholder && original == placeholderEnd && (placeholderEnd != '%' || i > placeholderStart)) {
                placeholder = false;
            }
        }
        // Example: "hi %p% {x}" converts h and i but keeps %p% and {x} as typed; an unclosed span
        // leaves the rest of the text unconverted.
        return out.toString();
    }
}
