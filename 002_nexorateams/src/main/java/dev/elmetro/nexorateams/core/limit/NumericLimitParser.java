/*
 * Turns strings into optional non-negative limits no greater than hardCap. highestPositive scans
 * granted permission keys that share a prefix and keeps the largest numeric suffix, and metadata
 * parses one value under the same digit rule.
 */
package dev.elmetro.nexorateams.core.limit;

import java.util.Map;
import java.util.OptionalInt;

/** Parses numeric limits from permission nodes and metadata values. */
public final class NumericLimitParser {
    private NumericLimitParser() {
    }

    public static OptionalInt highestPositive(Map<String, Boolean> permissions, String prefix, int hardCap) {
        int best = -1;
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            // Entries mapped to false or null are skipped, as are keys without the prefix.
            if (!Boolean.TRUE.equals(entry.getValue()) || !entry.getKey().startsWith(prefix)) continue;
            String suffix = entry.getKey().substring(prefix.length());
            // One to nine digits always fits an int, and an empty, signed or spaced suffix is
            // rejected. For example, prefix p. with key p.12 yields 12.
            if (!suffix.matches("[0-9]{1,9}")) continue;
            try {
                int value = Integer.parseInt(suffix);
                if (value >= 0 && value <= hardCap) best = Math.max(best, value);
            } catch (NumberFormatException ignored) {
            }
        }
        // -1 means no suffix in range was found.
        return best < 0 ? OptionalInt.empty() : OptionalInt.of(best);
    }

    public static OptionalInt metadata(String value, int hardCap) {
        if (value == null || !value.matches("[0-9]{1,9}")) return OptionalInt.empty();
        try {
            int parsed = Integer.parseInt(value);
            return parsed <= hardCap ? OptionalInt.of(parsed) : OptionalInt.empty();
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }
}
