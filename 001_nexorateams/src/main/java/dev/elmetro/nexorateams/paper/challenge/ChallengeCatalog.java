/*
 * Loads the challenge list from a YAML configuration and serves it as an immutable catalog. load
 * reads the "challenges" map list and turns each entry into a ChallengeDefinition numbered from 1
 * in file order. It rejects the whole file on a wrong count, a duplicate id or a tier out of
 * place, and only then does the private constructor build read-only lookups by id and by progress
 * source.
 */
package dev.elmetro.nexorateams.paper.challenge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public final class ChallengeCatalog {
    /**
     * load demands exactly this many entries; with ten per tier and five tiers, every ordinal
     * falls in exactly one tier block.
     */
    public static final int DEFAULT_CHALLENGE_COUNT = 50;
    private final List<ChallengeDefinition> definitions; private final Map<String, ChallengeDefinition> byId; private final Map<ChallengeDefinition.ProgressSource, List<ChallengeDefinition>> bySource;
    /**
     * Keeps the list in file order and indexes it twice. When called from load the ids are already
     * unique, so no put overwrites another, and each per-source list keeps file order before it is
     * copied read-only.
     */
    private ChallengeCatalog(final List<ChallengeDefinition> definitions) { this.definitions = List.copyOf(definitions); final Map<String, ChallengeDefinition> ids = new LinkedHashMap<>(); final Map<ChallengeDefinition.ProgressSource, List<ChallengeDefinition>> sources = new EnumMap<>(ChallengeDefinition.ProgressSource.class); for (final ChallengeDefinition definition : definitions) { ids.put(definition.id(), definition); sources.computeIfAbsent(definition.progressSource(), ignored -> new ArrayList<>()).add(definition); } this.byId = Map.copyOf(ids); final Map<ChallengeDefinition.ProgressSource, List<ChallengeDefinition>> immutable = new EnumMap<>(ChallengeDefinition.ProgressSource.class); sources.forEach((source, values) -> immutable.put(source, List.copyOf(values))); this.bySource = Map.copyOf(immutable); }
    /**
     * Optional fields default to a zero bank reward, integration "NONE", not repeatable, enabled,
     * and LEVEL_ONLY. unlock-level must fit an int or Math.toIntExact throws ArithmeticException.
     * Each entry is checked for a fresh id and for the tier its position demands before it is
     * added, so the first bad entry aborts the load.
     */
    public static ChallengeCatalog load(final FileConfiguration yaml) { final List<Map<?, ?>> entries = new ArrayList<>(yaml.getMapList("challenges")); if (entries.size() != DEFAULT_CHALLENGE_COUNT) throw new IllegalArgumentException("challenges.yml must define exactly " + DEFAULT_CHALLENGE_COUNT + " challenges, found " + entries.size()); final List<ChallengeDefinition> definitions = new ArrayList<>(entries.size()); final Set<String> ids = new HashSet<>(); final Map<ChallengeDefinition.Tier, Integer> tierCounts = new EnumMap<>(ChallengeDefinition.Tier.class); for (int index = 0; index < entries.size(); index++) { final Map<?, ?> entry = entries.get(index); final int ordinal = index + 1; final ChallengeDefinition definition = new ChallengeDefinition(ordinal, text(entry, "id"), text(entry, "display-name"), text(entry, "description"), ChallengeDefinition.Tier.parse(entry.get("tier")), number(entry, "required-progress"), number(entry, "xp-reward"), decimal(entry, "bank-reward", BigDecimal.ZERO), text(entry, "required-integration", "NONE"), bool(entry, "repeatable", false), bool(entry, "enabled", true), ChallengeDefinition.ProgressSource.parse(entry.get("progress-source")), text(entry, "anti-farming"), Math.toIntExact(number(entry, "unlock-level")), ChallengeDefinition.PrerequisitePolicy.parse(entry.containsKey("prerequisite-policy") ? entry.get("prerequisite-policy") : ChallengeDefinition.PrerequisitePolicy.LEVEL_ONLY)); if (!ids.add(definition.id())) throw new IllegalArgumentException("Duplicate challenge id: " + definition.id()); final ChallengeDefinition.Tier expected = expectedTier(ordinal); if (definition.tier() != expected) throw new IllegalArgumentException(definition.id() + " must be in tier " + expected + " at ordinal " + ordinal); tierCounts.merge(definition.tier(), 1, Integer::sum); definitions.add(definition); } for (final ChallengeDefinition.Tier tier : ChallengeDefinition.Tier.values()) if (tierCounts.getOrDefault(tier, 0) != 10) throw new IllegalArgumentException("Tier " + tier + " must contain exactly ten challenges"); return new ChallengeCatalog(definitions); }
    public List<ChallengeDefinition> definitions() { return definitions; }
    public ChallengeDefinition require(final String id) { final ChallengeDefinition value = byId.get(id); if (value == null) throw new IllegalArgumentException("Unknown challenge: " + id); return value; }
    /**
     * A source with no challenges gives an empty list, not null.
     */
    public List<ChallengeDefinition> forSource(final ChallengeDefinition.ProgressSource source) { return bySource.getOrDefault(source, List.of()); }
    /**
     * Ordinals 1–10 map to the first Tier constant, 11–20 to the second, and so on; ordinal 23
     * gives 22/10 = 2, which is HARD.
     */
    private static ChallengeDefinition.Tier expectedTier(final int ordinal) { return ChallengeDefinition.Tier.values()[(ordinal - 1) / 10]; }
    /**
     * Any non-null value is accepted as text through String.valueOf, so a number or boolean in the
     * YAML becomes a string.
     */
    private static String text(final Map<?, ?> map, final String key) { final Object value = map.get(key); if (value == null) throw new IllegalArgumentException("Missing challenge field: " + key); return String.valueOf(value); }
    private static String text(final Map<?, ?> map, final String key, final String fallback) { final Object value = map.get(key); return value == null ? fallback : String.valueOf(value); }
    /**
     * YAML numbers go through longValue, so 2.7 becomes 2; other values are parsed as text and
     * throw NumberFormatException unless they are integers.
     */
    private static long number(final Map<?, ?> map, final String key) { final Object value = map.get(key); if (value instanceof Number number) return number.longValue(); if (value == null) throw new IllegalArgumentException("Missing challenge field: " + key); return Long.parseLong(String.valueOf(value)); }
    /**
     * Goes through the value's string form, so a YAML 0.1 becomes BigDecimal 0.1 rather than the
     * binary expansion of the double.
     */
    private static BigDecimal decimal(final Map<?, ?> map, final String key, final BigDecimal fallback) { final Object value = map.get(key); return value == null ? fallback : new BigDecimal(String.valueOf(value)); }
    /**
     * Non-Boolean values go through Boolean.parseBoolean, so any text other than "true" (case
     * ignored) reads as false.
     */
    private static boolean bool(final Map<?, ?> map, final String key, final boolean fallback) { final Object value = map.get(key); if (value == null) return fallback; return value instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(value)); }
}
