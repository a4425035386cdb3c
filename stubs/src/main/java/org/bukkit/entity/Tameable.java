// Stand-in for Paper's org.bukkit.entity.Tameable: an animal that can be tamed.
package org.bukkit.entity;

public interface Tameable extends Entity {
    AnimalTamer getOwner();
}
