// Stand-in for Paper's org.bukkit.entity.Entity: anything that lives in a world.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    EntityType getType();

    /** False once the entity is dead or removed, already inside its death event. */
    boolean isValid();

    Set<String> getScoreboardTags();

    boolean teleport(Location location);
}
