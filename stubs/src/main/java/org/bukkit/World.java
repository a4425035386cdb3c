// Stand-in for Paper's org.bukkit.World: a loaded world with blocks and chunks.
package org.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
}
