// Stand-in for Paper's org.bukkit.inventory.Recipe: a crafting recipe.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
