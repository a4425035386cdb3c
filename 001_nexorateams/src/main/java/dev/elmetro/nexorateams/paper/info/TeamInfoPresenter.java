/*
 * Shows a team's profile in chat. show looks up the viewer's own team or a named one. load then
 * starts five lookups at once (members page by page, PvP flag, challenge snapshots, team
 * statistics and member statistics) and joins them into a Result. Completion callbacks may run off
 * the main thread, so every message goes through sync on the server thread after a check that the
 * viewer is still online. A rank map is rebuilt asynchronously every 1200 ticks and read by render
 * through an atomic reference.
 */
package dev.elmetro.nexorateams.paper.info;

import dev.elmetro.nexorateams.api.model.MemberView;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.info.TeamInfoPolicy;
import dev.elmetro.nexorateams.paper.challenge.ChallengeManager;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Presents the public team profile in chat. */
public final class TeamInfoPresenter {
    private static final TextColor PRIMARY = TextColor.color(0x9D4EDD);
    private static final TextColor LIGHT = TextColor.color(0xE0AAFF);
    private static final TextColor WHITE = TextColor.color(0xFFFFFF);
    private static final TextColor MUTED = TextColor.color(0xB8A9C9);
    private static final TextColor SUCCESS = TextColor.color(0x62E6A7);
    private static final TextColor WARNING = TextColor.color(0xFFD166);
    private static final TextColor ERROR = TextColor.color(0xFF335F);
    private static final TextColor DARK = TextColor.color(0x170B24);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("")
            .withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final NexoraService service;
    private final MessageService messages;
    private final ConfigManager configs;
    private final ChallengeManager challenges;
    /**
     * Team id to rank, starting at 1; empty until the first refresh completes, and replaced as a
     * whole so readers never see a partial map.
     */
    private final AtomicReference<Map<UUID, Integer>> leaderboard = new AtomicReference<>(Map.of());

    public TeamInfoPresenter(JavaPlugin plugin, NexoraService service, MessageService messages,
                             ConfigManager configs, ChallengeManager challenges) {
        this.plugin = plugin;
        this.service = service;
        this.messages = messages;
        this.configs = configs;
        this.challenges = challenges;
        // First refresh after 20 ticks, then every 1200 ticks, off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refreshLeaderboard, 20L, 1200L);
    }

    /**
     * A null team name means the viewer's own team.
     */
    public void show(Player viewer, String requestedTeam) {
        CompletionStage<Optional<TeamView>> lookup = requestedTeam == null
                ? service.findPlayerTeam(viewer.getUniqueId())
                : service.findTeamByName(requestedTeam);
        lookup.whenComplete((team, error) -> {
            // A failed lookup and an empty result both tell the viewer the team was not found.
            if (error != null || team.isEmpty()) {
                sync(() -> { if (viewer.isOnline()) viewer.sendMessage(Component.text("Team not found")); });
                return;
            }
            // load only starts further async calls, so it can run on whatever thread completed the
            // lookup.
            load(viewer, team.orElseThrow());
        });
    }

    private void load(Player viewer, TeamView team) {
        CompletableFuture<List<MemberView>> members = allMembers(team.id());
        CompletableFuture<Boolean> pvp = service.teamPvp(team.id()).toCompletableFuture();
        CompletableFuture<List<ChallengeManager.ChallengeSnapshot>> challengeSnapshot =
                challenges.snapshot(team.id()).toCompletableFuture();
        CompletableFuture<Map<String, String>> teamStats = service.teamStatistics(team.id()).toCompletableFuture();
        CompletableFuture<Map<UUID, Map<String, String>>> memberStats =
                service.memberStatistics(team.id()).toCompletableFuture();

        // allOf fails if any part fails, which skips thenApply and hands the failure to the
        // callback; the join calls cannot block because every future is already done.
        CompletableFuture.allOf(members, pvp, challengeSnapshot, teamStats, memberStats)
                .thenApply(ignored -> new Result(team, members.join(), pvp.join(), challengeSnapshot.join(),
                        teamStats.join(), memberStats.join()))
                .whenComplete((result, failure) -> sync(() -> {
                    if (!viewer.isOnline()) {
                        return;
                    }
                    if (failure != null) {
                        viewer.sendMessage(Component.text("Could not load the team profile"));
                        return;
                    }
                    render(viewer, result);
                }));
    }

