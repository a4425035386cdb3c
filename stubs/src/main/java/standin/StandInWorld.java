// Stand-in server: a flat world behind org.bukkit.World, org.bukkit.Chunk and org.bukkit.block.Block.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Bedrock at the minimum height, filler up to y 62, the surface block at y 63 and air above, so a
 * player stands at y 64. Blocks that players break or place are kept on top of that.
 */
public final class StandInWorld implements World {
    static final int SURFACE_Y = 63;
    private static final BlockData PLAIN = new BlockData() { };

    private final String name;
    private final UUID uid;
    private final int minHeight;
    private final Material surface;
    private final Material filler;
    private final Chunk chunk = new Chunk() { };
    private final Map<Position, Placed> placed = new ConcurrentHashMap<>();

    /**
     * Paper keeps a random world id in the world folder, while here the id is fixed by the name
     * alone.
     */
    public StandInWorld(String name, int minHeight, Material surface, Material filler) {
        this.name = name;
        // From the name, so homes stored by world id stay valid across restarts.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.minHeight = minHeight;
        this.surface = surface;
        this.filler = filler;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new PositionBlock(x, y, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        // Every coordinate gives the same empty chunk, already complete, whereas Paper loads or
        // generates the chunk at x and z.
        return CompletableFuture.completedFuture(chunk);
    }

    public Location getSpawnLocation() {
        // Always 0.5, 64, 0.5 with no setter in this class, unlike Paper's per-world spawn, which
        // can be moved.
        return new Location(this, 0.5D, SURFACE_Y + 1, 0.5D);
    }

    void setBlock(int x, int y, int z, Material type, BlockData data) {
        placed.put(new Position(x, y, z), new Placed(type, data == null ? PLAIN : data));
    }

    private Placed at(int x, int y, int z) {
        Placed value = placed.get(new Position(x, y, z));
        if (value != null) {
            return value;
        }
        Material type;
        if (y < minHeight) {
            type = Material.VOID_AIR;
        } else if (y == minHeight) {
            type = Material.BEDROCK;
        } else if (y < SURFACE_Y) {
            type = filler;
        } else if (y == SURFACE_Y) {
            type = surface;
        } else {
            type = Material.AIR;
        }
        return new Placed(type, PLAIN);
    }

    private record Position(int x, int y, int z) {
    }

    private record Placed(Material type, BlockData data) {
    }

    private final class PositionBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        private PositionBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return at(x, y, z).type();
        }

        @Override
        public Location getLocation() {
            return new Location(StandInWorld.this, x, y, z);
        }

        @Override
        public BlockData getBlockData() {
            return at(x, y, z).data();
        }

        @Override
        public boolean isPassable() {
            // Judged from the material alone, whereas Paper uses the block's collision shape, so
            // block state such as an open door changes nothing here.
            return !getType().isSolid();
        }
    }
}
