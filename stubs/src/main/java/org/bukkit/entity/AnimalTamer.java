// Stand-in for Paper's org.bukkit.entity.AnimalTamer: something that can own a tamed animal.
package org.bukkit.entity;

public interface AnimalTamer {
}
