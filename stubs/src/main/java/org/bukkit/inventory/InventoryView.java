// Stand-in for Paper's org.bukkit.inventory.InventoryView: an open menu, its top and the player's inventory below.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /**
     * Turns a raw slot of the view into a slot of the inventory it belongs to: raw slots below the
     * top size are top slots; the next 27 are player slots 9-35 and the last 9 the hotbar 0-8.
     */
    int convertSlot(int rawSlot);
}
