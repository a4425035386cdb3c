// Stand-in for Paper's org.bukkit.Bukkit: the static facade over the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.StandInServer;
import standin.StandInWorldState;

public final class Bukkit {
    /**
     * Both version getters return fixed text built from this constant, whereas Paper reports the
     * version of the server actually running.
     */
    private static final String MINECRAFT_VERSION = "1.21.4";

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return StandInServer.current().pluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current().scheduler();
    }

    public static ServicesManager getServicesManager() {
        return StandInServer.current().servicesManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return StandInServer.current().consoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.dispatch(sender, commandLine);
    }

    public static boolean isPrimaryThread() {
        return StandInServer.current().isPrimaryThread();
    }

    public static String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    public static String getVersion() {
        return "stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInWorldState.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return StandInWorldState.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return StandInWorldState.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return StandInWorldState.getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return StandInWorldState.getOfflinePlayer(name);
    }

    public static World getWorld(UUID id) {
        return StandInWorldState.getWorld(id);
    }

    public static List<World> getWorlds() {
        return StandInWorldState.getWorlds();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return StandInWorldState.createInventory(owner, size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID id) {
        return StandInWorldState.createPlayerProfile(id);
    }

    public static ScoreboardManager getScoreboardManager() {
        return StandInWorldState.getScoreboardManager();
    }

    /** Sends to every online player and to the console; returns the number of recipients. */
    public static int broadcast(Component message) {
        int players = StandInWorldState.broadcast(message);
        getConsoleSender().sendMessage(message);
        return players + 1;
    }
}
