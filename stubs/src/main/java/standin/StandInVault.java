// Stand-in for the Vault plug-in: registers the in-memory economy with the services manager; console "eco <player>
// <amount>" sets a balance.
package standin;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInVault extends JavaPlugin {
    private final StandInEconomy economy = new StandInEconomy(this);

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    void eco(String name, double amount) {
        OfflinePlayer player = StandInWorldState.getOfflinePlayer(name);
        economy.set(player.getUniqueId(), amount);
        StandInServer.print("[server] eco " + name + " = " + economy.format(economy.getBalance(player)));
    }
}
