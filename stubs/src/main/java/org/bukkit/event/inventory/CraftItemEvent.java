// Stand-in for Paper's org.bukkit.event.inventory.CraftItemEvent: a player takes a crafting result (shares InventoryClickEvent's handler list, as in Bukkit).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, int rawSlot, ClickType click, InventoryAction action,
                          ItemStack current, ItemStack cursor) {
        super(view, rawSlot, click, action, -1, current, cursor);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }
}
