// Stand-in server: what the server remembers of a player behind org.bukkit.OfflinePlayer (first join, op, permissions).
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID uniqueId;
    private final String name;
    /** 0 until the first join. */
    volatile long firstPlayed;
    volatile boolean op;
    /** Nodes set with the console's perm verb. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public StandInOfflinePlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    /** Null for an id the server has never seen. */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed > 0L;
    }

    @Override
    public Player getPlayer() {
        return StandInWorldState.getPlayer(uniqueId);
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }
}
