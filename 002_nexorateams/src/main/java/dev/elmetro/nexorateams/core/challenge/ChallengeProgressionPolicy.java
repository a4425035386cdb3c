/*
 * Works out how one contribution changes a team's progress on a challenge and returns the status
 * with the progress before and after, without storing anything. Checks run in a fixed order:
 * disabled, locked, missing integration, already complete, then bad amount. A challenge that is
 * both disabled and locked therefore reports DISABLED.
 */
package dev.elmetro.nexorateams.core.challenge;

import dev.elmetro.nexorateams.api.model.ChallengeDefinition;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ChallengeProgressionPolicy {
    public enum Status {
        APPLIED,
        ALREADY_COMPLETE,
        LOCKED,
        DISABLED,
        INTEGRATION_UNAVAILABLE,
        INVALID_AMOUNT
    }

    /**
     * Any status other than APPLIED carries the clamped previous progress as both values and never
     * reports completion.
     */
    public record Decision(
            Status status,
            long previousProgress,
            long progress,
            boolean completionReached) {
    }

    public Decision evaluate(
            ChallengeCatalog catalog,
            ChallengeDefinition definition,
            int teamLevel,
            Set<String> completedIds,
            Set<String> availableIntegrations,
            long persistedProgress,
            long contribution) {
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(completedIds, "completed ids");
        Objects.requireNonNull(availableIntegrations, "available integrations");
        if (persistedProgress < 0L) {
            throw new IllegalArgumentException("persisted progress cannot be negative");
        }

        // Stored progress above the target is clamped, so 150 against a target of 100 reads as 100
        // and yields ALREADY_COMPLETE.
        final long previousProgress = Math.min(persistedProgress, definition.requiredProgress());
        if (!definition.enabled()) {
            return new Decision(Status.DISABLED, previousProgress, previousProgress, false);
        }
        if (!catalog.isUnlocked(definition, teamLevel, completedIds)) {
            return new Decision(Status.LOCKED, previousProgress, previousProgress, false);
        }
        // Both sides are upper-cased, so the required integration matches whatever letter case the
        // ids use.
        final Set<String> integrations = availableIntegrations.stream()
                .map(id -> id.toUpperCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        if (definition.requiredIntegration().isPresent()
                && !integrations.contains(definition.requiredIntegration().orElseThrow()
                .toUpperCase(Locale.ROOT))) {
            return new Decision(Status.INTEGRATION_UNAVAILABLE, previousProgress,
                    previousProgress, false);
        }
        if (previousProgress >= definition.requiredProgress()) {
            return new Decision(Status.ALREADY_COMPLETE, previousProgress, previousProgress, false);
        }
        if (contribution <= 0L) {
            return new Decision(Status.INVALID_AMOUNT, previousProgress, previousProgress, false);
        }

        // Only the remainder is accepted: target 100, previous 90 and contribution 25 accept 10,
        // progress becomes 100 and completionReached is true; the extra 15 is dropped.
        final long remaining = definition.requiredProgress() - previousProgress;
        final long accepted = Math.min(remaining, contribution);
        final long progress = previousProgress + accepted;
        return new Decision(Status.APPLIED, previousProgress, progress,
                progress == definition.requiredProgress());
    }
}
