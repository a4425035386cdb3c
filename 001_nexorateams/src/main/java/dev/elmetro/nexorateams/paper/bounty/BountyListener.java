/*
 * Settles bounties when a player who is an active bounty target is killed by another real, online
 * player. The death handler chains async lookups: whether the victim has an active bounty, then
 * the killer's team, then manager.complete, which returns the completions to settle. Completions
 * marked as personal balance are deposited through the economy bridge and then finalized with
 * retries. Other completions go straight to team notifications and a
 * NexoraTeamBountyCompleteEvent. Each step checks that the plugin is still enabled before doing
 * more work.
 */
package dev.elmetro.nexorateams.paper.bounty;

import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.event.NexoraTeamBountyCompleteEvent;
import dev.elmetro.nexorateams.paper.integration.EconomyBridge;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.notification.TeamNotificationService;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BountyListener implements Listener {
    private final JavaPlugin plugin; private final BountyManager manager; private final NexoraService service; private final ConfigManager configs; private final MessageService messages; private final TeamNotificationService notifications; private final Optional<EconomyBridge> economy;
    public BountyListener(JavaPlugin plugin, BountyManager manager, NexoraService service, ConfigManager configs, MessageService messages, TeamNotificationService notifications, Optional<EconomyBridge> economy) { this.plugin=plugin; this.manager=manager; this.service=service; this.configs=configs; this.messages=messages; this.notifications=notifications; this.economy=economy; }

    /**
     * MONITOR suits this handler because it only reads the death event and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity(); Player killer = victim.getKiller();
        // participant() rejects a null killer before getUniqueId is called, and a player who
        // killed themselves is ignored.
        if (!participant(victim, true) || !participant(killer, false) || victim.getUniqueId().equals(killer.getUniqueId())) return;
        manager.hasActiveTarget(victim.getUniqueId()).whenComplete((active, lookupError) -> {
            if (lookupError != null || !Boolean.TRUE.equals(active) || !plugin.isEnabled()) return;
            service.findPlayerTeam(killer.getUniqueId()).whenComplete((killerTeam, teamError) -> {
                if (teamError != null || !plugin.isEnabled()) return;
                // The policy defaults to IGNORE. A killer with no team may claim only under
                // PERSONAL_BALANCE and when an economy bridge is present; otherwise the killer is
                // told and nothing is completed.
                String winnerPolicy = configs.get("bounties.yml").getString("killer-without-team", "IGNORE");
                boolean personal = winnerPolicy.equalsIgnoreCase("PERSONAL_BALANCE");
                if (killerTeam.isEmpty() && (!personal || economy.isEmpty())) { sync(() -> { if (killer.isOnline()) messages.send(killer, "bounty-no-team-killer"); }); return; }
                // One death may settle several bounties, and each completion is handled in turn on
                // the main thread.
                manager.complete(victim.getUniqueId(), killer.getUniqueId()).whenComplete((values, error) -> sync(() -> {
                    if (error != null) plugin.getLogger().warning("Bounty completion failed: " + detail(error));
                    else for (BountyManager.Completion completion : values) complete(killer, completion);
                }));
            });
        });
    }

    /**
     * Money is deposited before the outcome is recorded. A rejected deposit is still finalized,
     * with paid set to false.
     */
    private void complete(Player killer, BountyManager.Completion completion) {
        if (completion.personalBalance()) {
            EconomyBridge.Result credited = economy.orElseThrow().deposit(killer, completion.reward());
            if (!credited.successful()) {
                plugin.getLogger().warning("Personal bounty payout " + completion.transactionId() + " was rejected and will be returned to active state: " + credited.error());
                finalizePersonal(killer, completion, false, 0);
                return;
            }
            finalizePersonal(killer, completion, true, 0);
        } else notifyCompletion(killer, completion);
    }

    /**
     * Stops when the manager reports a change or after attempt 3. Otherwise it retries after 20,
     * 40 and then 60 ticks, so there are at most four calls. If the last one still fails, it is
     * logged as severe and nothing is sent.
     */
    private void finalizePersonal(Player killer, BountyManager.Completion completion, boolean paid, int attempt) {
        manager.finalizePersonalPayout(completion.transactionId(), completion.killer(), completion.victim(), paid).whenComplete((changed, error) -> sync(() -> {
            if (error == null && Boolean.TRUE.equals(changed) || attempt >= 3) {
                if (error != null || !Boolean.TRUE.equals(changed)) { plugin.getLogger().severe("Could not finalize personal bounty transaction " + completion.transactionId() + ": " + (error == null ? "state changed" : detail(error))); return; }
                if (paid) {
                    if (killer.isOnline()) killer.sendMessage(Component.text("Bounty claimed: " + completion.reward().toPlainString() + " was added to your balance"));
                    notifyCompletion(killer, completion);
                } else if (killer.isOnline()) killer.sendMessage(Component.text("The economy provider rejected the bounty payout; the bounty remains active"));
                return;
            }
            Bukkit.getScheduler().runTaskLater(plugin, () -> finalizePersonal(killer, completion, paid, attempt + 1), 20L * (attempt + 1));
        }));
    }

    /**
     * A completion with no winning team skips the team notice and the event. The creator team is
     * told separately only when it is not the winner, and the broadcast is off unless configured.
     */
    private void notifyCompletion(Player killer, BountyManager.Completion completion) {
        String amount = completion.reward().toPlainString();
        if (completion.winnerTeam() != null) {
            notifications.bountyCompleted(completion.winnerTeam(), amount);
            Bukkit.getPluginManager().callEvent(new NexoraTeamBountyCompleteEvent(completion.winnerTeam(), completion.killer(), Map.of("transaction-id", completion.transactionId().toString(), "bounty-id", completion.bountyId().toString(), "amount", amount)));
        }
        notifications.bountyLost(completion.targetTeam(), amount);
        if (!completion.creatorTeam().equals(completion.winnerTeam())) notifications.bountyResolved(completion.creatorTeam(), amount);
        if (configs.get("bounties.yml").getBoolean("global-broadcast", false)) Bukkit.broadcast(Component.text(killer.getName() + " claimed an owner bounty worth " + amount));
    }

    /**
     * The victim skips the isValid check because a dead entity may no longer be valid. The
     * metadata keys filter out NPC and fake players.
     */
    private static boolean participant(Player player, boolean killed) { return player != null && (killed || player.isValid()) && player.isOnline() && !player.hasMetadata("NPC") && !player.hasMetadata("fake-player") && !player.hasMetadata("FakePlayer"); }
    /**
     * Drops the action if the plugin was disabled before the task ran.
     */
    private void sync(Runnable action) { Bukkit.getScheduler().runTask(plugin, () -> { if (plugin.isEnabled()) action.run(); }); }
    /**
     * Reports the deepest cause's message, or its class name when the message is null.
     */
    private static String detail(Throwable error) { Throwable value = error; while (value.getCause() != null) value = value.getCause(); return value.getMessage() == null ? value.getClass().getSimpleName() : value.getMessage(); }
}
