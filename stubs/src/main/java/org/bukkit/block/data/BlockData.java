// Stand-in for Paper's org.bukkit.block.data.BlockData: the state of a block.
package org.bukkit.block.data;

public interface BlockData {
}
