// Stand-in server: a player's 36 storage slots behind org.bukkit.inventory.PlayerInventory (0-8 the hotbar).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public StandInPlayerInventory(StandInPlayer owner) {
        super(owner, 36, Component.empty());
    }
}
