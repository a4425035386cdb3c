// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: a player drags the cursor stack over slots.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    /** @param newItems the stack each touched raw slot would hold after the drag */
    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.oldCursor = oldCursor;
        this.newItems = Map.copyOf(newItems);
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
