/*
 * Stateless static predicates decide whether a game event counts toward challenge progress.
 * Callers gather the facts into one of the context records, and each check returns false for a
 * null context.
 */
package dev.elmetro.nexorateams.core.challenge;

/** Shared eligibility rules deciding whether an event counts toward challenge progress. */
public final class ChallengeEventPolicy {
    private ChallengeEventPolicy() {
    }

    public record BlockContext(
            boolean configuredBlock,
            boolean naturalRequired,
            boolean naturallyGenerated,
            boolean previouslyPlayerPlaced) {
    }

    public record CropContext(boolean configuredCrop, int age, int maximumAge) {
    }

    public record MobContext(
            boolean hostile,
            boolean enabledWorld,
            boolean spawnedFromSpawner,
            boolean spawnerMobsAllowed,
            boolean validKiller) {
    }

    public record PlaytimeContext(boolean online, boolean afk) {
    }

    public record HeartContext(boolean verifiedProvider, double heartGain) {
    }

    /**
     * The natural test applies only when required: the block must then be natural and not
     * player-placed, since && binds tighter than ||.
     */
    public static boolean countBlock(BlockContext context) {
        if (context == null || !context.configuredBlock()) return false;
        return !context.naturalRequired() || context.naturallyGenerated()
                && !context.previouslyPlayerPlaced();
    }

    /**
     * A crop counts once its age reaches its maximum age; a negative maximum never counts.
     */
    public static boolean countCrop(CropContext context) {
        return context != null && context.configuredCrop()
                && context.maximumAge() >= 0 && context.age() >= context.maximumAge();
    }

    /**
     * A mob from a spawner counts only when spawner mobs are allowed, and every other flag must
     * hold.
     */
    public static boolean countMob(MobContext context) {
        return context != null && context.hostile() && context.enabledWorld()
                && context.validKiller()
                && (context.spawnerMobsAllowed() || !context.spawnedFromSpawner());
    }

    public static boolean countPlaytime(PlaytimeContext context) {
        return context != null && context.online() && !context.afk();
    }

    public static boolean countHeartGain(HeartContext context) {
        return context != null && context.verifiedProvider()
                && Double.isFinite(context.heartGain())
                && context.heartGain() > 0D;
    }
}
