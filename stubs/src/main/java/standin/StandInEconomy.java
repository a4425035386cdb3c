// Stand-in for a Vault economy provider: balances in memory, by player UUID, starting at 0.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/**
 * Balances live only in memory, keyed by UUID; an unknown player reads as 0 and nothing is saved.
 */
final class StandInEconomy implements Economy {
    private final StandInVault vault;
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    StandInEconomy(StandInVault vault) {
        this.vault = vault;
    }

    @Override
    public boolean isEnabled() {
        return vault.isEnabled();
    }

    @Override
    public String format(double amount) {
        // Fixed dollar format, two decimals, any locale: 1234.5 gives "$1,234.50".
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    /** Console "eco": sets the balance. */
    synchronized void set(UUID player, double amount) {
        balances.put(player, amount);
    }
}
