package dev.elmetro.nexorateams.paper.command;

import dev.elmetro.nexorateams.api.model.BankTransactionView;
import dev.elmetro.nexorateams.paper.event.CancellableNexoraTeamEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamBankTransactionEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamEvent;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Fires the team events from the player and admin commands, on the main thread where their
 * completion callbacks run.
 */
final class TeamEvents {
    private TeamEvents() {
    }

    static void fire(NexoraTeamEvent event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    /** Fires a pre event; when a listener cancels it the sender is told and true is returned. */
    static boolean cancelled(CommandSender sender, CancellableNexoraTeamEvent event, String message) {
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) sender.sendMessage(Component.text(message));
        return event.isCancelled();
    }

    static NexoraTeamBankTransactionEvent bankEvent(BankTransactionView tx, UUID actorId) {
        return new NexoraTeamBankTransactionEvent(tx.teamId(), actorId, Map.of("transaction-id", tx.id().toString(),
                "type", tx.type().name(), "amount", tx.amount().toPlainString()));
    }
}
