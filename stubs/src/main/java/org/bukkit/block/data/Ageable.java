// Stand-in for Paper's org.bukkit.block.data.Ageable: block state with a growth age (crops).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    int getMaximumAge();
}
