/*
 * Eligibility rules a challenge attaches to its progress; ChallengeDefinition rejects a null
 * policy, so every definition carries exactly one. Nothing here ties a policy to a particular
 * progress source.
 */
package dev.elmetro.nexorateams.api.model;

/** Participation or eligibility constraints for challenge progress. */
public enum ChallengeAntiFarmingPolicy {
    NON_AFK_PLAYTIME,
    NATURAL_BLOCK_ONLY,
    VALID_HOSTILE_MOB,
    NET_LEDGER_CONTRIBUTION,
    MATURE_CROP_ONLY,
    VALID_TEAM_LOCATION_USE,
    VALID_CRAFT,
    VALID_FISH_CATCH,
    VALID_PLAYER_KILL,
    UNIQUE_PLAYER_PER_CHALLENGE,
    ACTIVE_MEMBER_SNAPSHOT,
    VALID_ORE_ONLY,
    DISTINCT_CHALLENGE_COMPLETIONS,
    VERIFIED_BOSS_KILL,
    ATOMIC_BOUNTY_COMPLETION,
    UNIQUE_ENABLED_WORLDS,
    AUTHORITATIVE_TEAM_LEVEL,
    VERIFIED_LIFESTEAL_PROVIDER
}
