// Stand-in for the CombatLogX plug-in: its class loader serves the tag events in
// com.github.sirblobman.combatlogx.api.event; console "tag <player>" fires a PlayerTagEvent.
package standin;

import com.github.sirblobman.combatlogx.api.event.PlayerTagEvent;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInCombatLogX extends JavaPlugin {

    void tag(String name) {
        Player player = StandInWorldState.getPlayerExact(name);
        if (player == null) {
            StandInServer.print("[server] " + name + " is not online");
            return;
        }
        Bukkit.getPluginManager().callEvent(new PlayerTagEvent(player));
    }
}
