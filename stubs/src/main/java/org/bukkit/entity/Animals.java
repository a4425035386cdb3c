// Stand-in for Paper's org.bukkit.entity.Animals: a passive, breedable animal.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
