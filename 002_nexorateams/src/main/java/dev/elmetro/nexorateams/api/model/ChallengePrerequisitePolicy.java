package dev.elmetro.nexorateams.api.model;

/** Unlock rules for challenges. */
public enum ChallengePrerequisitePolicy {
    /**
     * Required on every ChallengeDefinition; null is rejected there.
     */
    LEVEL_ONLY,
    ALL_PREVIOUS_DEFAULTS
}
