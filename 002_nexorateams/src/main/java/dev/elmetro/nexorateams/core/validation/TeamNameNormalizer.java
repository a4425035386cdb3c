package dev.elmetro.nexorateams.core.validation;

/** Display and comparison forms of team, tag, home and warp names. */
public final class TeamNameNormalizer {
    private TeamNameNormalizer() {}

    /**
     * The stored form: control characters are dropped, every run of whitespace becomes one space
     * and the ends are trimmed. Case and emoji are kept, and the result is never longer than the
     * input. Null gives "".
     */
    public static String display(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length());
        boolean space = false;
        for (int i = 0; i < raw.length(); ) {
            int codePoint = raw.codePointAt(i);
            i += Character.charCount(codePoint);
            // Whitespace is tested first because tab and line breaks are control characters too.
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                space = out.length() > 0;
            } else if (Character.getType(codePoint) != Character.CONTROL) {
                if (space) out.append(' ');
                space = false;
                out.appendCodePoint(codePoint);
            }
        }
        return out.toString();
    }

    /**
     * The comparison key: letters and digits only, each folded to lower case on its own, so the
     * key is the same before and after upper-casing and never longer than the input. Null gives "".
     */
    public static String normalize(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        value.codePoints()
                .filter(Character::isLetterOrDigit)
                .map(codePoint -> Character.toLowerCase(Character.toUpperCase(codePoint)))
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    /** Edit distance (insert, delete, substitute, each costing 1) counted in code points. */
    public static int levenshtein(String a, String b) {
        int[] left = (a == null ? "" : a).codePoints().toArray();
        int[] right = (b == null ? "" : b).codePoints().toArray();
        int[] previous = new int[right.length + 1];
        int[] current = new int[right.length + 1];
        for (int j = 0; j <= right.length; j++) previous[j] = j;
        for (int i = 1; i <= left.length; i++) {
            current[0] = i;
            for (int j = 1; j <= right.length; j++) {
                int substitution = previous[j - 1] + (left[i - 1] == right[j - 1] ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[right.length];
    }
}
