/*
 * Builds every chest-style team menu for players from live team data and writes each slot's icon,
 * text and click command into a NexoraGuiHolder. Screens that need data ask NexoraService for a
 * CompletionStage and pass the result to sync, which resumes on the server main thread only if the
 * player is still online. Screens whose data the caller already holds render straight away. Each
 * screen creates a fresh holder, paints the border with filler panes, places head buttons through
 * headButton or playerHeadButton, then opens the inventory. All text goes through render, which
 * swaps colour names for theme.yml hex values, optionally applies small caps and fills
 * placeholders; holders record the team IDs they show so refreshOpenTeamMenus can close menus for
 * a team that changed.
 */
package dev.elmetro.nexorateams.paper.gui;

import dev.elmetro.nexorateams.api.model.MemberView;
import dev.elmetro.nexorateams.api.model.RoleView;
import dev.elmetro.nexorateams.api.model.TeamLocationView;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.text.SmallCapsFormatter;
import dev.elmetro.nexorateams.paper.challenge.ChallengeDefinition;
import dev.elmetro.nexorateams.paper.challenge.ChallengeManager;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.config.TeamColorPalette;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no state between calls apart from its final collaborators; every open method builds a new
 * holder, so no menu is reused.
 */
public final class MenuManager {
    /**
     * Fallback hex colours passed to theme; any theme.yml key that is missing or not in #RRGGBB
     * form resolves to the matching constant here.
     */
    private static final String PRIMARY = "#9D4EDD";
    private static final String SECONDARY = "#C77DFF";
    private static final String LIGHT = "#E0AAFF";
    private static final String WHITE = "#FFFFFF";
    private static final String MUTED = "#B8A9C9";
    private static final String DARKER = "#0D0614";
    private static final String SUCCESS = "#62E6A7";
    private static final String WARNING = "#FFD166";
    private static final String ERROR = "#FF335F";
    /**
     * Cap on rendered lore lines per item, applied in decorate after null and blank lines are
     * dropped.
     */
    private static final int MAX_LORE_LINES = 6;

    private final JavaPlugin plugin;
    private final NexoraService service;
    private final MessageService messages;
    /**
     * Created in the constructor rather than passed in.
     */
    private final CustomHeadFactory heads;
    private final ConfigManager configs;

    public MenuManager(JavaPlugin plugin, NexoraService service, MessageService messages, ConfigManager configs) {
        this.plugin = plugin;
        this.service = service;
        this.messages = messages;
        this.configs = configs;
        // The factory receives a supplier instead of a loaded configuration; each invocation of
        // the lambda calls configs.get again.
        this.heads = new CustomHeadFactory(plugin, () -> configs.get("gui-heads.yml"));
    }

    /**
     * Looks up the player's team asynchronously and shows the dashboard if the player has one,
     * otherwise the no-team screen.
     */
    public void openRoot(Player player) {
        service.findPlayerTeam(player.getUniqueId()).whenComplete((team, error) -> sync(player, viewer -> {
            // Any lookup failure sends the error message with the GUI-LOAD reference and opens
            // nothing.
            if (error != null) {
                messages.send(viewer, "error", Map.of("reference", Component.text("GUI-LOAD")));
                return;
            }
            if (team.isPresent()) {
                openDashboard(viewer, team.orElseThrow());
            } else {
                openNoTeam(viewer);
            }
        }));
    }

    /**
     * Fetches the team PvP flag before rendering; a failed lookup or a null result shows as PvP
     * off, because only Boolean.TRUE passes the check.
     */
    public void openDashboard(Player player, TeamView team) {
        service.teamPvp(team.id()).whenComplete((enabled, error) -> sync(player,
                viewer -> renderDashboard(viewer, team, error == null && Boolean.TRUE.equals(enabled))));
    }

