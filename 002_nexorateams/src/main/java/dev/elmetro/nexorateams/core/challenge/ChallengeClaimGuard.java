/*
 * Decides whether a team may collect a challenge reward and reserves each successful claim so it
 * pays once per team, challenge and cycle. Checks run in a fixed order and the reservation is
 * taken last, so a failed check leaves nothing reserved; reservations live in a concurrent set
 * shared by all callers.
 */
package dev.elmetro.nexorateams.core.challenge;

import dev.elmetro.nexorateams.api.model.ChallengeDefinition;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChallengeClaimGuard {
    public enum Status { CLAIMED, ALREADY_CLAIMED, INCOMPLETE, LOCKED, DISABLED, INTEGRATION_UNAVAILABLE }

    public record ClaimKey(UUID teamId, String challengeId, String cycleId) {
        public ClaimKey {
            Objects.requireNonNull(teamId, "team id");
            // Challenge ids are lower-cased so keys differing only in case are treated as the same
            // claim.
            challengeId = requireText(challengeId, "challenge id").toLowerCase(Locale.ROOT);
            cycleId = requireText(cycleId, "cycle id");
        }
    }

    public record Result(Status status, ClaimKey key, long experienceReward, BigDecimal bankReward) {}

    private final Set<ClaimKey> reservations = ConcurrentHashMap.newKeySet();

    public Result claim(ChallengeCatalog catalog, ChallengeDefinition definition, UUID teamId, String cycleId, long progress, int teamLevel, Set<String> completedIds, Set<String> availableIntegrations) {
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(teamId, "team id");
        Objects.requireNonNull(completedIds, "completed ids");
        Objects.requireNonNull(availableIntegrations, "available integrations");
        // Non-repeatable challenges share the fixed cycle "once", allowing one claim per team
        // ever, while repeatable ones need a non-blank cycle id.
        String effectiveCycle = definition.repeatable() ? requireText(cycleId, "cycle id") : "once";
        ClaimKey key = new ClaimKey(teamId, definition.id(), effectiveCycle);
        if (!definition.enabled()) return result(Status.DISABLED, key, definition);
        if (!catalog.isUnlocked(definition, teamLevel, completedIds)) return result(Status.LOCKED, key, definition);
        // The required integration name is matched ignoring case against the available ones.
        if (definition.requiredIntegration().isPresent() && availableIntegrations.stream().noneMatch(value -> value.equalsIgnoreCase(definition.requiredIntegration().orElseThrow()))) {
            return result(Status.INTEGRATION_UNAVAILABLE, key, definition);
        }
        if (progress < definition.requiredProgress()) return result(Status.INCOMPLETE, key, definition);
        // Set insertion is atomic, so of two concurrent claims with the same key only one gets
        // CLAIMED.
        if (!reservations.add(key)) return result(Status.ALREADY_CLAIMED, key, definition);
        return result(Status.CLAIMED, key, definition);
    }

    public boolean claimed(ClaimKey key) { return reservations.contains(Objects.requireNonNull(key, "key")); }

    private static Result result(Status status, ClaimKey key, ChallengeDefinition definition) {
        // Every result, refusals included, carries the definition's rewards, so the status alone
        // tells whether they apply.
        return new Result(status, key, definition.experienceReward(), definition.bankRewardOrZero());
    }
    private static String requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        String trimmed = value.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException(name + " cannot be blank");
        return trimmed;
    }
}
