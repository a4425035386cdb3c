// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known by id, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    Player getPlayer();

    long getFirstPlayed();
}
