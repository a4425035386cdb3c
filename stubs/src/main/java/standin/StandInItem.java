// Stand-in server: an item entity behind org.bukkit.entity.Item.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the stack as passed, under a random id.
 */
public final class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    public StandInItem(ItemStack stack, Location location) {
        super(UUID.randomUUID(), EntityType.ITEM, location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }
}
