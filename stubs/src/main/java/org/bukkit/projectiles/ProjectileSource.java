// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource: whatever can launch a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
