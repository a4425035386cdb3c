/*
 * Holds the state of one open GUI inventory. The inventory is created with this object as its
 * holder. The holder keeps the screen type, a random session id, per-slot command strings,
 * per-slot player callbacks and the ids of teams the view depends on.
 */
package dev.elmetro.nexorateams.paper.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** Inventory holder that carries the screen identity and per-slot actions of a GUI session. */
public final class NexoraGuiHolder implements InventoryHolder {
    private final UUID sessionId = UUID.randomUUID();
    private final Screen screen;
    /**
     * Registering a slot again replaces its earlier entry, and a slot with no entry reads as null.
     */
    private final Map<Integer, String> actions = new HashMap<>();
    private final Map<Integer, Consumer<Player>> callbacks = new HashMap<>();
    private final Set<UUID> trackedTeams = new HashSet<>();
    private final Inventory inventory;

    public NexoraGuiHolder(Screen screen, int size, Component title) {
        this.screen = screen;
        // Passing this as holder lets code that only has the inventory reach this object through
        // getHolder.
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    public void action(int slot, String command) { actions.put(slot, command); }

    public String action(int slot) { return actions.get(slot); }

    public void callback(int slot, Consumer<Player> callback) { callbacks.put(slot, callback); }

    /**
     * Returns false when the slot has no callback, so the caller can tell whether anything ran.
     */
    public boolean invokeCallback(int slot, Player player) {
        Consumer<Player> callback = callbacks.get(slot);
        if (callback == null) {
            return false;
        }
        callback.accept(player);
        return true;
    }

    /**
     * Null ids are ignored here, and tracksTeam answers false for null.
     */
    public void trackTeam(UUID teamId) {
        if (teamId != null) {
            trackedTeams.add(teamId);
        }
    }

    public boolean tracksTeam(UUID teamId) {
        return teamId != null && trackedTeams.contains(teamId);
    }

    public Screen screen() { return screen; }

    public UUID sessionId() { return sessionId; }

    @Override
    public @NotNull Inventory getInventory() { return inventory; }

    public enum Screen { DASHBOARD, NO_TEAM, BROWSER, MEMBERS, ROLES, HOMES, WARPS, BANK,
        RELATIONS, APPLICATIONS, LOGS, RANKINGS, PROGRESSION, CHALLENGES, SETTINGS, TEAM_COLOR,
        BOUNTY_DASHBOARD, BOUNTY_TEAM_SELECTION, BOUNTY_AMOUNT, CONFIRM, GENERIC }
}