    private CompletableFuture<List<MemberView>> allMembers(UUID teamId) {
        CompletableFuture<List<MemberView>> result = new CompletableFuture<>();
        loadMemberPage(teamId, 0, new ArrayList<>(), result);
        return result;
    }

    /**
     * Fetches 100 members per page and recurses from the completion callback until a page comes
     * back short. For example, 250 members take pages 0, 1 and 2 (100, 100, 50), while exactly 200
     * needs a third, empty page. The first error fails the whole result.
     */
    private void loadMemberPage(UUID teamId, int page, List<MemberView> collected,
                                CompletableFuture<List<MemberView>> result) {
        service.members(teamId, page, 100).whenComplete((batch, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
            } else {
                collected.addAll(batch);
                if (batch.size() < 100) {
                    // The accumulated list is copied into an immutable list before completing.
                    result.complete(List.copyOf(collected));
                } else {
                    loadMemberPage(teamId, page + 1, collected, result);
                }
            }
        });
    }

    /**
     * Ranks follow the order of the returned teams, starting at 1; on error the previous map stays
     * in place.
     */
    private void refreshLeaderboard() {
        service.overallLeaderboardSnapshot(10_000).whenComplete((teams, error) -> {
            if (error != null) return;
            LinkedHashMap<UUID, Integer> positions = new LinkedHashMap<>();
            int rank = 1;
            for (TeamView team : teams) positions.put(team.id(), rank++);
            leaderboard.set(Map.copyOf(positions));
        });
    }

    private void render(Player viewer, Result result) {
        TeamView team = result.team();
        // Highest role weight comes first, and ties are broken by the resolved player name.
        List<MemberView> sorted = result.members().stream()
                .sorted(Comparator.comparingInt(MemberView::roleWeight).reversed()
                        .thenComparing(member -> name(member.playerId())))
                .toList();
        // Bukkit.getPlayer returns non-null only for players online on this server.
        long online = sorted.stream().filter(member -> Bukkit.getPlayer(member.playerId()) != null).count();
        String position = TeamInfoPolicy.cachedPosition(team.id(), leaderboard.get());
        // Reads the XP needed for the next level; for example, level 4 reads levels.5.required-xp.
        // With no entry, the team's current experience is used instead.
        long requiredXp = configs.get("levels.yml").getLong("levels." + (team.level() + 1) + ".required-xp", team.experience());
        // Both COMPLETED and CLAIMED count as done. The active challenge shown is the ACTIVE one
        // whose definition has the lowest ordinal, or NONE.
        long completed = result.challenges().stream().filter(value -> value.state().equals("COMPLETED") || value.state().equals("CLAIMED")).count();
        String active = result.challenges().stream().filter(value -> value.state().equals("ACTIVE")).min(Comparator.comparingInt(value -> value.definition().ordinal()))
                .map(value -> value.definition().displayName()).orElse("NONE");

        viewer.sendMessage(messages.raw("", Map.of()));
        viewer.sendMessage(messages.raw("", Map.of()));
        viewer.sendMessage(Component.empty());
        teamNameLine(viewer, team);
        line(viewer, "", team.tag(), WHITE);
        line(viewer, "", Integer.toString(team.level()), LIGHT);
        line(viewer, "", team.experience() + "" + requiredXp, WHITE);
        line(viewer, "", team.balance().toPlainString(), SUCCESS);
        line(viewer, "", position, WARNING);
        line(viewer, "", result.pvp() ? "" : "", result.pvp() ? SUCCESS : ERROR);
        line(viewer, "", online + "" + sorted.size(), WHITE);
        line(viewer, "", DATE.format(team.createdAt()), WHITE);
        line(viewer, "", stat(result.teamStats(), "kills", "player_kills") + "" + stat(result.teamStats(), "deaths", "player_deaths"), WHITE);
        line(viewer, "", Long.toString(completed), WHITE);
        line(viewer, "", active, WHITE);

        // Only the role names OWNER, ADMIN and MEMBER get a section, so a member with any other
        // role name is listed in none of them.
        section(viewer, "", PRIMARY, sorted.stream().filter(member -> member.roleName().equals("OWNER")).toList(), result.memberStats());
        section(viewer, "", WARNING, sorted.stream().filter(member -> member.roleName().equals("ADMIN")).toList(), result.memberStats());
        section(viewer, "", WHITE, sorted.stream().filter(member -> member.roleName().equals("MEMBER")).toList(), result.memberStats());
        // With more than 12 members, a clickable line runs /team members for the full list.
        if (sorted.size() > 12) {
            viewer.sendMessage(Component.text("", LIGHT)
                    .hoverEvent(Component.text("", WHITE))
                    .clickEvent(ClickEvent.runCommand("/team members " + team.name())));
        }
        viewer.sendMessage(messages.raw("", Map.of()));
    }

    private void section(Player viewer, String heading, TextColor color, List<MemberView> members,
                         Map<UUID, Map<String, String>> statistics) {
        viewer.sendMessage(Component.text(heading, color));
        // An empty role still prints its heading, followed by one muted line.
        if (members.isEmpty()) {
            viewer.sendMessage(Component.text("", MUTED));
            return;
        }
        List<Component> names = new ArrayList<>();
        for (MemberView member : members) names.add(member(member, statistics.getOrDefault(member.playerId(), Map.of())));
        // Passes 4 to TeamInfoPolicy.wrap and sends each returned group as one chat line, with a
        // muted separator before every entry except the first.
        for (List<Component> wrapped : TeamInfoPolicy.wrap(names, 4)) {
            Component line = Component.empty();
            for (int index = 0; index < wrapped.size(); index++) {
                if (index > 0) line = line.append(Component.text("", MUTED));
                line = line.append(wrapped.get(index));
            }
            viewer.sendMessage(line);
        }
    }

    /**
     * The name uses the SUCCESS color when online and ERROR otherwise. The hover shows the role,
     * then either the configured server-id (default local) or the last-seen time, then
     * contribution and kill stats.
     */
    private Component member(MemberView member, Map<String, String> statistics) {
        Player online = Bukkit.getPlayer(member.playerId());
        boolean isOnline = online != null;
        String server = configs.main().getString("server-id", "local");
        Component hover = Component.text("", MUTED)
                .append(Component.text(member.roleName(), WHITE)).appendNewline()
                .append(Component.text(isOnline ? "" + server + "" : "" + lastSeen(member.lastSeen()), WHITE))
                .append(Component.text("" + stat(statistics, "contribution", "challenge_contribution") + "" + stat(statistics, "kills", "player_kills"), MUTED));
        return Component.text(name(member.playerId()), isOnline ? SUCCESS : ERROR)
                .hoverEvent(HoverEvent.showText(hover));
    }

    private static String lastSeen(Instant value) {
        // Null and the epoch both count as never seen and take the first branch instead of a
        // formatted date.
        return value == null || value.equals(Instant.EPOCH) ? "" : "" + DATE.format(value);
    }

    private static String name(UUID id) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        // A player the server has no name for is shown by UUID string.
        return player.getName() == null ? id.toString() : player.getName();
    }

    /**
     * Returns the first non-blank value among the keys, so a later key is used only when earlier
     * ones are missing or blank.
     */
    private static String stat(Map<String, String> values, String... keys) {
        for (String key : keys) {
            String value = values.get(key);
            if (value != null && !value.isBlank()) return value;
        }
        return "";
    }

    private static void teamNameLine(Player viewer, TeamView team) {
        viewer.sendMessage(teamNameComponent(team.name(), team.color()));
    }

    static Component teamNameComponent(String teamName, String hex) {
        // fromHexString gives null for a value it cannot parse, and the name then falls back to
        // PRIMARY.
        TextColor selected = TextColor.fromHexString(hex);
        return Component.text("", MUTED).append(Component.text(teamName, selected == null ? PRIMARY : selected));
    }

    private static void line(Player viewer, String label, String value, TextColor color) {
        viewer.sendMessage(Component.text(label + "", MUTED).append(Component.text(value, color)));
    }

    /**
     * runTask queues the action for the next tick on the main server thread, where Bukkit player
     * calls belong.
     */
    private void sync(Runnable action) { Bukkit.getScheduler().runTask(plugin, action); }

    /**
     * Bundles the joined results of load so render receives them as one value.
     */
    private record Result(
            TeamView team,
            List<MemberView> members,
            boolean pvp,
            List<ChallengeManager.ChallengeSnapshot> challenges,
            Map<String, String> teamStats,
            Map<UUID, Map<String, String>> memberStats) {}
}
