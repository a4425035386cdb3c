// Stand-in for Paper's org.bukkit.entity.Projectile: an arrow, snowball, trident and the like.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
