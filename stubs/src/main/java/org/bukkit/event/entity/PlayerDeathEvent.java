// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: a player has died (shares EntityDeathEvent's handler list, as in Bukkit).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
