// Stand-in for Paper's org.bukkit.block.Block: one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    Location getLocation();

    BlockData getBlockData();

    boolean isPassable();
}
