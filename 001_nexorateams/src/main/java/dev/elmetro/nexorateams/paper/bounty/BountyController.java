/*
 * Runs each player's bounty-creation flow. Subcommand arguments and captured chat lines edit a
 * per-player draft (target team, amount, search filter, page, sort), and each edit reopens a menu.
 * Lookups from the service and the bounty manager finish asynchronously, and their results are
 * passed through sync so players and menus are only touched on the main server thread. Drafts and
 * pending chat prompts live in concurrent maps keyed by player id. Both are dropped when the
 * player quits, and the draft is also dropped once a bounty is created.
 */
package dev.elmetro.nexorateams.paper.bounty;

import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.paper.gui.MenuManager;
import dev.elmetro.nexorateams.paper.gui.NexoraGuiHolder;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.notification.TeamNotificationService;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BountyController implements Listener {
    private final JavaPlugin plugin; private final NexoraService service; private final BountyManager manager;
    private final MenuManager menus; private final MessageService messages; private final TeamNotificationService notifications;
    /**
     * One draft per player, created lazily by draft() and removed on quit or after a successful
     * confirm.
     */
    private final Map<UUID, Draft> drafts = new ConcurrentHashMap<>();
    /**
     * Pending chat prompt per player. It is removed by the first chat message read, so one message
     * answers one prompt.
     */
    private final Map<UUID, InputMode> input = new ConcurrentHashMap<>();
    public BountyController(JavaPlugin plugin, NexoraService service, BountyManager manager, MenuManager menus, MessageService messages, TeamNotificationService notifications) { this.plugin=plugin; this.service=service; this.manager=manager; this.menus=menus; this.messages=messages; this.notifications=notifications; }

    /**
     * Only args[1] onward is read: args[1] is the subcommand and args[2] and args[3] are its
     * parameters. A missing, "dashboard" or unknown subcommand opens the dashboard. Only "cancel"
     * without an id throws; other short argument lists fall back to a prompt or a menu.
     */
    public void handle(Player player, String[] args) {
        if (args.length < 2 || args[1].equalsIgnoreCase("dashboard")) { open(player); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "select" -> { if (args.length < 3) targets(player); else select(player, args[2]); }
            // For example "teams 3" shows page 3, while a missing or non-numeric page becomes 0.
            case "teams" -> { draft(player).page = integer(args, 2, 0); targets(player); }
            // Each call steps RANKING to NAME to ONLINE_OWNER and back to RANKING.
            case "sort" -> { draft(player).sort = draft(player).sort.next(); targets(player); }
            case "amount" -> { if (args.length < 3) custom(player); else amount(player, args[2]); }
            case "custom" -> custom(player);
            case "adjust" -> adjust(player, args);
            case "confirm" -> confirm(player);
            case "create" -> advancedCreate(player, args);
            case "active" -> list(player, true);
            case "history" -> list(player, false);
            case "search" -> search(player);
            case "cancel" -> { if (args.length < 3) throw new IllegalArgumentException("Select a bounty to cancel"); cancel(player, args[2]); }
            default -> open(player);
        }
    }

    private void open(Player player) {
        Draft draft = draft(player);
        // With no selected team the dashboard opens at once. Otherwise the team is looked up again
        // so the draft's owner id and name match it before the dashboard opens.
        if (draft.selected == null) { menus.openBountyDashboard(player, null, draft.amount, manager.presets()); return; }
        service.findTeam(draft.selected).whenComplete((team, error) -> sync(() -> {
            if (!player.isOnline()) return;
            // A failed or empty lookup clears the selection, so later confirms ask for a team
            // again. A failed lookup may leave team null, which the null check below turns into no
            // team.
            if (error != null || team.isEmpty()) draft.selected = null;
            else {
                OfflinePlayer owner = Bukkit.getOfflinePlayer(team.orElseThrow().ownerId());
                draft.targetOwner = team.orElseThrow().ownerId();
                // Falls back to the owner's UUID text when the server knows no name for that
                // player.
                draft.targetOwnerName = owner.getName() == null ? team.orElseThrow().ownerId().toString() : owner.getName();
            }
            menus.openBountyDashboard(player, team == null ? null : team.orElse(null), draft.amount, manager.presets());
        }));
    }

    private void targets(Player player) {
        Draft draft = draft(player);
        // Four results are joined: teams matching the draft's search, active bounty counts per
        // team, leaderboard ranks and the player's own team. A failure in any of them arrives here
        // as the error.
        manager.eligibleTargets(player.getUniqueId(), draft.search)
                .thenCombine(manager.activeTargetCounts(), TargetData::withoutRanks)
                .thenCombine(service.overallLeaderboardSnapshot(10_000), TargetData::withRanks)
                .thenCombine(service.findPlayerTeam(player.getUniqueId()), (data, own) -> new TargetResult(own, data.teams, data.activeCounts, data.ranks)).whenComplete((result, error) -> sync(() -> {
            if (!player.isOnline()) return;
            if (error != null || result.own.isEmpty()) { showError(player, error, "You are not in a team"); return; }
            // RANKING keeps the order in which eligibleTargets returned the teams.
            List<TeamView> sorted = new ArrayList<>(result.teams);
            // ONLINE_OWNER sorts on "owner offline", where false comes before true, so teams whose
            // owner is online come first and are then ordered by name, case-sensitively.
            if (draft.sort == Sort.NAME) sorted.sort(Comparator.comparing(TeamView::name, String.CASE_INSENSITIVE_ORDER));
            else if (draft.sort == Sort.ONLINE_OWNER) sorted.sort(Comparator.comparing((TeamView team) -> Bukkit.getPlayer(team.ownerId()) == null).thenComparing(TeamView::name));
            menus.openBountyTeamSelection(player, result.own.orElseThrow(), List.copyOf(sorted), draft.page, result.ranks, result.activeCounts);
        }));
    }

    /**
     * A new target also resets the page to 0. Text that is not a UUID leaves the draft unchanged.
     */
    private void select(Player player, String raw) { try { draft(player).selected = UUID.fromString(raw); draft(player).page = 0; open(player); } catch (IllegalArgumentException invalid) { player.sendMessage(Component.text("Invalid bounty target")); } }
    private void amount(Player player, String raw) {
        // Commas are stripped, so "1,500" becomes 1500. Zero, negative and unparsable values are
        // rejected and the draft keeps its old amount.
        try { BigDecimal value = new BigDecimal(raw.replace(",", "")); if (value.signum() <= 0) throw new NumberFormatException(); draft(player).amount = value; open(player); }
        catch (NumberFormatException invalid) { player.sendMessage(Component.text("Enter a positive bounty amount")); }
    }
    private void adjust(Player player, String[] args) {
        if (args.length < 4) { open(player); return; }
        // A step that is not a number is ignored and no menu is reopened.
        BigDecimal step; try { step = new BigDecimal(args[3]); } catch (NumberFormatException error) { return; }
        // "-" subtracts the step and any other token adds it, and the result is floored at zero.
        // For example, 100 with "- 250" gives 0, which confirm then rejects.
        Draft draft = draft(player); draft.amount = (draft.amount == null ? BigDecimal.ZERO : draft.amount).add(args[2].equals("-") ? step.negate() : step).max(BigDecimal.ZERO); open(player);
    }
    /**
     * Closing the inventory lets the player type. onChatInput consumes the next chat message as
     * the answer.
     */
    private void custom(Player player) { input.put(player.getUniqueId(), InputMode.AMOUNT); player.closeInventory(); messages.send(player, "bounty-custom-amount"); }
    private void search(Player player) { input.put(player.getUniqueId(), InputMode.SEARCH); player.closeInventory(); messages.send(player, "bounty-search"); }

    /**
     * LOWEST runs before the other priorities, so the prompt answer is cancelled before later chat
     * listeners see it.
     */
    @EventHandler(priority=EventPriority.LOWEST)
    public void onChatInput(AsyncChatEvent event) {
        // Players with no pending prompt chat normally, because remove returns null for them.
        InputMode mode = input.remove(event.getPlayer().getUniqueId());
        if (mode == null) return;
        event.setCancelled(true);
        String value = PlainTextComponentSerializer.plainText().serialize(event.message()).strip();
        // Chat events arrive off the main thread, so draft changes and menus are deferred.
        // "cancel" reopens the dashboard unchanged. A search answer replaces the filter and
        // returns to page 0.
        sync(() -> {
            if (value.equalsIgnoreCase("cancel")) { open(event.getPlayer()); return; }
            if (mode == InputMode.AMOUNT) amount(event.getPlayer(), value);
            else { Draft draft = draft(event.getPlayer()); draft.search = value; draft.page = 0; targets(event.getPlayer()); }
        });
    }
    @EventHandler public void onQuit(PlayerQuitEvent event) { drafts.remove(event.getPlayer().getUniqueId()); input.remove(event.getPlayer().getUniqueId()); }
    /**
     * The draft is removed only on success, so a failed create keeps the player's choices for
     * another try.
     */
    private void confirm(Player player) {
        Draft draft = draft(player);
        if (draft.selected == null) { messages.send(player, "bounty-select-team"); return; }
        if (draft.amount == null || draft.amount.signum() <= 0) { messages.send(player, "bounty-select-amount"); return; }
        manager.create(player.getUniqueId(), draft.selected, draft.targetOwner, draft.targetOwnerName, draft.amount).whenComplete((created, error) -> sync(() -> {
            if (!player.isOnline()) return;
            if (error != null) { showError(player, error, "Bounty creation failed"); return; }
            drafts.remove(player.getUniqueId());
            notifications.bountyCreated(created.creatorTeam(), created.targetTeamName(), created.reward().toPlainString());
            // The target team is notified only after a second lookup of the creator team's name,
            // with "Unknown team" used when that team is not found.
            service.findTeam(created.creatorTeam()).thenAccept(creator -> notifications.bountyTargeted(created.targetTeam(), creator.map(TeamView::name).orElse("Unknown team"), created.reward().toPlainString()));
            messages.send(player, "bounty-created", Map.of("team", Component.text(created.targetTeamName()), "amount", Component.text(created.reward().toPlainString())));
        }));
    }
    /**
     * Expects "create <team name> <amount>" and has fewer arguments open the dashboard. It only
     * fills the draft; amount() reopens the dashboard, which refreshes the owner fields, and
     * confirm is still needed to create the bounty.
     */
    private void advancedCreate(Player player, String[] args) {
        if (args.length < 4) { open(player); return; }
        service.findTeamByName(args[2]).whenComplete((target, error) -> sync(() -> {
            if (error != null || target.isEmpty()) player.sendMessage(Component.text("Target team not found"));
            else { draft(player).selected = target.get().id(); amount(player, args[3]); }
        }));
    }
    /**
     * The player's team is loaded before its bounties. Active entries get a cancel command only
     * when the player's own team created the bounty, and history entries get no action.
     */
    private void list(Player player, boolean active) {
        service.findPlayerTeam(player.getUniqueId()).whenComplete((team, teamError) -> {
            if (teamError != null || team.isEmpty()) { sync(() -> player.sendMessage(Component.text("You are not in a team"))); return; }
            manager.list(team.get().id(), active).whenComplete((values, error) -> sync(() -> {
                if (error != null) { showError(player, error, "Could not load bounties"); return; }
                // The stored owner name passes through safe() because it is embedded in markup
                // text.
                List<MenuManager.Entry> entries = values.stream().map(value -> new MenuManager.Entry("TARGET","<"+(active?"#FFD166":"#B8A9C9")+">"+value.status()+" ʙᴏᴜɴᴛʏ</"+(active?"#FFD166":"#B8A9C9")+">",List.of("<#B8A9C9>Target owner: "+safe(value.targetOwnerName()),"<#B8A9C9>Reward: "+value.reward(),"<#B8A9C9>Expires: "+value.expiresAt(),"<#B8A9C9>Status: "+value.status()),active&&value.creatorTeam().equals(team.get().id())?"team bounty cancel "+value.id():null)).toList();
                menus.openSimple(player, NexoraGuiHolder.Screen.GENERIC, active?"<gradient:#9D4EDD:#E0AAFF><bold>ᴀᴄᴛɪᴠᴇ ʙᴏᴜɴᴛɪᴇ\u0455</bold></gradient>":"<gradient:#9D4EDD:#E0AAFF><bold>ʙᴏᴜɴᴛʏ ʜɪ\u0455ᴛᴏʀʏ</bold></gradient>", entries);
            }));
        });
    }
    /**
     * A successful cancel reopens the active list. An id that is not a UUID is reported without
     * calling the manager.
     */
    private void cancel(Player player, String raw) {
        try { manager.cancel(player.getUniqueId(), UUID.fromString(raw)).whenComplete((ignored, error) -> sync(() -> { if (error != null) showError(player, error, "Could not cancel bounty"); else list(player, true); })); }
        catch (IllegalArgumentException invalid) { player.sendMessage(Component.text("Invalid bounty")); }
    }
    private Draft draft(Player player) { return drafts.computeIfAbsent(player.getUniqueId(), ignored -> new Draft()); }
    /**
     * Runs the action in a task on the main server thread, which every menu and player call here
     * relies on.
     */
    private void sync(Runnable action) { Bukkit.getScheduler().runTask(plugin, action); }
    /**
     * Returns the fallback both when the index is past the end and when the text is not an
     * integer.
     */
    private static int integer(String[] args, int index, int fallback) { try { return args.length > index ? Integer.parseInt(args[index]) : fallback; } catch (NumberFormatException ignored) { return fallback; } }

    /**
     * Shows the deepest cause's message, so a wrapped failure reports its original text. A null
     * error or a blank message shows the fallback instead.
     */
    private static void showError(Player player, Throwable error, String fallback) {
        String detail = error == null ? null : root(error).getMessage();
        player.sendMessage(Component.text(detail == null || detail.isBlank() ? fallback : detail));
    }
    private static Throwable root(Throwable value) { while (value.getCause() != null) value = value.getCause(); return value; }
    /**
     * Replaces angle brackets with single guillemets so a stored name cannot open or close markup
     * tags.
     */
    private static String safe(String value) { return value == null ? "" : value.replace("<", "‹").replace(">", "›"); }

    private enum InputMode { AMOUNT, SEARCH }
    /**
     * The modulo wraps the last constant back to the first.
     */
    private enum Sort { RANKING, NAME, ONLINE_OWNER; Sort next() { return values()[(ordinal() + 1) % values().length]; } }
    /**
     * Intermediate value carried between the thenCombine stages in targets(). Ranks start empty
     * and are filled by withRanks.
     */
    private record TargetData(List<TeamView> teams, Map<UUID,Integer> activeCounts, Map<UUID,Integer> ranks) {
        private static TargetData withoutRanks(List<TeamView> teams, Map<UUID,Integer> counts) { return new TargetData(teams, counts, Map.of()); }
        /**
         * A rank is the 1-based leaderboard position, so the third team listed gets 3. Teams
         * missing from the leaderboard get no entry, and a repeated id keeps its later position.
         */
        private static TargetData withRanks(TargetData data, List<TeamView> leaderboard) { var ranks = new LinkedHashMap<UUID,Integer>(); for (int i = 0; i < leaderboard.size(); i++) ranks.put(leaderboard.get(i).id(), i + 1); return new TargetData(data.teams, data.activeCounts, Map.copyOf(ranks)); }
    }
    private record TargetResult(Optional<TeamView> own, List<TeamView> teams, Map<UUID,Integer> activeCounts, Map<UUID,Integer> ranks) {}
    /**
     * A new draft starts with a zero amount, an empty search, page 0 and RANKING order. It has no
     * target until select or create sets one.
     */
    private static final class Draft { private UUID selected; private UUID targetOwner; private String targetOwnerName; private BigDecimal amount = BigDecimal.ZERO; private String search = ""; private int page; private Sort sort = Sort.RANKING; }
}
