// Stand-in server: an open menu behind org.bukkit.inventory.InventoryView (top inventory above the player's own).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class StandInInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;

    public StandInInventoryView(HumanEntity player, Inventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    /** The number of raw slots: the top inventory and the player's 36. */
    int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory that holds a raw slot. */
    Inventory inventoryOf(int rawSlot) {
        return rawSlot < top.getSize() ? top : bottom;
    }
}
