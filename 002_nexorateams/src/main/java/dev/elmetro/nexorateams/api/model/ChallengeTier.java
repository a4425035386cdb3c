/*
 * Difficulty tiers each carrying a default unlock level, from 1 for EASY up to 35 for LEGENDARY;
 * ChallengeDefinition still takes its own unlockLevel.
 */
package dev.elmetro.nexorateams.api.model;

/** Challenge tiers with their default unlock levels. */
public enum ChallengeTier {
    EASY(1),
    NORMAL(5),
    HARD(10),
    ELITE(20),
    LEGENDARY(35);

    private final int defaultUnlockLevel;

    ChallengeTier(int defaultUnlockLevel) {
        this.defaultUnlockLevel = defaultUnlockLevel;
    }

    public int defaultUnlockLevel() {
        return defaultUnlockLevel;
    }
}
