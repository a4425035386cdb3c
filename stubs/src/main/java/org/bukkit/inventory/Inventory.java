// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();

    InventoryHolder getHolder();

    /** The stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    List<HumanEntity> getViewers();

    /** Fills matching stacks, then empty slots; returns what did not fit, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
