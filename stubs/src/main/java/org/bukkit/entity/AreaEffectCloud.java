// Stand-in for Paper's org.bukkit.entity.AreaEffectCloud: a lingering potion cloud.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
}
