// Stand-in server: the world state behind org.bukkit.Bukkit (players, worlds, scoreboards, inventories, profiles).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInWorldState {
    /** Online players in join order. */
    private static final Map<UUID, StandInPlayer> ONLINE = new LinkedHashMap<>();
    private static final Map<UUID, StandInOfflinePlayer> KNOWN = new ConcurrentHashMap<>();
    private static final Map<String, StandInWorld> WORLDS = new LinkedHashMap<>();
    private static volatile ScoreboardManager scoreboards = new StandInScoreboard.Manager();

    private StandInWorldState() {
    }

    /** Forgets every player, world and scoreboard; the worlds are again Paper's default three. */
    public static void reset() {
        synchronized (ONLINE) {
            ONLINE.clear();
        }
        KNOWN.clear();
        synchronized (WORLDS) {
            WORLDS.clear();
            addWorld(new StandInWorld("world", -64, Material.GRASS_BLOCK, Material.STONE));
            addWorld(new StandInWorld("world_nether", 0, Material.NETHERRACK, Material.NETHERRACK));
            addWorld(new StandInWorld("world_the_end", 0, Material.END_STONE, Material.END_STONE));
        }
        scoreboards = new StandInScoreboard.Manager();
    }

    private static void addWorld(StandInWorld world) {
        WORLDS.put(world.getName(), world);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        synchronized (ONLINE) {
            // Paper returns a live read-only view, but this is a copy taken now, so later joins
            // and quits don't show in it.
            return List.copyOf(ONLINE.values());
        }
    }

    public static Player getPlayer(UUID id) {
        synchronized (ONLINE) {
            return ONLINE.get(id);
        }
    }

    /** The online player with this name in any case, or null. */
    public static Player getPlayerExact(String name) {
        return online(name);
    }

    static StandInPlayer online(String name) {
        synchronized (ONLINE) {
            for (StandInPlayer player : ONLINE.values()) {
                if (player.getName().equalsIgnoreCase(name)) {
                    return player;
                }
            }
            return null;
        }
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        StandInOfflinePlayer known = KNOWN.get(id);
        return known != null ? known : new StandInOfflinePlayer(id, null);
    }

    /** The online player, else the known player of that name in any case, else a never-seen offline-mode id. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = online(name);
        if (online != null) {
            return online;
        }
        for (StandInOfflinePlayer known : KNOWN.values()) {
            if (known.getName().equalsIgnoreCase(name)) {
                return known;
            }
        }
        // An unknown name always gets the offline-mode id here, with no profile lookup of the kind
        // an online-mode Paper server makes.
        return new StandInOfflinePlayer(offlineId(name), name);
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static World getWorld(UUID id) {
        synchronized (WORLDS) {
            for (StandInWorld world : WORLDS.values()) {
                if (world.getUID().equals(id)) {
                    return world;
                }
            }
            return null;
        }
    }

    public static World getWorld(String name) {
        synchronized (WORLDS) {
            return WORLDS.get(name);
        }
    }

    public static List<World> getWorlds() {
        synchronized (WORLDS) {
            return new ArrayList<>(WORLDS.values());
        }
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StandInInventory(holder, size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID id) {
        return new StandInPlayerProfile(id);
    }

    public static ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    /** Sends the message to every online player; returns how many received it. */
    public static int broadcast(Component message) {
        // Unlike Paper, no broadcast permission is checked, and the console neither gets the
        // message nor counts toward the result.
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(player -> player.sendMessage(message));
        return players.size();
    }

    /**
     * Brings the player online at the spawn of the first world, remembering the first join; null
     * when the name is already online.
     */
    static StandInPlayer join(String name) {
        synchronized (ONLINE) {
            if (online(name) != null) {
                return null;
            }
            StandInOfflinePlayer record = KNOWN.computeIfAbsent(offlineId(name), id -> new StandInOfflinePlayer(id, name));
            StandInPlayer player = new StandInPlayer(record, ((StandInWorld) getWorlds().get(0)).getSpawnLocation());
            if (record.firstPlayed == 0L) {
                record.firstPlayed = System.currentTimeMillis();
            }
            ONLINE.put(record.getUniqueId(), player);
            return player;
        }
    }

    static void quit(StandInPlayer player) {
        synchronized (ONLINE) {
            ONLINE.remove(player.getUniqueId(), player);
        }
        player.offline();
    }
}
