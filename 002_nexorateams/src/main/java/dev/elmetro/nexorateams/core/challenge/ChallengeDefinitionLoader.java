/*
 * Builds a ChallengeCatalog either from ready-made maps or from YAML-like text read line by line.
 * The text path collects each list item under a top-level challenges: key into a flat map of
 * string values, then passes the list to loadEntries, which converts each map with read.
 * Indentation inside an item is ignored, so every non-dash line becomes another scalar of the
 * current item. Field helpers look up keys after read lowercases them, and every failure ends as a
 * ChallengeConfigurationException.
 */
package dev.elmetro.nexorateams.core.challenge;

import dev.elmetro.nexorateams.api.model.ChallengeAntiFarmingPolicy;
import dev.elmetro.nexorateams.api.model.ChallengeDefinition;
import dev.elmetro.nexorateams.api.model.ChallengePrerequisitePolicy;
import dev.elmetro.nexorateams.api.model.ChallengeProgressSource;
import dev.elmetro.nexorateams.api.model.ChallengeTier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ChallengeDefinitionLoader {
    /**
     * A failure in one entry, including the unchecked exceptions the field helpers throw, is
     * rethrown with the entry's position counted from 1, so a bad third map reports position 3
     * with the field message as its cause.
     */
    public ChallengeCatalog loadEntries(List<? extends Map<?, ?>> entries) {
        if (entries == null) {
            throw new ChallengeConfigurationException("Missing challenges list");
        }
        final List<ChallengeDefinition> definitions = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) {
            final Map<?, ?> entry = entries.get(index);
            try {
                definitions.add(read(entry));
            } catch (RuntimeException exception) {
                throw new ChallengeConfigurationException("Invalid challenge definition at position " + (index + 1), exception);
            }
        }
        return new ChallengeCatalog(definitions);
    }

    /**
     * The reader wraps source in try-with-resources, so source is closed on return. Lines before
     * the challenges: header are skipped, and the first later line at column 0 ends the section,
     * so top-level keys after it are ignored.
     */
    public ChallengeCatalog load(Reader source) {
        final List<Map<String, Object>> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            boolean challenges = false;
            Map<String, Object> current = null;
            while ((line = reader.readLine()) != null) {
                line = stripComment(line);
                if (line.isBlank()) continue;
                final int indent = indentation(line);
                final String trimmed = line.trim();
                if (!challenges) {
                    // The header only counts at column 0 with nothing after the colon, so an
                    // indented header or challenges: [] does not open the section.
                    challenges = indent == 0 && trimmed.equals("challenges:");
                    continue;
                }
                if (indent == 0) break;
                // A dash starts a new entry and the rest of that line is its first pair, so - id:
                // mine_1 yields {id=mine_1}.
                if (trimmed.startsWith("- ")) {
                    current = new LinkedHashMap<>();
                    entries.add(current);
                    putScalar(current, trimmed.substring(2));
                } else if (current != null) {
                    putScalar(current, trimmed);
                }
            }
        } catch (IOException exception) {
            throw new ChallengeConfigurationException("Could not read challenge definitions", exception);
        }
        return loadEntries(entries);
    }

    /**
     * Keys are lowercased, so ID and id both match; if a map holds both, the one visited later
     * wins.
     */
    private ChallengeDefinition read(Map<?, ?> raw) {
        final Map<String, Object> values = new LinkedHashMap<>();
        raw.forEach((key, value) -> values.put(String.valueOf(key).toLowerCase(Locale.ROOT), value));
        // An integration of NONE in any letter case becomes an empty Optional, and a zero bank
        // reward is likewise stored as absent.
        final String requiredIntegration = requiredString(values, "required-integration");
        final BigDecimal bankReward = decimal(values, "bank-reward");
        // unlock-level goes through toIntExact, so a value above the int range throws
        // ArithmeticException, which loadEntries wraps.
        return new ChallengeDefinition(
                requiredString(values, "id"),
                requiredString(values, "display-name"),
                requiredString(values, "description"),
                enumeration(ChallengeTier.class, values, "tier"),
                positiveLong(values, "required-progress"),
                positiveLong(values, "xp-reward"),
                bankReward.signum() == 0 ? Optional.empty() : Optional.of(bankReward),
                requiredIntegration.equalsIgnoreCase("NONE") ? Optional.empty() : Optional.of(requiredIntegration),
                bool(values, "repeatable"),
                bool(values, "enabled"),
                enumeration(ChallengeProgressSource.class, values, "progress-source"),
                enumeration(ChallengeAntiFarmingPolicy.class, values, "anti-farming"),
                Math.toIntExact(positiveLong(values, "unlock-level")),
                enumeration(ChallengePrerequisitePolicy.class, values, "prerequisite-policy"));
    }

    /**
     * The value passes through String.valueOf before trimming, so a key mapped to null yields the
     * text null, while an empty or all-space value is rejected.
     */
    private static String requiredString(Map<String, Object> values, String key) {
        if (!values.containsKey(key)) throw new ChallengeConfigurationException("Missing required field: " + key);
        final String value = String.valueOf(values.get(key)).trim();
        if (value.isEmpty()) throw new ChallengeConfigurationException("Blank required field: " + key);
        return value;
    }

    /**
     * BigDecimal parsing accepts 5.0 or 1e3, giving 5 and 1000, while longValueExact rejects 5.5
     * or values past the long range; zero and negatives share the same message through the catch.
     */
    private static long positiveLong(Map<String, Object> values, String key) {
        try {
            final long value = new BigDecimal(requiredString(values, key)).longValueExact();
            if (value <= 0L) throw new NumberFormatException("not positive");
            return value;
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new ChallengeConfigurationException(key + " must be a positive whole number", exception);
        }
    }

    private static BigDecimal decimal(Map<String, Object> values, String key) {
        try {
            final BigDecimal value = new BigDecimal(requiredString(values, key));
            if (value.signum() < 0) throw new NumberFormatException("negative");
            return value;
        } catch (NumberFormatException exception) {
            throw new ChallengeConfigurationException(key + " must be a non-negative decimal", exception);
        }
    }

    /**
     * Only true or false in any case pass; yes, 1 or on fail.
     */
    private static boolean bool(Map<String, Object> values, String key) {
        final String value = requiredString(values, key);
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new ChallengeConfigurationException(key + " must be true or false");
    }

    private static <E extends Enum<E>> E enumeration(Class<E> type, Map<String, Object> values, String key) {
        // Dashes and spaces become underscores before the lookup, so anti farming and anti-farming
        // both become ANTI_FARMING; the error shows the normalised text.
        final String value = requiredString(values, key).replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException exception) {
            throw new ChallengeConfigurationException("Unknown " + key + ": " + value, exception);
        }
    }

    /**
     * The first colon splits the pair, so url: a:b keeps a:b as the value; a missing or leading
     * colon is rejected, and an empty value is stored as an empty string.
     */
    private static void putScalar(Map<String, Object> target, String expression) {
        final int separator = expression.indexOf(':');
        if (separator < 1) throw new ChallengeConfigurationException("Expected key: value but got: " + expression);
        final String key = expression.substring(0, separator).trim();
        final String value = expression.substring(separator + 1).trim();
        target.put(key, unquote(value));
    }

    /**
     * One pair of matching outer quotes is removed, so 'Bob' becomes Bob; a lone or mismatched
     * quote is kept.
     */
    private static String unquote(String value) {
        if (value.length() >= 2) {
            final char end = value.charAt(value.length() - 1);
            final char start = value.charAt(0);
            if ((start == '\'' && end == '\'') || (start == '"' && end == '"')) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Only spaces are counted, so a tab-indented line measures 0 and ends the challenges section
     * in load.
     */
    private static int indentation(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') count++;
        return count;
    }

    /**
     * count: 5 # note becomes count: 5 plus a trailing space that later trimming removes, while
     * name: A#1 is kept whole.
     */
    private static String stripComment(String line) {
        boolean single = false;
        boolean dual = false;
        for (int index = 0; index < line.length(); index++) {
            final char value = line.charAt(index);
            // A quote opens only at the start of a word, so an apostrophe inside a plain value
            // such as "Bob's" is not taken as one.
            final boolean opens = index == 0 || Character.isWhitespace(line.charAt(index - 1));
            if (value == '\'' && !dual && (single || opens)) single = !single;
            else if (value == '"' && !single && (dual || opens)) dual = !dual;
            else if (value == '#' && !single && !dual && opens) {
                return line.substring(0, index);
            }
        }
        return line;
    }
}
