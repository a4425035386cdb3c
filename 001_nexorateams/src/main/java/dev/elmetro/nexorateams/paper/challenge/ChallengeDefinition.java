/*
 * Defines one validated, normalized challenge entry and the enums that classify it. The compact
 * constructor rejects bad values with IllegalArgumentException or NullPointerException and
 * rewrites text fields in place. Every required string is stripped, and the integration and
 * anti-farming policy are also upper-cased, so later string comparisons such as "NONE" see one
 * form.
 */
package dev.elmetro.nexorateams.paper.challenge;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;

public record ChallengeDefinition(
        int ordinal, String id, String displayName, String description, Tier tier,
        long requiredProgress, long xpReward, BigDecimal bankReward, String requiredIntegration,
        boolean repeatable, boolean enabled, ProgressSource progressSource,
        String antiFarmingPolicy, int unlockLevel, PrerequisitePolicy prerequisitePolicy) {
    public ChallengeDefinition {
        if (ordinal < 1) throw new IllegalArgumentException("Challenge ordinal must be positive");
        // After stripping, an id is 1 to 63 characters of lowercase letters, digits and hyphens
        // and cannot start with a hyphen; "iron-3" passes, while "Iron" fails.
        id = require(id, "id"); if (!id.matches("[a-z0-9][a-z0-9-]{0,62}")) throw new IllegalArgumentException("Invalid challenge id: " + id);
        displayName = require(displayName, "display name"); description = require(description, "description"); Objects.requireNonNull(tier, "tier");
        if (requiredProgress < 1) throw new IllegalArgumentException(id + " requires positive progress");
        if (xpReward < 0) throw new IllegalArgumentException(id + " has a negative XP reward");
        bankReward = Objects.requireNonNull(bankReward, "bankReward"); if (bankReward.signum() < 0) throw new IllegalArgumentException(id + " has a negative bank reward");
        requiredIntegration = require(requiredIntegration, "required integration").toUpperCase(Locale.ROOT); Objects.requireNonNull(progressSource, "progressSource");
        antiFarmingPolicy = require(antiFarmingPolicy, "anti-farming policy").toUpperCase(Locale.ROOT);
        if (unlockLevel < 1) throw new IllegalArgumentException(id + " has an invalid unlock level"); Objects.requireNonNull(prerequisitePolicy, "prerequisitePolicy");
    }
    /**
     * Blank counts as missing, so text made only of whitespace is rejected too.
     */
    private static String require(final String value, final String field) { if (value == null || value.isBlank()) throw new IllegalArgumentException("Challenge " + field + " is required"); return value.strip(); }
    /**
     * Constant order matters, because the catalog assigns tiers to ordinal blocks by their
     * position in values(). Each parse strips and upper-cases, so " hard " reads as HARD; a
     * missing value becomes the text "null" and valueOf throws IllegalArgumentException.
     */
    public enum Tier { EASY, NORMAL, HARD, ELITE, LEGENDARY; static Tier parse(final Object value) { return Tier.valueOf(String.valueOf(value).strip().toUpperCase(Locale.ROOT)); } }
    public enum ProgressSource { PLAYTIME_SECONDS, NATURAL_BLOCKS_BROKEN, HOSTILE_MOB_KILLS, BANK_NET_DEPOSIT, MATURE_CROPS_HARVESTED, TEAM_HOME_USES, VALID_ITEMS_CRAFTED, FISH_CAUGHT, VALID_PLAYER_KILLS, TEAM_MEMBER_COUNT, VALID_ORES_MINED, TEAM_WARP_USES, UNIQUE_PLAYER_KILLS, CHALLENGES_COMPLETED, SUPPORTED_BOSS_KILLS, BOUNTIES_COMPLETED, ENABLED_WORLD_SET_COMPLETION, TEAM_LEVEL, VERIFIED_LIFESTEAL_HEARTS_GAINED; static ProgressSource parse(final Object value) { return ProgressSource.valueOf(String.valueOf(value).strip().toUpperCase(Locale.ROOT)); } }
    public enum PrerequisitePolicy { LEVEL_ONLY, ALL_PREVIOUS_DEFAULTS; static PrerequisitePolicy parse(final Object value) { return PrerequisitePolicy.valueOf(String.valueOf(value).strip().toUpperCase(Locale.ROOT)); } }
}
