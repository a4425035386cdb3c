/*
 * Builds a fixed, read-only index of challenge definitions, keeping their given order and grouping
 * them by tier and progress source, and decides whether a team has unlocked a challenge. The
 * constructor rejects an empty list or a repeated id, so every id maps to exactly one definition.
 */
package dev.elmetro.nexorateams.core.challenge;

import dev.elmetro.nexorateams.api.model.ChallengeDefinition;
import dev.elmetro.nexorateams.api.model.ChallengePrerequisitePolicy;
import dev.elmetro.nexorateams.api.model.ChallengeProgressSource;
import dev.elmetro.nexorateams.api.model.ChallengeTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ChallengeCatalog {
    private final List<ChallengeDefinition> definitions;
    private final Map<String, ChallengeDefinition> byId;
    private final Map<ChallengeTier, List<ChallengeDefinition>> byTier;
    private final Map<ChallengeProgressSource, List<ChallengeDefinition>> bySource;

    public ChallengeCatalog(List<ChallengeDefinition> definitions) {
        Objects.requireNonNull(definitions, "definitions");
        if (definitions.isEmpty()) throw new ChallengeConfigurationException("Challenge catalog cannot be empty");
        // This copy fixes the order that sequential unlocking relies on, independent of later
        // changes to the caller's list.
        List<ChallengeDefinition> ordered = List.copyOf(definitions);
        Map<String, ChallengeDefinition> ids = new LinkedHashMap<>();
        Map<ChallengeTier, List<ChallengeDefinition>> tiers = new EnumMap<>(ChallengeTier.class);
        Map<ChallengeProgressSource, List<ChallengeDefinition>> sources = new EnumMap<>(ChallengeProgressSource.class);
        for (ChallengeDefinition definition : ordered) {
            if (ids.putIfAbsent(definition.id(), definition) != null) throw new ChallengeConfigurationException("Duplicate challenge id: " + definition.id());
            tiers.computeIfAbsent(definition.tier(), ignored -> new ArrayList<>()).add(definition);
            sources.computeIfAbsent(definition.progressSource(), ignored -> new ArrayList<>()).add(definition);
        }
        // Each group is frozen after building so callers of tier and source cannot alter the
        // shared lists.
        tiers.replaceAll((tier, values) -> List.copyOf(values));
        sources.replaceAll((source, values) -> List.copyOf(values));
        this.definitions = ordered;
        this.byId = Collections.unmodifiableMap(ids);
        this.byTier = Collections.unmodifiableMap(tiers);
        this.bySource = Collections.unmodifiableMap(sources);
    }

    public List<ChallengeDefinition> definitions() { return definitions; }
    /**
     * The lookup key is trimmed and lower-cased, so it matches only definitions whose stored id is
     * already in that form; a null id gives empty.
     */
    public Optional<ChallengeDefinition> find(String id) { return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id.trim().toLowerCase(Locale.ROOT))); }
    public ChallengeDefinition require(String id) { return find(id).orElseThrow(() -> new IllegalArgumentException("Unknown challenge: " + id)); }
    /**
     * A tier or source with no definitions gives an empty list rather than null.
     */
    public List<ChallengeDefinition> tier(ChallengeTier tier) { return byTier.getOrDefault(Objects.requireNonNull(tier, "tier"), List.of()); }
    public List<ChallengeDefinition> source(ChallengeProgressSource source) { return bySource.getOrDefault(Objects.requireNonNull(source, "source"), List.of()); }

    public boolean isUnlocked(ChallengeDefinition definition, int teamLevel, Set<String> completedIds) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(completedIds, "completed ids");
        if (!definition.enabled() || teamLevel < definition.unlockLevel()) return false;
        // LEVEL_ONLY definitions need just the enabled flag and level; any other policy also
        // requires every earlier definition in catalog order to be completed.
        if (definition.prerequisitePolicy() == ChallengePrerequisitePolicy.LEVEL_ONLY) return true;
        int index = definitions.indexOf(definition);
        if (index < 0) return false;
        // Example: for catalog order a, b, c, unlocking c needs both a and b in completedIds, even
        // if they sit in other tiers.
        for (int before = 0; before < index; before++) if (!completedIds.contains(definitions.get(before).id())) return false;
        return true;
    }
}
