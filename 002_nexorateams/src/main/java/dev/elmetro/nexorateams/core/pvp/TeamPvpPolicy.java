/*
 * Decides whether team rules cancel damage between players, and defines an Attribution enum of
 * damage kinds.
 */
package dev.elmetro.nexorateams.core.pvp;

/** Decides whether team PvP rules block damage between players. */
public final class TeamPvpPolicy {
    private TeamPvpPolicy() {
    }

    public static boolean blocks(boolean responsiblePlayerKnown, boolean sameTeam,
                                 boolean teamPvpEnabled, boolean bypass) {
        // Damage from an unattributed source is never blocked, whatever the team settings.
        return responsiblePlayerKnown && sameTeam && !teamPvpEnabled && !bypass;
    }

    public enum Attribution {
        MELEE, PROJECTILE, POTION, AREA_EFFECT_CLOUD, TAMEABLE,
        TNT, END_CRYSTAL, BED, RESPAWN_ANCHOR, FIREWORK, SWEEP, THORNS
    }
}