    /**
     * Lays out the 54-slot dashboard: a profile head at the top centre, feature buttons in the
     * interior rows and navigation in the bottom row. Each button's command is stored on the
     * holder through headButton, so a click is resolved from that stored action.
     */
    private void renderDashboard(Player player, TeamView team, boolean pvpEnabled) {
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.DASHBOARD, 54, guiTitle("Team Dashboard"));
        // Tracking the team lets refreshOpenTeamMenus close this dashboard when the team changes.
        holder.trackTeam(team.id());
        fill(holder);
        // Shared placeholder values for the profile head; the other buttons pass smaller maps
        // holding only the keys their lore uses.
        Map<String, Component> summary = Map.of(
                "team_name", teamName(team),
                "team_tag", plain(team.tag()),
                "level", plain(team.level()),
                "xp", plain(team.experience()),
                "members", plain(team.memberCount()),
                "balance", plain(team.balance().toPlainString()));
        headButton(holder, 4, "team-profile", "<bold><team_name></bold>", List.of(
                label("Tag") + " <" + theme("white", WHITE) + "><team_tag></" + theme("white", WHITE) + ">",
                label("Level") + " <" + theme("white", WHITE) + "><level></" + theme("white", WHITE) + "> "
                        + dot() + " " + label("XP") + " <" + theme("light", LIGHT) + "><xp></"
                        + theme("light", LIGHT) + ">",
                label("Members") + " <" + theme("white", WHITE) + "><members></" + theme("white", WHITE) + "> "
                        + dot() + " " + label("Bank") + " <" + theme("success", SUCCESS) + "><balance></"
                        + theme("success", SUCCESS) + ">",
                click("Click to view the public profile")), "team info", summary);
        headButton(holder, 10, "members", itemName("Team Members"), List.of(description(
                "View owners, admins, and members."),
                label("Total") + " <" + theme("white", WHITE) + "><members></" + theme("white", WHITE) + ">",
                click("Click to open")), "team members", Map.of("members", plain(team.memberCount())));
        // Uses the owner's player head as the icon instead of a configured head.
        playerHeadButton(holder, 12, team.ownerId(), itemName("Team Information"), List.of(
                description("Review the complete public profile."),
                label("Team") + " <team_name>",
                click("Click to view")), "team info gui", Map.of("team_name", teamName(team)));
        headButton(holder, 14, "challenges", itemName("Challenges"), List.of(
                description("Complete objectives together."),
                label("Team level") + " <" + theme("white", WHITE) + "><level></" + theme("white", WHITE) + ">",
                click("Click to browse tiers")), "team challenges", Map.of("level", plain(team.level())));
        headButton(holder, 16, "rankings", itemName("Rankings"), List.of(
                description("Compare team performance."), click("Click to view")), "team top");
        headButton(holder, 19, "homes", itemName("Team Homes"), List.of(
                description("Teleport to shared safe locations."), click("Click to open")), "team homes");
        headButton(holder, 21, "warps", itemName("Team Warps"), List.of(
                description("Travel through the team warp network."), click("Click to open")), "team warps");
        headButton(holder, 23, "bank", itemName("Team Bank"), List.of(
                description("Manage the shared treasury."),
                label("Balance") + " <" + theme("success", SUCCESS) + "><balance></" + theme("success", SUCCESS) + ">",
                click("Click to open")), "team bank", Map.of("balance", plain(team.balance().toPlainString())));
        headButton(holder, 25, "bounty", itemName("Team Bounties"), List.of(
                description("Create and track owner bounties."), click("Click to open")), "team bounty");
        headButton(holder, 28, "alliances", itemName("Alliances"), List.of(
                description("Review allies, truces, and enemies."), click("Click to open")), "team relation");
        // The head key, description, status and click hint all follow pvpEnabled, while the
        // command stays "team pvp" either way, so the same click toggles the setting.
        headButton(holder, 30, pvpEnabled ? "team-pvp-enabled" : "team-pvp-disabled", itemName("Team PvP"), List.of(
                description(pvpEnabled ? "Teammate damage is allowed." : "Teammate damage is blocked."),
                label("Status") + " " + status(pvpEnabled ? "On" : "Off", pvpEnabled),
                click(pvpEnabled ? "Click to disable" : "Click to enable")), "team pvp");
        headButton(holder, 32, "applications", itemName("Applications"), List.of(
                description("Review requests to join."), click("Click to open")), "team applications");
        headButton(holder, 34, "settings", itemName("Team Settings"), List.of(
                description("Configure team policies."), click("Click to open")), "team settings");
        headButton(holder, 37, "logs", itemName("Activity Logs"), List.of(
                description("Review recent team actions."), click("Click to open")), "team logs");
        headButton(holder, 39, "statistics", itemName("Team Statistics"), List.of(
                description("Review progression and performance."),
                label("Current XP") + " <" + theme("light", LIGHT) + "><xp></"
                        + theme("light", LIGHT) + ">",
                click("Click to view")), "team stats", Map.of("xp", plain(team.experience())));
        headButton(holder, 41, "help", itemName("Help"), List.of(
                description("View available team commands."), click("Click to view")), "team help");
        headButton(holder, 43, "about", itemName("About"), List.of(
                description("NexoraTeams by Example Studio."),
                label("Discord") + " <" + theme("white", WHITE) + ">example.user</"
                        + theme("white", WHITE) + ">",
                click("Click to view")), "team about");
        // Slots 45, 49 and 53 sit in the bottom border row and replace the filler panes there.
        navigation(holder, 45, "back", "Browse Teams", "Return to the public team browser.", "team browse");
        navigation(holder, 49, "refresh", "Refresh", "Reload live dashboard values.", "team");
        navigation(holder, 53, "close", "Close", "Close this menu.", "close");
        player.openInventory(holder.getInventory());
    }

    /**
     * Shown when the player has no team: offers creation help, the team browser and pending
     * invites, with refresh and close in the bottom row.
     */
    private void openNoTeam(Player player) {
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.NO_TEAM, 54, guiTitle("Find Your Team"));
        fill(holder);
        headButton(holder, 20, "team-profile", itemName("Create a Team"), List.of(
                description("Start a new team as its owner."), click("Click to view creation help")),
                "team help create");
        headButton(holder, 22, "rankings", itemName("Browse Teams"), List.of(
                description("Discover active public teams."), click("Click to browse")), "team browse");
        headButton(holder, 24, "applications", itemName("Your Invites"), List.of(
                description("Review invitations waiting for you."), click("Click to open")), "team invites");
        navigation(holder, 49, "refresh", "Refresh", "Reload your current team status.", "team");
        navigation(holder, 53, "close", "Close", "Close this menu.", "close");
        player.openInventory(holder.getInventory());
    }

    /**
     * Shows one page of up to 45 teams in slots 0 to 44, each as the owner's head; page is
     * zero-based and is passed straight to the service.
     */
    public void openBrowser(Player player, int page) {
        service.browse(page, 45).whenComplete((teams, error) -> sync(player, viewer -> {
            if (error != null) {
                messages.send(viewer, "error", Map.of("reference", Component.text("BROWSE")));
                return;
            }
            NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.BROWSER, 54, guiTitle("Team Browser"));
            fill(holder);
            // Teams fill slots from 0 upward, overwriting the top border and the side border panes
            // that fill just placed.
            int slot = 0;
            for (TeamView team : teams) {
                holder.trackTeam(team.id());
                // The recruitment mode's enum name has underscores turned into spaces and is then
                // set in small caps.
                Map<String, Component> values = Map.of(
                        "team_name", teamName(team),
                        "team_tag", plain(team.tag()),
                        "level", plain(team.level()),
                        "members", plain(team.memberCount()),
                        "recruitment", pluginText(team.recruitmentMode().name().replace('_', ' ')));
                holder.getInventory().setItem(slot, decorate(heads.playerHead(team.ownerId()),
                        "<bold><team_name></bold>", List.of(
                        label("Tag") + " <" + theme("white", WHITE) + "><team_tag></" + theme("white", WHITE) + ">",
                        label("Level") + " <" + theme("white", WHITE) + "><level></" + theme("white", WHITE) + "> "
                                + dot() + " " + label("Members") + " <" + theme("white", WHITE) + "><members></"
                                + theme("white", WHITE) + ">",
                        label("Recruitment") + " <" + theme("light", LIGHT) + "><recruitment></"
                                + theme("light", LIGHT) + ">",
                        click("Click to view the profile")), values));
                // The click opens the public profile by team name, not by ID.
                holder.action(slot, "team info " + team.name());
                slot++;
            }
            // The label is one-based while the command is zero-based: with page 2 the button reads
            // "Go to page 2." and runs "team browse 1".
            if (page > 0) {
                navigation(holder, 45, "previous", "Previous", "Go to page " + page + ".",
                        "team browse " + (page - 1));
            }
            navigation(holder, 49, "team-profile", "Dashboard", "Return to your team dashboard.", "team");
            // A full page of 45 is taken as a sign that more teams follow; Next is shown whenever
            // this page is full, even if the following page turns out empty.
            if (teams.size() == 45) {
                navigation(holder, 53, "next", "Next", "Go to page " + (page + 2) + ".",
                        "team browse " + (page + 1));
            }
            viewer.openInventory(holder.getInventory());
        }));
    }

    /**
     * Opens the first page of the member list.
     */
    public void openMembers(Player player, TeamView team) {
        openMembers(player, team, 0);
    }

    /**
     * Page size comes from gui/members.yml and is clamped to 1..45 so the list fits above the
     * bottom row: a configured 100 becomes 45 and 0 becomes 1.
     */
    private void openMembers(Player player, TeamView team, int page) {
        FileConfiguration yaml = configs.get("gui/members.yml");
        int pageSize = Math.max(1, Math.min(45, yaml.getInt("page-size", 45)));
        // Negative page numbers are treated as page 0.
        int safePage = Math.max(0, page);
        CompletionStage<List<MemberView>> current = service.members(team.id(), safePage, pageSize);
        // The following page is requested only to learn whether a Next button is needed; its
        // members are never shown on this screen.
        CompletionStage<List<MemberView>> following = service.members(team.id(), safePage + 1, pageSize);
        // thenCombine waits for both lookups; if either fails, error is set and the player only
        // sees the MEMBERS error message.
        current.thenCombine(following, (members, next) -> new MemberPageData(members, !next.isEmpty()))
                .whenComplete((data, error) -> sync(player, viewer -> {
                    if (error != null) {
                        messages.send(viewer, "error", Map.of("reference", Component.text("MEMBERS")));
                        return;
                    }
                    // A page past the end, for example after members left, steps back one page and
                    // retries, repeating until a non-empty page or page 0 is reached.
                    if (data.members().isEmpty() && safePage > 0) {
                        openMembers(viewer, team, safePage - 1);
                        return;
                    }
                    // A title from the YAML replaces the default but still passes through
                    // normalizeGuiTitle in holder.
                    NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.MEMBERS, 54,
                            yaml.getString("title", guiTitle("Team Members")));
                    holder.trackTeam(team.id());
                    fill(holder);
                    int slot = 0;
                    for (MemberView member : data.members()) {
                        // Offline players without a known name show the first eight characters of
                        // their UUID instead.
                        var offline = Bukkit.getOfflinePlayer(member.playerId());
                        String playerName = offline.getName() == null
                                ? member.playerId().toString().substring(0, 8)
                                : offline.getName();
                        boolean online = offline.isOnline();
                        // Online members get their name in the success colour and offline members
                        // in the error colour; the status line uses the same choice.
                        Map<String, Component> values = Map.of(
                                "player_name", colored(playerName,
                                        online ? theme("success", SUCCESS) : theme("error", ERROR)),
                                "role", pluginText(member.roleName()),
                                "joined", plain(member.joinedAt()),
                                "last_seen", plain(member.lastSeen() == null ? "Unavailable" : member.lastSeen()),
                                "status", pluginText(online ? "Online" : "Offline"));
                        List<String> lore = new ArrayList<>();
                        lore.add(label("Role") + " <" + theme("white", WHITE) + "><role></"
                                + theme("white", WHITE) + ">");
                        lore.add(label("Status") + " <" + (online
                                ? theme("success", SUCCESS) : theme("error", ERROR)) + "><status></"
                                + (online ? theme("success", SUCCESS) : theme("error", ERROR)) + ">");
                        lore.add(label("Joined") + " <" + theme("white", WHITE) + "><joined></"
                                + theme("white", WHITE) + ">");
                        // The last-seen line appears only for offline members, and a null lastSeen
                        // shows "Unavailable".
                        if (!online) {
                            lore.add(label("Last seen") + " <" + theme("white", WHITE)
                                    + "><last_seen></" + theme("white", WHITE) + ">");
                        }
                        holder.getInventory().setItem(slot, decorate(heads.playerHead(member.playerId()),
                                "<player_name>", lore, values));
                        slot++;
                    }
                    // Paging here uses callbacks instead of commands: navigation gets a null
                    // command so no action is stored, and the callback closes the inventory and
                    // reopens the adjacent page with the same TeamView.
                    if (safePage > 0) {
                        navigation(holder, 45, "previous", "Previous", "Go to page " + safePage + ".", null);
                        holder.callback(45, nextViewer -> {
                            nextViewer.closeInventory();
                            openMembers(nextViewer, team, safePage - 1);
                        });
                    }
                    navigation(holder, 49, "back", "Back", "Viewing page " + (safePage + 1) + ".", "team");
                    if (data.hasNext()) {
                        navigation(holder, 53, "next", "Next", "Go to page " + (safePage + 2) + ".", null);
                        holder.callback(53, nextViewer -> {
                            nextViewer.closeInventory();
                            openMembers(nextViewer, team, safePage + 1);
                        });
                    }
                    viewer.openInventory(holder.getInventory());
                }));
    }

    /**
     * Pairs one page of members with whether the following page has any entries.
     */
    private record MemberPageData(List<MemberView> members, boolean hasNext) {
    }

    /**
     * Renders the bounty setup screen from state the caller already holds, so no service call is
     * made here. A null or negative amount shows as zero, and null presets are treated as an empty
     * list.
     */
    public void openBountyDashboard(Player player, TeamView selectedTeam,
                                    BigDecimal amount, List<BigDecimal> presets) {
        BigDecimal selectedAmount = amount == null ? BigDecimal.ZERO : amount.max(BigDecimal.ZERO);
        List<BigDecimal> safePresets = presets == null ? List.of() : presets;
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.BOUNTY_DASHBOARD, 54,
                guiTitle("Bounty Dashboard"));
        fill(holder);
        // Without a target, slot 20 holds an error-styled placeholder card with no command.
        if (selectedTeam == null) {
            headButton(holder, 20, "bounty-target", errorName("No Team Selected"), List.of(
                    description("Choose an eligible opposing team."),
                    errorText("A target is required to continue.")), null);
        } else {
            holder.trackTeam(selectedTeam.id());
            // The owner name falls back to the first eight UUID characters when the server has no
            // name for that player.
            var owner = Bukkit.getOfflinePlayer(selectedTeam.ownerId());
            String ownerName = owner.getName() == null
                    ? selectedTeam.ownerId().toString().substring(0, 8)
                    : owner.getName();
            Map<String, Component> values = Map.of(
                    "team_name", teamName(selectedTeam),
                    "team_tag", plain(selectedTeam.tag()),
                    "level", plain(selectedTeam.level()),
                    "owner", colored(ownerName, owner.isOnline()
                            ? theme("success", SUCCESS) : theme("error", ERROR)),
                    "members", plain(selectedTeam.memberCount()));
            playerHeadButton(holder, 20, selectedTeam.ownerId(), "<bold><team_name></bold>", List.of(
                    label("Tag") + " <" + theme("white", WHITE) + "><team_tag></" + theme("white", WHITE) + ">",
                    label("Level") + " <" + theme("white", WHITE) + "><level></" + theme("white", WHITE) + ">",
                    label("Primary owner") + " <owner>",
                    label("Members") + " <" + theme("white", WHITE) + "><members></"
                            + theme("white", WHITE) + ">"), null, values);
        }
        // The Select Team button always runs the same command; only its "Selected" line changes
        // with the current choice.
        Map<String, Component> selectedValues = selectedTeam == null
                ? Map.of("selection", pluginText("No target selected"))
                : Map.of("selection", teamName(selectedTeam));
        headButton(holder, 22, "bounty-target", itemName("Select Team"), List.of(
                description("Choose the bounty target."),
                label("Selected") + " <selection>",
                click("Click to browse")), "team bounty select", selectedValues);
        headButton(holder, 24, "bounty-amount", itemName("Set Amount"), List.of(
                description("Choose the bounty reward."),
                label("Amount") + " <" + theme("success", SUCCESS) + "><amount></"
                        + theme("success", SUCCESS) + ">",
                click("Click to change")), "team bounty amount",
                Map.of("amount", plain(selectedAmount.toPlainString())));
        // Up to seven presets fill slots 28 to 34; extra presets are ignored, and a null or
        // non-positive preset leaves its slot empty.
        int[] presetSlots = {28, 29, 30, 31, 32, 33, 34};
        for (int index = 0; index < Math.min(presetSlots.length, safePresets.size()); index++) {
            BigDecimal preset = safePresets.get(index);
            if (preset == null || preset.signum() <= 0) {
                continue;
            }
            // compareTo ignores scale, so a preset of 5 matches a selected amount of 5.00 and is
            // marked active with the completed head.
            boolean active = preset.compareTo(selectedAmount) == 0;
            String head = active ? "completed" : "bounty-amount";
            headButton(holder, presetSlots[index], head,
                    "<" + (active ? theme("success", SUCCESS) : theme("white", WHITE))
                            + "><bold><amount></bold></"
                            + (active ? theme("success", SUCCESS) : theme("white", WHITE)) + ">",
                    List.of(description("Use this team-bank reward."),
                            active ? successText("Currently selected") : click("Click to select"),
                            click("Shift-click to add; right-click to subtract")),
                    "team bounty amount " + preset.toPlainString(),
                    Map.of("amount", plain(preset.toPlainString())));
        }
        headButton(holder, 35, "bounty-amount", itemName("Custom Amount"), List.of(
                description("Enter any allowed bounty reward."),
                click("Click to type an amount")), "team bounty custom");
        // Confirmation is enabled only with a target and an amount above zero; otherwise slot 40
        // shows a locked head with no command and an empty placeholder map.
        boolean ready = selectedTeam != null && selectedAmount.signum() > 0;
        Map<String, Component> confirmValues = ready
                ? Map.of("team_name", teamName(selectedTeam), "amount",
                plain(selectedAmount.toPlainString()))
                : Map.of();
        headButton(holder, 40, ready ? "confirm" : "locked",
                ready ? successName("Confirm Bounty") : errorName("Bounty Not Ready"),
                ready ? List.of(
                        label("Target") + " <team_name>",
                        label("Reward") + " <" + theme("success", SUCCESS) + "><amount></"
                                + theme("success", SUCCESS) + ">",
                        click("Click to create the bounty"))
                        : List.of(description("Select a target team and amount."),
                        errorText("Complete both choices first.")),
                ready ? "team bounty confirm" : null, confirmValues);
        headButton(holder, 38, "bounty", itemName("Active Bounties"), List.of(
                description("Review active team bounties."), click("Click to open")), "team bounty active");
        headButton(holder, 42, "logs", itemName("Bounty History"), List.of(
                description("Review completed and cancelled bounties."), click("Click to open")),
                "team bounty history");
        navigation(holder, 45, "back", "Back", "Return to the team dashboard.", "team");
        navigation(holder, 53, "close", "Close", "Close this menu.", "close");
        player.openInventory(holder.getInventory());
    }

    /**
     * Lists bounty targets from a list the caller supplies, 45 per page. The player's own team,
     * null entries and archived teams are dropped first, so paging and fallback positions count
     * only what remains; ownTeam, rankingPositions and activeBounties must not be null.
     */
    public void openBountyTeamSelection(Player player, TeamView ownTeam,
                                        List<TeamView> eligibleTeams, int page,
                                        Map<UUID, Integer> rankingPositions,
                                        Map<UUID, Integer> activeBounties) {
        List<TeamView> visible = (eligibleTeams == null ? List.<TeamView>of() : eligibleTeams)
                .stream().filter(candidate -> candidate != null
                        && !candidate.id().equals(ownTeam.id()) && !candidate.archived())
                .toList();
        int pageSize = 45;
        // Last page index from the filtered size: 0 teams give (-1)/45, which Java truncates to 0;
        // 45 teams give 0 and 46 give 1.
        int lastPage = Math.max(0, (visible.size() - 1) / pageSize);
        // A requested page outside 0..lastPage is clamped, so a stale page number still shows a
        // valid page.
        int safePage = Math.max(0, Math.min(page, lastPage));
        int start = safePage * pageSize;
        int end = Math.min(start + pageSize, visible.size());
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.BOUNTY_TEAM_SELECTION, 54,
                guiTitle("Select Team"));
        holder.trackTeam(ownTeam.id());
        fill(holder);
        for (int index = start; index < end; index++) {
            TeamView team = visible.get(index);
            holder.trackTeam(team.id());
            var owner = Bukkit.getOfflinePlayer(team.ownerId());
            String ownerName = owner.getName() == null
                    ? team.ownerId().toString().substring(0, 8) : owner.getName();
            // A team missing from rankingPositions shows its one-based place in the filtered list,
            // and one missing from activeBounties shows 0.
            int position = rankingPositions.getOrDefault(team.id(), index + 1);
            int active = activeBounties.getOrDefault(team.id(), 0);
            Map<String, Component> values = Map.of(
                    "team_name", teamName(team),
                    "team_tag", plain(team.tag()),
                    "level", plain(team.level()),
                    "position", plain(position),
                    "owner", colored(ownerName, owner.isOnline()
                            ? theme("success", SUCCESS) : theme("error", ERROR)),
                    "members", plain(team.memberCount()),
                    "bounties", plain(active));
            // The slot is the offset within the page: the 47th visible team has index 46, and with
            // start 45 it lands in slot 1.
            int slot = index - start;
            holder.getInventory().setItem(slot, decorate(heads.playerHead(team.ownerId()),
                    "<bold><team_name></bold>", List.of(
                    label("Tag") + " <" + theme("white", WHITE) + "><team_tag></" + theme("white", WHITE) + ">",
                    label("Level") + " <" + theme("white", WHITE) + "><level></" + theme("white", WHITE) + "> "
                            + dot() + " " + label("Rank") + " <" + theme("warning", WARNING)
                            + ">#<position></" + theme("warning", WARNING) + ">",
                    label("Primary owner") + " <owner>",
                    label("Members") + " <" + theme("white", WHITE) + "><members></" + theme("white", WHITE) + "> "
                            + dot() + " " + label("Bounties") + " <" + theme("white", WHITE) + "><bounties></"
                            + theme("white", WHITE) + ">",
                    click("Click to select this team")), values));
            // Selection is sent by team ID rather than by name.
            holder.action(slot, "team bounty select " + team.id());
        }
        if (safePage > 0) {
            navigation(holder, 45, "previous", "Previous", "Go to page " + safePage + ".",
                    "team bounty teams " + (safePage - 1));
        }
        navigation(holder, 47, "bounty-target", "Search", "Filter teams by name or tag.", "team bounty search");
        navigation(holder, 49, "rankings", "Sort Teams", "Change the team order.", "team bounty sort");
        // Next appears only when a later page exists, for example 46 teams viewed on page 0.
        if (safePage < lastPage) {
            navigation(holder, 53, "next", "Next", "Go to page " + (safePage + 2) + ".",
                    "team bounty teams " + (safePage + 1));
        }
        player.openInventory(holder.getInventory());
    }

    /**
     * Shows the team's roles in the order the service returns them, one per slot from 0; the icons
     * carry no command.
     */
    public void openRoles(Player player, TeamView team) {
        service.roles(team.id()).whenComplete((roles, error) -> sync(player, viewer -> {
            if (error != null) {
                messages.send(viewer, "error", Map.of("reference", Component.text("ROLES")));
                return;
            }
            NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.ROLES, 54, guiTitle("Fixed Team Roles"));
            holder.trackTeam(team.id());
            fill(holder);
            int slot = 0;
            for (RoleView role : roles) {
                // The icon key comes from the role name, ignoring case: OWNER maps to owners,
                // ADMIN to admins and every other name to members.
                String key = role.name().equalsIgnoreCase("OWNER") ? "owners"
                        : role.name().equalsIgnoreCase("ADMIN") ? "admins" : "members";
                Map<String, Component> values = Map.of(
                        "role", pluginText(role.name()),
                        "weight", plain(role.weight()),
                        "permissions", plain(role.permissions().size()),
                        "kind", pluginText(role.defaultRole() ? "Default joining role" : "Fixed team role"));
                holder.getInventory().setItem(slot++, decorate(heads.icon(key), itemName("<role>"), List.of(
                        label("Hierarchy weight") + " <" + theme("white", WHITE) + "><weight></"
                                + theme("white", WHITE) + ">",
                        label("Permissions") + " <" + theme("white", WHITE) + "><permissions></"
                                + theme("white", WHITE) + ">",
                        "<" + theme("light", LIGHT) + "><kind></" + theme("light", LIGHT) + ">"), values));
            }
            navigation(holder, 49, "back", "Back", "Return to the dashboard.", "team");
            viewer.openInventory(holder.getInventory());
        }));
    }

    /**
     * One method serves both homes and warps; the flag picks the service call, screen type, title,
     * icon, description and command prefix.
     */
    public void openLocations(Player player, TeamView team, boolean homes) {
        CompletionStage<List<TeamLocationView>> stage = homes
                ? service.listHomes(team.id()) : service.listWarps(team.id());
        stage.whenComplete((locations, error) -> sync(player, viewer -> {
            if (error != null) {
                messages.send(viewer, "error", Map.of("reference", Component.text("LOCATIONS")));
                return;
            }
            // Each flag value gets its own screen type, so the holder records which list it shows.
            NexoraGuiHolder.Screen screen = homes ? NexoraGuiHolder.Screen.HOMES : NexoraGuiHolder.Screen.WARPS;
            NexoraGuiHolder holder = holder(screen, 54, guiTitle(homes ? "Team Homes" : "Team Warps"));
            holder.trackTeam(team.id());
            fill(holder);
            int slot = 0;
            for (TeamLocationView location : locations) {
                Map<String, Component> values = Map.of(
                        "location", plain(location.name()),
                        "world", plain(location.worldId()),
                        "cost", plain(location.teleportPrice()));
                holder.getInventory().setItem(slot, decorate(heads.icon(homes ? "homes" : "warps"), "<bold><location></bold>", List.of(
                        description(homes ? "Shared safe team location." : "Shared team travel point."),
                        label("World") + " <" + theme("white", WHITE) + "><world></" + theme("white", WHITE) + ">",
                        label("Cost") + " <" + theme("success", SUCCESS) + "><cost></" + theme("success", SUCCESS) + ">",
                        click("Click to begin teleporting")), values));
                // A click runs "team home <name>" or "team warp <name>" with the stored location
                // name.
                holder.action(slot, "team " + (homes ? "home " : "warp ") + location.name());
                slot++;
            }
            navigation(holder, 49, "back", "Back", "Return to the dashboard.", "team");
            viewer.openInventory(holder.getInventory());
        }));
    }

    /**
     * Shows only the first 45 log entries from page 0; no paging buttons are added.
     */
    public void openLogs(Player player, TeamView team) {
        service.logs(team.id(), 0, 45).whenComplete((logs, error) -> sync(player, viewer -> {
            if (error != null) {
                messages.send(viewer, "error", Map.of("reference", Component.text("LOGS")));
                return;
            }
            NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.LOGS, 54, guiTitle("Activity Logs"));
            holder.trackTeam(team.id());
            fill(holder);
            int slot = 0;
            for (NexoraService.LogView log : logs) {
                Map<String, Component> values = Map.of(
                        "action", plain(log.action()),
                        "time", plain(log.createdAt()),
                        "category", pluginText(String.valueOf(log.category())));
                // Log entries are display-only; no action is stored for their slots.
                holder.getInventory().setItem(slot++, decorate(heads.icon("logs"), "<bold><action></bold>", List.of(
                        label("Time") + " <" + theme("white", WHITE) + "><time></" + theme("white", WHITE) + ">",
                        label("Category") + " <" + theme("light", LIGHT) + "><category></"
                                + theme("light", LIGHT) + ">"), values));
            }
            navigation(holder, 49, "back", "Back", "Return to the dashboard.", "team");
            viewer.openInventory(holder.getInventory());
        }));
    }

    /**
     * Generic list screen for callers that prepare their own entries; at most 45 entries are
     * shown, in slots 0 to 44. Names and lore are rendered as given, without placeholders or small
     * caps.
     */
    public void openSimple(Player player, NexoraGuiHolder.Screen screen, String title, List<Entry> entries) {
        NexoraGuiHolder holder = holder(screen, 54, title);
        fill(holder);
        int slot = 0;
        for (Entry entry : entries) {
            if (slot >= 45) break;
            // An entry naming a team makes the holder track it, so refreshOpenTeamMenus can close
            // this list too.
            if (entry.teamId() != null) {
                holder.trackTeam(entry.teamId());
            }
            // An explicit playerHeadId comes first, then a UUID parsed from the command on the
            // applications screen, and otherwise a configured head chosen from the command and
            // screen.
            UUID playerHeadId = entry.playerHeadId() != null
                    ? entry.playerHeadId()
                    : playerIdFromAction(screen, entry.command());
            ItemStack icon = playerHeadId == null
                    ? heads.icon(entryHeadKey(screen, entry.command()))
                    : heads.playerHead(playerHeadId);
            holder.getInventory().setItem(slot, decorateCallerText(
                    icon, entry.name(), entry.lore()));
            // Entries without a command are display-only.
            if (entry.command() != null) holder.action(slot, entry.command());
            slot++;
        }
        navigation(holder, 49, "back", "Back", "Return to the dashboard.", "team");
        player.openInventory(holder.getInventory());
    }

    /**
     * Shows one button per challenge tier with its unlock level and completion count. The slot
     * array holds five positions, so Tier must have at most five constants.
     */
    public void openChallengeTiers(Player player, List<ChallengeManager.ChallengeSnapshot> snapshots) {
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.CHALLENGES, 54, guiTitle("Team Challenges"));
        fill(holder);
        int[] slots = {11, 13, 15, 29, 33};
        ChallengeDefinition.Tier[] tiers = ChallengeDefinition.Tier.values();
        for (int index = 0; index < tiers.length; index++) {
            ChallengeDefinition.Tier tier = tiers[index];
            // Snapshots are grouped by tier, and both COMPLETED and CLAIMED count as finished.
            List<ChallengeManager.ChallengeSnapshot> values = snapshots.stream()
                    .filter(value -> value.definition().tier() == tier).toList();
            long finished = values.stream().filter(value -> value.state().equals("COMPLETED")
                    || value.state().equals("CLAIMED")).count();
            // The lowest unlock level among the tier's challenges is shown; a tier with no
            // snapshots shows level 1 and "0 of 0".
            int unlock = values.stream().mapToInt(value -> value.definition().unlockLevel()).min().orElse(1);
            // The tier name is lower-cased with Locale.ROOT, so the head key and the command text
            // do not depend on the server locale.
            String key = "challenge-" + tier.name().toLowerCase(Locale.ROOT);
            headButton(holder, slots[index], key, itemName("<tier>"), List.of(
                    description("Ten team objectives."),
                    label("Unlock level") + " <" + theme("white", WHITE) + "><unlock></"
                            + theme("white", WHITE) + ">",
                    label("Completed") + " <" + theme("success", SUCCESS) + "><finished></"
                            + theme("success", SUCCESS) + ">" + label(" of ") + "<" + theme("white", WHITE)
                            + "><total></" + theme("white", WHITE) + ">",
                    click("Click to open this tier")), "team challenges " + tier.name().toLowerCase(Locale.ROOT),
                    Map.of("tier", pluginText(tier.name()), "unlock", plain(unlock),
                            "finished", plain(finished), "total", plain(values.size())));
        }
        navigation(holder, 45, "back", "Back", "Return to the team dashboard.", "team");
        navigation(holder, 53, "close", "Close", "Close this menu.", "close");
        player.openInventory(holder.getInventory());
    }

    /**
     * Draws the colour picker from gui/team-color.yml: size, title, lore templates and each
     * colour's slot come from config, and the colours come from service.teamColors().
     */
    public void openTeamColor(Player player, TeamView team) {
        FileConfiguration yaml = configs.get("gui/team-color.yml");
        // Size is rounded down to whole rows and clamped to 9..54: 40 becomes 36, 100 becomes 54
        // and 5 becomes 9.
        int size = Math.max(9, Math.min(54, (yaml.getInt("size", 54) / 9) * 9));
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.TEAM_COLOR, size,
                yaml.getString("title", guiTitle("Team Color")));
        holder.trackTeam(team.id());
        fill(holder);
        String descriptionTemplate = yaml.getString("item.description", description("Change your team color."));
        String previewTemplate = yaml.getString("item.preview-label", label("Preview"));
        String selectTemplate = yaml.getString("item.select", click("Click to select"));
        String selectedTemplate = yaml.getString("item.selected", successText("Currently selected"));
        for (TeamColorPalette.ColorOption option : service.teamColors().colors().values()) {
            // Colours without a configured slot, or with a slot outside this inventory, are not
            // drawn.
            int slot = yaml.getInt("color-slots." + option.id(), -1);
            if (slot < 0 || slot >= size) continue;
            boolean selected = option.id().equals(team.colorId());
            boolean enabled = option.enabled();
            boolean levelAllowed = team.level() >= option.minimumLevel();
            // A blank permission means the colour needs no permission.
            boolean permissionAllowed = option.permission().isBlank()
                    || player.hasPermission(option.permission());
            // Only a colour that is not already chosen and passes every check gets a click
            // command; the others show the reason in their lore.
            boolean selectable = !selected && enabled && levelAllowed && permissionAllowed;
            List<String> lore = new ArrayList<>();
            lore.add(descriptionTemplate);
            lore.add(previewTemplate + " <team_name>");
            // Reasons are checked in a fixed order: current colour, disabled, level, permission;
            // only the first that applies is shown.
            if (selected) {
                lore.add(selectedTemplate);
            } else if (!enabled) {
                lore.add(errorText("This color is unavailable."));
            } else if (!levelAllowed) {
                lore.add(errorText("Requires team level <required_level>."));
            } else if (!permissionAllowed) {
                lore.add(errorText("This color is locked."));
            } else {
                lore.add(selectTemplate);
            }
            // The colour name and preview team name are tinted with the option's own hex, and
            // colored falls back to theme white if that hex is invalid.
            Map<String, Component> values = Map.of(
                    "color_name", colored(SmallCapsFormatter.format(option.displayName()), option.hex()),
                    "team_name", colored(team.name(), option.hex()),
                    "required_level", plain(option.minimumLevel()));
            headButton(holder, slot, option.icon(), "<bold><color_name></bold>", lore,
                    selectable ? "team color " + option.id() : null, values);
        }
        // A navigation slot beyond a smaller inventory keeps its column in the bottom row.
        IntUnaryOperator bottomRow = slot -> slot < size ? slot : size - 9 + slot % 9;
        // With size 27, the default slots 45, 49 and 53 become 18, 22 and 26.
        navigation(holder, bottomRow.applyAsInt(yaml.getInt("navigation.back-slot", 45)), "back", "Back", "Return to team settings.", "team");
        navigation(holder, bottomRow.applyAsInt(yaml.getInt("navigation.refresh-slot", 49)), "refresh", "Refresh", "Reload the color palette.", "team color");
        navigation(holder, bottomRow.applyAsInt(yaml.getInt("navigation.close-slot", 53)), "close", "Close", "Close this menu.", "close");
        player.openInventory(holder.getInventory());
    }

    /**
     * Loads every member and the PvP flag together, then builds an info screen whose size, title
     * and button slots come from gui/team-info.yml. If either lookup fails, only the TEAM-INFO-GUI
     * error is sent.
     */
    public void openTeamInfo(Player player, TeamView team) {
        allMembers(team.id()).thenCombine(service.teamPvp(team.id()),
                TeamInfoData::new).whenComplete((data, error) -> sync(player, viewer -> {
            if (error != null) {
                messages.send(viewer, "error", Map.of("reference", Component.text("TEAM-INFO-GUI")));
                return;
            }
            FileConfiguration yaml = configs.get("gui/team-info.yml");
            int size = Math.max(9, Math.min(54, (yaml.getInt("size", 54) / 9) * 9));
            NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.GENERIC, size,
                    yaml.getString("title", guiTitle("Team Information")));
            holder.trackTeam(team.id());
            fill(holder);
            // Admins are counted by an exact, case-sensitive match on "ADMIN", unlike openRoles,
            // which ignores case.
            int admins = (int) data.members().stream()
                    .filter(member -> member.roleName().equals("ADMIN")).count();
            // Online means Bukkit.getPlayer finds the member on this server; this runs on the main
            // thread inside sync.
            long online = data.members().stream()
                    .filter(member -> Bukkit.getPlayer(member.playerId()) != null).count();
            var owner = Bukkit.getOfflinePlayer(team.ownerId());
            String ownerName = owner.getName() == null
                    ? team.ownerId().toString().substring(0, 8) : owner.getName();
            // The header shows memberCount from the TeamView passed in, while the Members button
            // below counts the freshly fetched list.
            headButton(holder, yaml.getInt("slots.profile", 4), "team-profile", "<bold><team_name></bold>", List.of(
                    label("Tag") + " <" + theme("white", WHITE) + "><team_tag></" + theme("white", WHITE) + ">",
                    label("Created") + " <" + theme("white", WHITE) + "><created></" + theme("white", WHITE) + ">",
                    label("Members") + " <" + theme("white", WHITE) + "><members></"
                            + theme("white", WHITE) + ">"), null,
                    Map.of("team_name", teamName(team), "team_tag", plain(team.tag()),
                            "created", plain(team.createdAt()),
                            "members", plain(team.memberCount())));
            playerHeadButton(holder, yaml.getInt("slots.owner", 13), team.ownerId(),
                    "<owner>", List.of(
                    label("Role") + " <" + theme("light", LIGHT) + ">Primary Owner</"
                            + theme("light", LIGHT) + ">",
                    label("Status") + " " + status(owner.isOnline() ? "Online" : "Offline", owner.isOnline())),
                    null, Map.of("owner", plain(ownerName)));
            headButton(holder, yaml.getInt("slots.admins", 21), "admins", itemName("Admins"), List.of(
                    description("Review the team administrators."),
                    label("Current") + " <" + theme("white", WHITE) + "><admins></"
                            + theme("white", WHITE) + ">",
                    click("Click to view")), "team members " + team.name(),
                    Map.of("admins", plain(admins)));
            headButton(holder, yaml.getInt("slots.members", 23), "members", itemName("Members"), List.of(
                    label("Total") + " <" + theme("white", WHITE) + "><members></"
                            + theme("white", WHITE) + ">",
                    label("Online") + " <" + theme("success", SUCCESS) + "><online></"
                            + theme("success", SUCCESS) + ">",
                    click("Click to view all")), "team members " + team.name(),
                    Map.of("members", plain(data.members().size()), "online", plain(online)));
            headButton(holder, yaml.getInt("slots.progression", 29), "challenges",
                    itemName("Progression"), List.of(
                    label("Level") + " <" + theme("white", WHITE) + "><level></"
                            + theme("white", WHITE) + ">",
                    label("XP") + " <" + theme("light", LIGHT) + "><xp></"
                            + theme("light", LIGHT) + ">",
                    click("Click to view")), "team challenges",
                    Map.of("level", plain(team.level()), "xp", plain(team.experience())));
            // The bank and profile buttons get null commands, so they are display-only.
            headButton(holder, yaml.getInt("slots.bank", 31), "bank", itemName("Team Bank"), List.of(
                    label("Balance") + " <" + theme("success", SUCCESS) + "><balance></"
                            + theme("success", SUCCESS) + ">"), null,
                    Map.of("balance", plain(team.balance().toPlainString())));
            headButton(holder, yaml.getInt("slots.ranking", 33), "rankings", itemName("Ranking"), List.of(
                    description("View the overall leaderboard."), click("Click to view")), "team top");
            // The statistics button runs the same "team info <name>" command as the public
            // profile.
            headButton(holder, yaml.getInt("slots.statistics", 40), "statistics",
                    itemName("Statistics"), List.of(
                    description("View public team performance."), click("Click to view")),
                    "team info " + team.name());
            headButton(holder, yaml.getInt("slots.pvp", 42),
                    data.pvp() ? "team-pvp-enabled" : "team-pvp-disabled", itemName("Team PvP"), List.of(
                    description(data.pvp() ? "Teammate damage is allowed." : "Teammate damage is blocked."),
                    label("Status") + " " + status(data.pvp() ? "On" : "Off", data.pvp())), null);
            navigation(holder, yaml.getInt("slots.back", 45), "back", "Back", "Return to the dashboard.", "team");
            navigation(holder, yaml.getInt("slots.refresh", 49), "refresh", "Refresh",
                    "Reload live values.", "team info gui " + team.name());
            navigation(holder, yaml.getInt("slots.close", 53), "close", "Close", "Close this menu.", "close");
            viewer.openInventory(holder.getInventory());
        }));
    }

    /**
     * Collects every member of a team by chaining page requests of 100 until a short page arrives.
     */
    private CompletionStage<List<MemberView>> allMembers(UUID teamId) {
        return allMembers(teamId, 0, new ArrayList<>());
    }

    private CompletionStage<List<MemberView>> allMembers(UUID teamId, int page,
                                                         List<MemberView> collected) {
        // Each batch is appended to the shared collected list; requests run one after another, so
        // only one stage writes to it at a time. For example, 250 members take pages of 100, 100
        // and 50, while exactly 200 need a third, empty request to stop.
        return service.members(teamId, page, 100).thenCompose(batch -> {
            collected.addAll(batch);
            if (batch.size() < 100) {
                // Returns an unmodifiable copy instead of the working list.
                return CompletableFuture.completedFuture(List.copyOf(collected));
            }
            return allMembers(teamId, page + 1, collected);
        });
    }

    /**
     * Result of combining the member list with the PvP flag; its canonical constructor serves as
     * the thenCombine function.
     */
    private record TeamInfoData(List<MemberView> members, boolean pvp) {
    }

    /**
     * Shows up to ten challenges of one tier, sorted by definition ordinal, with status, a
     * progress bar and rewards; only COMPLETED challenges can be clicked to claim.
     */
    public void openChallengeTier(Player player, ChallengeDefinition.Tier tier,
                                  List<ChallengeManager.ChallengeSnapshot> snapshots) {
        NexoraGuiHolder holder = holder(NexoraGuiHolder.Screen.CHALLENGES, 54,
                guiTitle("<tier> Challenges"), Map.of("tier", pluginText(tier.name())));
        fill(holder);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 28, 30, 32};
        List<ChallengeManager.ChallengeSnapshot> values = snapshots.stream()
                .filter(snapshot -> snapshot.definition().tier() == tier)
                .sorted(Comparator.comparingInt(snapshot -> snapshot.definition().ordinal()))
                .toList();
        for (int index = 0; index < Math.min(slots.length, values.size()); index++) {
            ChallengeManager.ChallengeSnapshot value = values.get(index);
            ChallengeDefinition definition = value.definition();
            String state = value.state();
            // COMPLETED and CLAIMED use the success colour and the completed head, ACTIVE uses
            // warning and in-progress, and every other state uses error and locked.
            boolean complete = state.equals("CLAIMED") || state.equals("COMPLETED");
            String stateColour = complete ? theme("success", SUCCESS)
                    : state.equals("ACTIVE") ? theme("warning", WARNING) : theme("error", ERROR);
            String headKey = complete ? "completed" : state.equals("ACTIVE") ? "in-progress" : "locked";
            List<String> lore = new ArrayList<>();
            lore.add("<" + theme("white", WHITE) + "><description></" + theme("white", WHITE) + ">");
            lore.add(label("Status") + " <" + stateColour + "><state></" + stateColour + ">");
            lore.add(label("Progress") + " <" + theme("light", LIGHT) + "><progress>/<required></"
                    + theme("light", LIGHT) + ">");
            lore.add(progressBar(value.progress(), definition.requiredProgress()));
            lore.add(label("Reward") + " <" + theme("success", SUCCESS) + ">+<xp> XP</"
                    + theme("success", SUCCESS) + "> " + dot() + " <" + theme("success", SUCCESS)
                    + ">+<money></" + theme("success", SUCCESS) + ">");
            // A state not listed here, such as ACTIVE, adds no extra lore line.
            if (state.equals("COMPLETED")) {
                lore.add(click("Click to claim this reward"));
            } else if (state.equals("CLAIMED")) {
                lore.add(successText("Reward received"));
            } else if (state.equals("LOCKED")) {
                lore.add(errorText("Requires team level <unlock>."));
            } else if (state.equals("INTEGRATION_REQUIRED")) {
                lore.add(errorText("Required integration is unavailable."));
            }
            Map<String, Component> placeholders = Map.of(
                    "name", pluginText(definition.displayName()),
                    "description", pluginText(definition.description()),
                    "state", pluginText(state.replace('_', ' ')),
                    "progress", plain(value.progress()),
                    "required", plain(definition.requiredProgress()),
                    "xp", plain(definition.xpReward()),
                    "money", plain(definition.bankReward().toPlainString()),
                    "unlock", plain(definition.unlockLevel()));
            holder.getInventory().setItem(slots[index], decorate(heads.icon(headKey), itemName("<name>"),
                    lore, placeholders));
            // The claim action is attached only while a reward is waiting, so claimed, active or
            // locked entries do nothing on click.
            if (state.equals("COMPLETED")) {
                holder.action(slots[index], "team challenges claim " + definition.id());
            }
        }
        navigation(holder, 45, "back", "Back", "Return to challenge tiers.", "team challenges");
        navigation(holder, 49, "refresh", "Refresh", "Reload challenge progress.",
                "team challenges " + tier.name().toLowerCase(Locale.ROOT));
        navigation(holder, 53, "close", "Close", "Close this menu.", "close");
        player.openInventory(holder.getInventory());
    }

    /**
     * Closes every open menu that tracks the given team, on the main thread.
     */
    public void refreshOpenTeamMenus(UUID teamId) {
        // A null team ID closes nothing.
        if (teamId == null) {
            return;
        }
        // Only each online player's top inventory is checked; a matching menu is closed, not
        // reopened.
        Runnable closeStale = () -> Bukkit.getOnlinePlayers().forEach(player -> {
            InventoryHolder topHolder =
                    player.getOpenInventory().getTopInventory().getHolder();
            if (topHolder instanceof NexoraGuiHolder holder && holder.tracksTeam(teamId)) {
                player.closeInventory();
            }
        });
        // Player inventories are changed on the main thread, so a call from another thread is
        // scheduled as a task instead of run inline.
        if (Bukkit.isPrimaryThread()) closeStale.run();
        else Bukkit.getScheduler().runTask(plugin, closeStale);
    }

    /**
     * Overload for titles without placeholders.
     */
    private NexoraGuiHolder holder(NexoraGuiHolder.Screen screen, int size, String title) {
        return holder(screen, size, title, Map.of());
    }

    private NexoraGuiHolder holder(NexoraGuiHolder.Screen screen, int size, String title,
                                   Map<String, Component> values) {
        // The title is normalised into a gradient, rendered with small caps and filled with values
        // before the holder is built.
        return new NexoraGuiHolder(screen, size, render(normalizeGuiTitle(title), values, true));
    }

    /**
     * Paints only the border: every slot in the first and last rows and in columns 0 and 8. For 54
     * slots this leaves the 28 interior slots 10-16, 19-25, 28-34 and 37-43 free for buttons.
     */
    private void fill(NexoraGuiHolder holder) {
        ItemStack filler = decorativeFiller();
        int size = holder.getInventory().getSize();
        int rows = size / 9;
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int column = slot % 9;
            if (row == 0 || row == rows - 1 || column == 0 || column == 8) {
                // Each slot gets its own clone, so the border slots never share one ItemStack
                // instance.
                holder.getInventory().setItem(slot, filler.clone());
            }
        }
    }

    /**
     * Black pane with an empty display name in the darker theme colour, an empty lore list and
     * every item flag set.
     */
    private ItemStack decorativeFiller() {
        ItemStack stack = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.empty()
                    .color(TextColor.fromHexString(theme("darker", DARKER))));
            meta.lore(List.of());
            meta.addItemFlags(ItemFlag.values());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private void headButton(NexoraGuiHolder holder, int slot, String headKey,
                            String name, List<String> lore, String command) {
        headButton(holder, slot, headKey, name, lore, command, Map.of());
    }

    /**
     * Places a configured head and, when command is non-null, stores it as that slot's action; a
     * null command leaves the item display-only.
     */
    private void headButton(NexoraGuiHolder holder, int slot, String headKey,
                            String name, List<String> lore, String command,
                            Map<String, Component> values) {
        holder.getInventory().setItem(slot, decorate(heads.icon(headKey), name, lore, values));
        if (command != null) holder.action(slot, command);
    }

    /**
     * Same as headButton, but the icon is the given player's head.
     */
    private void playerHeadButton(NexoraGuiHolder holder, int slot, UUID playerId,
                                  String name, List<String> lore, String command,
                                  Map<String, Component> values) {
        holder.getInventory().setItem(slot,
                decorate(heads.playerHead(playerId), name, lore, values));
        if (command != null) holder.action(slot, command);
    }

    private ItemStack decorate(ItemStack stack, String display, List<String> lore,
                               Map<String, Component> values) {
        return decorate(stack, display, lore, values, true);
    }

    /**
     * For caller-supplied text: no placeholders and no small caps, so strings appear as written
     * apart from colour-name replacement.
     */
    private ItemStack decorateCallerText(ItemStack stack, String display, List<String> lore) {
        return decorate(stack, display, lore, Map.of(), false);
    }

    /**
     * Returns the stack unchanged when it has no ItemMeta. Lore drops null or blank lines before
     * the six-line cap, so eight lines with one blank keep the first six non-blank ones.
     */
    private ItemStack decorate(ItemStack stack, String display, List<String> lore,
                               Map<String, Component> values, boolean smallCaps) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        meta.displayName(render(display, values, smallCaps));
        List<Component> loreComponents = lore.stream()
                .filter(line -> line != null && !line.isBlank())
                .limit(MAX_LORE_LINES)
                .map(line -> render(line, values, smallCaps))
                .toList();
        meta.lore(loreComponents);
        // Setting every ItemFlag hides the game's attribute and enchantment lines from the
        // tooltip.
        meta.addItemFlags(ItemFlag.values());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * A null template renders as empty text. Small caps applies to the template before
     * messages.raw fills placeholders, so placeholder values are not converted; pluginText
     * converts its own values for that reason.
     */
    private Component render(String template, Map<String, Component> values, boolean smallCaps) {
        String safeTemplate = normalizeNamedColours(template == null ? "" : template);
        return messages.raw(smallCaps ? SmallCapsFormatter.format(safeTemplate) : safeTemplate, values);
    }

    /**
     * Rewrites named colour tags and a fixed set of hex literals into the configured theme
     * colours, so templates written with standard colour names follow theme.yml. The dark key has
     * its own inline fallback here and in progressBar.
     */
    private String normalizeNamedColours(String template) {
        return replaceNamed(template, "white", theme("white", WHITE))
                .replace("#9C7CFF", theme("primary", PRIMARY))
                .replace("#C5B4FF", theme("light", LIGHT))
                .replace("#62D98B", theme("success", SUCCESS))
                .replace("#F4C96B", theme("warning", WARNING))
                .replace("#F06D78", theme("error", ERROR))
                .replace("#FF4D5A", theme("primary", PRIMARY))
                .replace("#A855F7", theme("light", LIGHT))
                .replace("<gray>", "<" + theme("muted", MUTED) + ">")
                .replace("</gray>", "</" + theme("muted", MUTED) + ">")
                .replace("<dark_gray>", "<" + theme("dark", "#170B24") + ">")
                .replace("</dark_gray>", "</" + theme("dark", "#170B24") + ">")
                .replace("<green>", "<" + theme("success", SUCCESS) + ">")
                .replace("</green>", "</" + theme("success", SUCCESS) + ">")
                .replace("<yellow>", "<" + theme("warning", WARNING) + ">")
                .replace("</yellow>", "</" + theme("warning", WARNING) + ">")
                .replace("<gold>", "<" + theme("warning", WARNING) + ">")
                .replace("</gold>", "</" + theme("warning", WARNING) + ">")
                .replace("<red>", "<" + theme("error", ERROR) + ">")
                .replace("</red>", "</" + theme("error", ERROR) + ">")
                .replace("<aqua>", "<" + theme("secondary", SECONDARY) + ">")
                .replace("</aqua>", "</" + theme("secondary", SECONDARY) + ">")
                .replace("<light_purple>", "<" + theme("light", LIGHT) + ">")
                .replace("</light_purple>", "</" + theme("light", LIGHT) + ">");
    }

    /**
     * Turns any title into a gradient title: a blank title gets the default name, a title already
     * holding a gradient is kept, and a title wrapped entirely in the primary colour tag is
     * unwrapped before wrapping. For example, guiTitle output passes through unchanged, while a
     * plain YAML title of Members gets the standard gradient.
     */
    private String normalizeGuiTitle(String title) {
        if (title == null || title.isBlank()) {
            return guiTitle("NexoraTeams");
        }
        // Colour names are normalised first, so a YAML title using a named colour can still match
        // the hex-based primary tag checked below.
        String normalized = normalizeNamedColours(title.strip());
        if (normalized.contains("<gradient:")) {
            return normalized;
        }
        String primaryTag = "<" + theme("primary", PRIMARY) + ">";
        String primaryClose = "</" + theme("primary", PRIMARY) + ">";
        if (normalized.startsWith(primaryTag) && normalized.endsWith(primaryClose)) {
            return guiTitle(normalized.substring(primaryTag.length(),
                    normalized.length() - primaryClose.length()));
        }
        return guiTitle(normalized);
    }

    /**
     * Replaces both the opening and the closing form of the tag.
     */
    private static String replaceNamed(String template, String name, String hex) {
        return template.replace("<" + name + ">", "<" + hex + ">")
                .replace("</" + name + ">", "</" + hex + ">");
    }

    /**
     * Screen titles: bold gradient from the primary to the light theme colour.
     */
    private String guiTitle(String text) {
        return "<gradient:" + theme("primary", PRIMARY) + ":" + theme("light", LIGHT)
                + "><bold>" + text + "</bold></gradient>";
    }

    /**
     * Item names: bold gradient from the primary to the secondary theme colour.
     */
    private String itemName(String text) {
        return "<gradient:" + theme("primary", PRIMARY) + ":" + theme("secondary", SECONDARY)
                + "><bold>" + text + "</bold></gradient>";
    }

    private String successName(String text) {
        return "<" + theme("success", SUCCESS) + "><bold>" + text + "</bold></"
                + theme("success", SUCCESS) + ">";
    }

    private String errorName(String text) {
        return "<" + theme("error", ERROR) + "><bold>" + text + "</bold></"
                + theme("error", ERROR) + ">";
    }

    private String description(String text) {
        return "<" + theme("white", WHITE) + ">" + text + "</" + theme("white", WHITE) + ">";
    }

    /**
     * Labels end with a colon, so label("Tag") renders as "Tag:" in the muted colour.
     */
    private String label(String text) {
        return "<" + theme("muted", MUTED) + ">" + text + ":</" + theme("muted", MUTED) + ">";
    }

    private String click(String text) {
        return "<" + theme("light", LIGHT) + ">" + text + "</" + theme("light", LIGHT) + ">";
    }

    private String successText(String text) {
        return "<" + theme("success", SUCCESS) + ">" + text + "</" + theme("success", SUCCESS) + ">";
    }

    private String errorText(String text) {
        return "<" + theme("error", ERROR) + ">" + text + "</" + theme("error", ERROR) + ">";
    }

    /**
     * Success colour when enabled, error colour otherwise.
     */
    private String status(String text, boolean enabled) {
        String hex = enabled ? theme("success", SUCCESS) : theme("error", ERROR);
        return "<" + hex + ">" + text + "</" + hex + ">";
    }

    private String dot() {
        String hex = theme("secondary", SECONDARY);
        return "<" + hex + ">•</" + hex + ">";
    }

    /**
     * Twenty-cell bar where filled = progress * 20 / required, clamped to 0..20. Progress 7 of 10
     * gives 14 filled and 6 dark cells; a required value of 0 is treated as 1, and progress beyond
     * required stays at 20.
     */
    private String progressBar(long progress, long required) {
        int filled = (int) Math.min(20, Math.max(0, progress * 20 / Math.max(1, required)));
        return "<" + theme("primary", PRIMARY) + ">" + "■".repeat(filled) + "</"
                + theme("primary", PRIMARY) + "><" + theme("dark", "#170B24") + ">"
                + "■".repeat(20 - filled) + "</" + theme("dark", "#170B24") + ">";
    }

    /**
     * Reads theme.yml on every call and accepts only #RRGGBB values.
     */
    private String theme(String key, String fallback) {
        try {
            String configured = configs.get("theme.yml").getString("theme." + key, fallback);
            if (configured == null || !configured.matches("#[0-9A-Fa-f]{6}")) {
                return fallback;
            }
            // The value is upper-cased, so "#abcdef" becomes "#ABCDEF"; a missing key, a value
            // such as "purple" or an IllegalArgumentException while reading gives the fallback.
            return configured.toUpperCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * The name is shown in the team's own colour if it is a valid hex, otherwise in the theme
     * primary colour.
     */
    private Component teamName(TeamView team) {
        return colored(team.name(), validHex(team.color(), theme("primary", PRIMARY)));
    }

    /**
     * Null text renders empty; an invalid hex falls back to theme white, and if that still does
     * not parse, to RGB 255, 255, 255.
     */
    private Component colored(String value, String hex) {
        TextColor colour = TextColor.fromHexString(validHex(hex, theme("white", WHITE)));
        return Component.text(value == null ? "" : value,
                colour == null ? TextColor.color(255, 255, 255) : colour);
    }

    private static String validHex(String value, String fallback) {
        return value != null && value.matches("#[0-9A-Fa-f]{6}") ? value : fallback;
    }

    /**
     * Shows the value's text unchanged, with null as empty.
     */
    private static Component plain(Object value) {
        return Component.text(value == null ? "" : String.valueOf(value));
    }

    /**
     * Like plain, but converts the text to small caps first.
     */
    private static Component pluginText(Object value) {
        return Component.text(SmallCapsFormatter.format(value == null ? "" : String.valueOf(value)));
    }

    /**
     * Every navigation button gets a description and a click hint built from the lower-cased name,
     * so "Next" gives "Click to next".
     */
    private void navigation(NexoraGuiHolder holder, int slot, String key, String name,
                            String description, String command) {
        headButton(holder, slot, key, itemName(name),
                List.of(description(description), click("Click to " + name.toLowerCase(Locale.ROOT))),
                command);
    }

    /**
     * The command is checked before the screen: any command containing "bounty" gets the bounty
     * head, and " pvp" or " ff" with a leading space gets the PvP-disabled head. Otherwise the
     * screen decides, and screens not listed get team-info.
     */
    private String entryHeadKey(NexoraGuiHolder.Screen screen, String command) {
        String action = command == null ? "" : command.toLowerCase(Locale.ROOT);
        if (action.contains("bounty")) {
            return "bounty";
        }
        if (action.contains(" pvp") || action.contains(" ff")) {
            return "team-pvp-disabled";
        }
        return switch (screen) {
            case HOMES -> "homes";
            case WARPS -> "warps";
            case CHALLENGES -> "challenges";
            case RANKINGS -> "rankings";
            case BANK -> "bank";
            case LOGS -> "logs";
            case PROGRESSION -> "statistics";
            case RELATIONS -> "alliances";
            case APPLICATIONS -> "applications";
            case SETTINGS, TEAM_COLOR -> "settings";
            case BROWSER -> "team-profile";
            default -> "team-info";
        };
    }

    /**
     * Only on the applications screen, the last space-separated word of the command is parsed as a
     * UUID so the entry shows that player's head. A command without a space, or whose last word is
     * not a UUID, gives null and falls back to a configured icon.
     */
    private static UUID playerIdFromAction(NexoraGuiHolder.Screen screen, String command) {
        if (screen != NexoraGuiHolder.Screen.APPLICATIONS || command == null) {
            return null;
        }
        int separator = command.lastIndexOf(' ');
        if (separator < 0) return null;
        try {
            return UUID.fromString(command.substring(separator + 1));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Row data for openSimple; the shorter constructors leave playerHeadId and teamId null.
     */
    public record Entry(String material, String name, List<String> lore, String command,
                        UUID playerHeadId, UUID teamId) {
        public Entry(String material, String name, List<String> lore, String command) {
            this(material, name, lore, command, null, null);
        }

        public Entry(String material, String name, List<String> lore, String command,
                     UUID playerHeadId) {
            this(material, name, lore, command, playerHeadId, null);
        }

        public Entry {
            // lore is copied into an unmodifiable list, with null becoming empty, so later changes
            // to the caller's list do not reach the entry; List.copyOf throws on null elements, so
            // every line must be non-null.
            lore = List.copyOf(lore == null ? List.of() : lore);
        }
    }

    /**
     * Runs action in a main-thread task and drops it if the player has logged off in the meantime;
     * every asynchronous service callback in this class opens its menu through here.
     */
    private void sync(Player player, Consumer<Player> action) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) action.accept(player);
        });
    }
}
