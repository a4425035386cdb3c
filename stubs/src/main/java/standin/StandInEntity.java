// Stand-in server: the common part of the entities behind org.bukkit.entity.Entity (id, place, tags, metadata).
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;

/**
 * Shared entity state kept in memory; moving, tags and metadata change only these fields.
 */
public abstract class StandInEntity implements Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private volatile Location location;
    private volatile boolean valid = true;
    private final Set<String> scoreboardTags = ConcurrentHashMap.newKeySet();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    protected StandInEntity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /** A copy; the entity moves only through {@link #teleport(Location)} or the server. */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    void valid(boolean value) {
        this.valid = value;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    @Override
    public boolean teleport(Location destination) {
        moveTo(destination);
        return true;
    }

    void moveTo(Location destination) {
        this.location = destination.clone();
    }

    /** The type in words, for example "Ender Dragon". */
    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return name.toString();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean hasPermission(String node) {
        return StandInServer.permissionDefault(node, isOp());
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        // Replaces every value under the key, whatever plugin owns it; Bukkit instead replaces
        // only the value from the same owning plugin and keeps the others.
        metadata.put(key, List.of(value));
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return metadata.getOrDefault(key, List.of());
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }
}
