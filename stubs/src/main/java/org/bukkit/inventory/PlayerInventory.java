// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: a player's 36 storage slots (0-8 the hotbar).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
