// Stand-in for Paper's org.bukkit.entity.LivingEntity: an entity that can die.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    /** The player who killed this entity, or null. */
    Player getKiller();
}
