package dev.elmetro.nexorateams.paper.gui;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Makes NexoraGuiHolder menus read-only and turns button presses into the slot's callback or
 * command.
 */
public final class GuiListener implements Listener {
    private static final Set<ClickType> PRESSES =
            Set.of(ClickType.LEFT, ClickType.RIGHT, ClickType.SHIFT_LEFT, ClickType.SHIFT_RIGHT);
    private static final String BOUNTY_PRESET = "team bounty amount ";
    private static final String ACCEPT_APPLICATION = "team applications accept ";

    private final Plugin plugin = Bukkit.getPluginManager().getPlugin("NexoraTeams");

    /**
     * Every click is cancelled while a menu is open, including clicks in the player's own
     * inventory, so nothing can be moved into or out of it. Only a press on a slot of the menu
     * itself acts; a double click follows a left click and would repeat it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof NexoraGuiHolder holder)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize() || !PRESSES.contains(event.getClick())) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String action = action(holder, slot, event.getClick());
        // Menus cannot be opened or closed inside the click event, and callbacks and commands do
        // both, so the press is handled on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || holder.invokeCallback(slot, player) || action == null) return;
            if (action.equals("close")) player.closeInventory();
            else player.performCommand(action);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof NexoraGuiHolder) event.setCancelled(true);
    }

    /**
     * A bounty preset adds its amount on shift-left and subtracts it on a right click; a right
     * click on an application rejects it. Both follow the lore of those buttons.
     */
    private static String action(NexoraGuiHolder holder, int slot, ClickType click) {
        String action = holder.action(slot);
        if (action == null) return null;
        if (holder.screen() == NexoraGuiHolder.Screen.BOUNTY_DASHBOARD && action.startsWith(BOUNTY_PRESET)
                && click != ClickType.LEFT) {
            return "team bounty adjust " + (click.isRightClick() ? "-" : "+") + " "
                    + action.substring(BOUNTY_PRESET.length());
        }
        if (holder.screen() == NexoraGuiHolder.Screen.APPLICATIONS && action.startsWith(ACCEPT_APPLICATION)
                && click.isRightClick()) {
            return "team applications deny " + action.substring(ACCEPT_APPLICATION.length());
        }
        return action;
    }
}
