// Stand-in for Paper's org.bukkit.entity.Monster: a hostile mob.
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}
