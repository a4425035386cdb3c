/*
 * Snapshot of one challenge's progress whose constructor rejects a null definition, a null
 * completedAt Optional and negative progress.
 */
package dev.elmetro.nexorateams.api.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public record ChallengeProgressView(
    ChallengeDefinition definition,
    long progress,
    boolean completed,
    boolean claimed,
    Optional<Instant> completedAt) {
    public ChallengeProgressView {
        definition = Objects.requireNonNull(definition, "definition");
        if (progress < 0L) {
            throw new IllegalArgumentException("progress cannot be negative");
        }
        completedAt = Objects.requireNonNull(completedAt, "completed at");
        // Claiming implies completion: claimed=true with completed=false throws, while completed
        // without claimed is allowed; completedAt is not checked against completed, so an empty
        // Optional may pair with completed=true.
        if (claimed && !completed) {
            throw new IllegalArgumentException("an incomplete challenge cannot be claimed");
        }
    }
}
