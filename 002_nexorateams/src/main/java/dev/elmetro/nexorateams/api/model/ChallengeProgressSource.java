/*
 * Kinds of activity counted toward a challenge; ChallengeDefinition rejects a null source. Units
 * differ by constant, such as seconds for PLAYTIME_SECONDS against plain counts for kills,
 * harvests and catches.
 */
package dev.elmetro.nexorateams.api.model;

/** Sources of challenge progress. */
public enum ChallengeProgressSource {
    PLAYTIME_SECONDS,
    NATURAL_BLOCKS_BROKEN,
    HOSTILE_MOB_KILLS,
    BANK_NET_DEPOSIT,
    MATURE_CROPS_HARVESTED,
    TEAM_HOME_USES,
    VALID_ITEMS_CRAFTED,
    FISH_CAUGHT,
    VALID_PLAYER_KILLS,
    TEAM_MEMBER_COUNT,
    VALID_ORES_MINED,
    TEAM_WARP_USES,
    UNIQUE_PLAYER_KILLS,
    CHALLENGES_COMPLETED,
    SUPPORTED_BOSS_KILLS,
    BOUNTIES_COMPLETED,
    ENABLED_WORLD_SET_COMPLETION,
    TEAM_LEVEL,
    VERIFIED_LIFESTEAL_HEARTS_GAINED
}
