// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's name, lore and flags.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta {
    /** The custom name, or null when none is set. */
    Component displayName();

    void displayName(Component name);

    /** The lore lines, or null when none are set. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    void addItemFlags(ItemFlag... flags);
}
