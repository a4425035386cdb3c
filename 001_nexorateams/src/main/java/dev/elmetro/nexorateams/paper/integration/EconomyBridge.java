package dev.elmetro.nexorateams.paper.integration;

import java.math.BigDecimal;
import java.util.Optional;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Moves player money through the Vault economy provider. */
public final class EconomyBridge {
    private final Economy economy;

    private EconomyBridge(Economy economy) { this.economy = economy; }

    /**
     * Empty when Vault is not enabled or no economy is registered. Economy.class is only touched
     * after the plugin check, so a server without Vault never loads it.
     */
    public static Optional<EconomyBridge> create() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return Optional.empty();
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        return registration == null ? Optional.empty() : Optional.of(new EconomyBridge(registration.getProvider()));
    }

    public Result withdraw(Player player, BigDecimal amount) {
        return result(economy.withdrawPlayer(player, amount.doubleValue()));
    }

    public Result deposit(Player player, BigDecimal amount) {
        return result(economy.depositPlayer(player, amount.doubleValue()));
    }

    public BigDecimal balance(Player player) { return BigDecimal.valueOf(economy.getBalance(player)); }

    public String format(BigDecimal amount) { return economy.format(amount.doubleValue()); }

    private static Result result(EconomyResponse response) {
        return new Result(response.transactionSuccess(), response.errorMessage);
    }

    /** error is only meaningful when successful is false. */
    public record Result(boolean successful, String error) {}
}
