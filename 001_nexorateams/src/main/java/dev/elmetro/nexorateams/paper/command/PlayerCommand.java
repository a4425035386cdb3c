/*
 * Handles the /team player command: onCommand checks that the sender is a player, applies a
 * per-player rate limit and sends the first argument to one private handler, while onTabComplete
 * suggests subcommands, online names, pvp states and color ids. Most handlers start an
 * asynchronous NexoraService call and pass its stage to complete, which returns to the main server
 * thread, drops the result if the player went offline and shows the root cause of any failure.
 * Disband and transfer run in two steps through a per-player PendingAction and a confirmation
 * token. Money-moving paths pair each withdrawal with a compensating deposit, and color and pvp
 * changes keep per-team in-memory guards against overlapping requests.
 */
package dev.elmetro.nexorateams.paper.command;

import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.api.model.RelationType;
import dev.elmetro.nexorateams.api.model.TeamLocationView;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.security.ConfirmationTokenService;
import dev.elmetro.nexorateams.paper.bounty.BountyController;
import dev.elmetro.nexorateams.paper.challenge.ChallengeDefinition;
import dev.elmetro.nexorateams.paper.challenge.ChallengeManager;
import dev.elmetro.nexorateams.paper.chat.TeamChatManager;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.config.TeamColorPalette;
import dev.elmetro.nexorateams.paper.config.TeamColorSelectionPolicy;
import dev.elmetro.nexorateams.paper.event.NexoraTeamCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamDisbandEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamHomeCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamHomeDeleteEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamJoinEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamKickEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamLeaveEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamOwnerChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamPreCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamPreDisbandEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamPreJoinEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamRelationChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamRoleChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamSettingChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamWarpCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamWarpDeleteEvent;
import dev.elmetro.nexorateams.paper.gui.MenuManager;
import dev.elmetro.nexorateams.paper.gui.NexoraGuiHolder;
import dev.elmetro.nexorateams.paper.info.TeamInfoPresenter;
import dev.elmetro.nexorateams.paper.integration.EconomyBridge;
import dev.elmetro.nexorateams.paper.listener.PlatformListener;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.network.PaperNetworkBridge;
import dev.elmetro.nexorateams.paper.notification.TeamNotificationService;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.security.RateLimiter;
import dev.elmetro.nexorateams.paper.service.NexoraService;
import dev.elmetro.nexorateams.paper.teleport.TeleportManager;
import dev.elmetro.nexorateams.paper.vault.VaultManager;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import static dev.elmetro.nexorateams.paper.command.TeamEvents.bankEvent;
import static dev.elmetro.nexorateams.paper.command.TeamEvents.cancelled;
import static dev.elmetro.nexorateams.paper.command.TeamEvents.fire;

public final class PlayerCommand implements CommandExecutor, TabCompleter {
    /**
     * Subcommand names offered when the first argument is completed. It must be kept in step with
     * the switch in onCommand by hand, since nothing links the two.
     */
    private static final List<String> ROOTS = List.of(
            "help", "about", "create", "disband", "confirm", "cancel",
            "info", "profile", "browse", "search", "invite", "invites", "accept", "deny",
            "join", "apply", "applications", "leave", "kick", "ban", "unban",
            "promote", "demote", "role", "transfer", "rename", "tag", "color", "icon", "description",
            "home", "homes", "sethome", "delhome", "edithome",
            "warp", "warps", "setwarp", "delwarp", "editwarp",
            "chat", "allychat", "relation", "ally", "enemy", "truce",
            "bank", "deposit", "withdraw", "vault", "level", "progress", "upgrades",
            "challenges", "bounty", "top", "stats", "settings", "logs", "members",
            "pvp", "ff");

    private final JavaPlugin plugin;
    private final NexoraService service;
    private final MessageService messages;
    private final ConfigManager configs;
    private final MenuManager menus;
    private final TeleportManager teleports;
    private final VaultManager vaults;
    private final Optional<EconomyBridge> economy;
    private final RuntimeCache cache;
    private final TeamChatManager chats;
    private final PlatformListener platformListener;
    private final TeamNotificationService notifications;
    private final PaperNetworkBridge network;
    private final TeamInfoPresenter infoPresenter;
    private final BountyController bountyController;
    private final ChallengeManager challengeManager;
    /**
     * Issues and checks the tokens for disband and transfer. It is built with a 30-second
     * duration, and each token is bound to the player and to the action key stored in pending.
     */
    private final ConfirmationTokenService confirmations = new ConfirmationTokenService(Duration.ofSeconds(30));
    /**
     * Holds at most one deferred action per player. A second disband or transfer replaces the
     * earlier entry, and only the latest one can then be confirmed.
     */
    private final Map<UUID, PendingAction> pending = new ConcurrentHashMap<>();
    /**
     * Shared by the command, invite, application and chat checks, each under its own key, so the
     * budgets are counted apart.
     */
    private final RateLimiter limiter = new RateLimiter();
    /**
     * Stops a team from starting a new pvp toggle while an earlier one is still running or within
     * the debounce window. teamPvp opens it with tryBegin and always closes it with finish on the
     * main thread.
     */
    private final TeamPvpToggleGate pvpToggleGate = new TeamPvpToggleGate();
    /**
     * Ids of teams whose color change is being charged and saved. An id is added in
     * beginTeamColorChange and removed when that change completes, whether it succeeded or failed.
     */
    private final Set<UUID> colorInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Epoch milliseconds before which a team may not pick another color. The value lives only in
     * memory, and a team with no entry is treated as 0, which means no cooldown.
     */
    private final Map<UUID, Long> colorCooldownUntil = new ConcurrentHashMap<>();

    public PlayerCommand(JavaPlugin plugin, NexoraService service, MessageService messages,
            ConfigManager configs, MenuManager menus, TeleportManager teleports,
            VaultManager vaults, Optional<EconomyBridge> economy, RuntimeCache cache,
            TeamChatManager chats, PlatformListener platformListener,
            TeamNotificationService notifications, PaperNetworkBridge network,
            BountyController bountyController, ChallengeManager challengeManager) {
        this.plugin = plugin;
        this.service = service;
        this.messages = messages;
        this.configs = configs;
        this.menus = menus;
        this.teleports = teleports;
        this.vaults = vaults;
        this.economy = economy;
        this.cache = cache;
        this.chats = chats;
        this.platformListener = platformListener;
        this.notifications = notifications;
        this.network = network;
        this.bountyController = bountyController;
        this.challengeManager = challengeManager;
        // The info presenter is built here from the same shared services rather than being
        // injected, so it sees the same service, messages, configs and challenge state as this
        // command.
        this.infoPresenter = new TeamInfoPresenter(
                plugin,
                service,
                messages,
                configs,
                challengeManager);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get the players-only message, because every handler needs a
        // Player for its id, location, permissions and economy account.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        // Checked before parsing, so even bad or unknown subcommands use up the budget. The
        // limiter is asked for 12 uses in a 10-second window under the key "command".
        if (!limiter.allow(player.getUniqueId(), "command", 12, Duration.ofSeconds(10))) {
            player.sendMessage(Component.text("You are using team commands too quickly"));
            return true;
        }
        // A bare /team opens the root menu instead of printing help.
        if (args.length == 0) {
            menus.openRoot(player);
            return true;
        }
        // The subcommand is lower-cased with Locale.ROOT so matching does not depend on the server
        // locale. For example, "INFO" becomes "info" even under a Turkish default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "help" -> help(player, args);
                case "about" -> messages.list("about").forEach(player::sendMessage);
                case "create" -> create(player, args);
                case "disband" -> disband(player);
                case "confirm" -> confirm(player, args);
                case "cancel" -> cancel(player);
                case "info", "profile" -> info(player, args);
                case "browse" -> menus.openBrowser(player, intArg(args, 1, 0));
                case "search" -> search(player, args);
                case "invite" -> invite(player, args);
                case "invites" -> invites(player);
                case "accept" -> accept(player, args);
                case "deny" -> deny(player, args);
                case "join" -> join(player, args);
                case "apply" -> apply(player, args);
                case "applications" -> applications(player, args);
                case "leave" -> leave(player);
                case "kick" -> kick(player, args, false);
                case "ban" -> kick(player, args, true);
                case "unban" -> unban(player, args);
                case "promote" -> changeRole(player, args, true);
                case "demote" -> changeRole(player, args, false);
                case "role" -> role(player, args);
                case "transfer" -> transfer(player, args);
                case "rename" -> profileUpdate(player, args, "name");
                case "tag" -> profileUpdate(player, args, "tag");
                case "description" -> profileUpdateJoined(player, args, "description");
                case "color" -> teamColor(player, args);
                case "icon" -> visual(player, args, "icon");
                case "home" -> location(player, args, true);
                case "homes" -> locationList(player, true);
                case "sethome" -> setLocation(player, args, true, false);
                case "delhome" -> deleteLocation(player, args, true);
                case "edithome" -> setLocation(player, args, true, true);
                case "warp" -> location(player, args, false);
                case "warps" -> locationList(player, false);
                case "setwarp" -> setLocation(player, args, false, false);
                case "delwarp" -> deleteLocation(player, args, false);
                case "editwarp" -> setLocation(player, args, false, true);
                case "chat" -> chat(player, args, TeamChatManager.Channel.TEAM);
                case "allychat" -> chat(player, args, TeamChatManager.Channel.ALLY);
                case "relation" -> relations(player);
                case "ally" -> relation(player, args, RelationType.ALLY);
                case "enemy" -> relation(player, args, RelationType.ENEMY);
                case "truce" -> relation(player, args, RelationType.TRUCE);
                case "bank" -> bank(player);
                case "deposit" -> deposit(player, args);
                case "withdraw" -> withdraw(player, args);
                case "vault" -> vaults.open(player);
                case "level", "progress", "upgrades" -> progress(player);
                case "challenges" -> challenges(player, args);
                case "bounty" -> bounty(player, args);
                case "top" -> top(player, args);
                case "stats" -> stats(player, args);
                case "settings" -> settings(player);
                case "logs" -> withOwnTeam(player, team -> menus.openLogs(player, team));
                case "members" -> members(player, args);
                case "pvp", "ff" -> teamPvp(player, args);
                // Any unknown subcommand falls through to the same help text as /team help.
                default -> help(player, args);
            }
        } catch (IllegalArgumentException error) {
            player.sendMessage(Component.text(error.getMessage()));
        }
        return true;
    }

    private void help(Player player, String[] args) {
        player.sendMessage(messages.raw("", Map.of()));
        player.sendMessage(Component.text("/team create <name> • browse • info [team] • invite <player> • accept [team]"));
        player.sendMessage(Component.text(""));
        player.sendMessage(Component.text("/team bank • deposit <amount|all> • withdraw <amount> • vault"));
        player.sendMessage(Component.text(""));
    }

    /**
     * Needs the create permission. When no tag is given, one is derived from the name. New teams
     * always start in PRIVATE recruitment mode.
     */
    private void create(Player player, String[] args) {
        require(player, "nexorateams.create");
        if (args.length < 2) throw usage("/team create <name> [tag]");
        String name = args[1];
        String tag = args.length >= 3 ? args[2] : deriveTag(name);
        // The team has no id before it is created, so the pre event carries null.
        if (cancelled(player, new NexoraTeamPreCreateEvent(null, player.getUniqueId(), Map.of("name", name, "tag", tag)),
                "Team creation was cancelled")) return;
        // On success the creator's cache entry is set to the new team before the recruitment
        // progress, message, notification and create event follow.
        complete(player, service.create(player.getUniqueId(), name, tag, RecruitmentMode.PRIVATE), team -> {
            cache.update(player.getUniqueId(), team);
            recordRecruitment(team.id(), player.getUniqueId(), "team-create:" + team.id());
            messages.send(player, "created", Map.of("team", teamName(team)));
            notifications.teamCreated(team.id(), team.name());
            fire(new NexoraTeamCreateEvent(team.id(), player.getUniqueId(), Map.of("name", team.name(), "tag", team.tag())));
        });
    }

    /**
     * This step only issues the token and stores the archive action. Nothing is archived until
     * confirm runs the stored Runnable, and the pre-disband event fires only at that moment.
     */
    private void disband(Player player) {
        complete(player, service.findPlayerTeam(player.getUniqueId()), team -> {
            if (team.isEmpty()) {
                messages.send(player, "not-in-team");
                return;
            }
            String action = "archive:" + team.get().id();
            // The action key includes the team id, so a token issued for one team cannot confirm
            // an archive stored under a different key.
            String token = confirmations.issue(player.getUniqueId(), action);
            // Member ids are captured before archiving so they can still be notified afterwards.
            pending.put(player.getUniqueId(), new PendingAction(action, () -> {
                if (cancelled(player, new NexoraTeamPreDisbandEvent(team.get().id(), player.getUniqueId(),
                        Map.of("reason", "Owner disbanded the team")), "Team disband was cancelled")) return;
                // memberIds is resolved before archive is called, and thenApply passes that list
                // on unchanged. The final callback therefore receives the recipients rather than
                // the archive result.
                complete(player, service.memberIds(team.get().id())
                        .thenCompose(recipients -> service.archive(
                                player.getUniqueId(), team.get().id(), "Owner disbanded the team")
                                .thenApply(ignored -> recipients)), recipients -> {
                    notifications.teamDisbanded(team.get().id(), recipients);
                    cache.invalidateTeam(team.get().id());
                    messages.send(player, "archived");
                    fire(new NexoraTeamDisbandEvent(team.get().id(), player.getUniqueId(), Map.of("reason", "Owner disbanded the team")));
                });
            }));
            messages.send(player, "confirm", Map.of("token", Component.text(token)));
        });
    }

    /**
     * The pending entry is removed before the token is checked. A wrong or expired token therefore
     * also discards the stored action, and the player has to run disband or transfer again to get
     * a new token.
     */
    private void confirm(Player player, String[] args) {
        if (args.length < 2) throw usage("/team confirm <token>");
        PendingAction action = pending.remove(player.getUniqueId());
        // consume is given the key of the action actually stored, so a token only works for the
        // action it was issued with.
        if (action == null || !confirmations.consume(player.getUniqueId(), args[1], action.key())) {
            player.sendMessage(Component.text("Invalid or expired confirmation token"));
            return;
        }
        action.execute().run();
    }

    /**
     * Clears both the token and the stored action, so neither a later confirm nor a leftover token
     * can run it.
     */
    private void cancel(Player player) {
        confirmations.cancel(player.getUniqueId());
        pending.remove(player.getUniqueId());
        player.sendMessage(Component.text("Pending team action cancelled"));
    }

    /**
     * "/team info gui [team]" opens the info menu, using the player's own team when no name
     * follows. Any other form goes to the chat presenter, with the rest of the arguments joined as
     * the team name, or null for the player's own team.
     */
    private void info(Player player, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("gui")) {
            // Names may contain spaces, so every argument after "gui" is joined. For example,
            // "info gui Red Fox" looks up "Red Fox".
            String requested = args.length >= 3 ? join(args, 2) : null;
            CompletionStage<Optional<TeamView>> lookup = requested == null
                    ? service.findPlayerTeam(player.getUniqueId())
                    : service.findTeamByName(requested);
            complete(player, lookup, team -> {
                if (team.isEmpty()) {
                    messages.send(player, "unknown-team");
                    return;
                }
                menus.openTeamInfo(player, team.orElseThrow());
            });
            return;
        }
        infoPresenter.show(player, args.length >= 2 ? join(args, 1) : null);
    }

    /**
     * The whole query after "search" is passed on as one string with a result limit of 45. Names
     * and tags go through safe before being wrapped in color tags, so user text cannot close or
     * open markup.
     */
    private void search(Player player, String[] args) {
        require(player, "nexorateams.browse");
        if (args.length < 2) throw usage("/team search <query>");
        complete(player, service.search(join(args, 1), 45), teams -> {
            List<MenuManager.Entry> entries = new ArrayList<>();
            for (TeamView team : teams) {
                entries.add(new MenuManager.Entry(team.icon(),
                        "<" + team.color() + ">" + safe(team.name()) + "</" + team.color() + ">",
                        List.of("" + safe(team.tag()) + "] • Level " + team.level(),
                                "<#B8A9C9>Members: " + team.memberCount()), "team info " + team.name(), team.ownerId(), team.id()));
            }
            menus.openSimple(player, NexoraGuiHolder.Screen.BROWSER, "", entries);
        });
    }

    /**
     * Invites have their own budget of 10 per minute under the key "invite", on top of the general
     * command limit. The target must be online now or have joined before, as knownPlayer requires.
     */
    private void invite(Player player, String[] args) {
        if (args.length < 2) throw usage("/team invite <player>");
        if (!limiter.allow(player.getUniqueId(), "invite", 10, Duration.ofMinutes(1))) {
            throw new IllegalArgumentException("Invite rate limit reached");
        }
        OfflinePlayer target = knownPlayer(args[1]);
        complete(player, service.invite(player.getUniqueId(), target.getUniqueId()), ignored -> {
            messages.send(player, "invited", Map.of("player", Component.text(display(target))));
            // The target is told only if they are online when the invite succeeds. The inviter's
            // team is looked up again to get its name, and the message is scheduled onto the main
            // thread because thenAccept may run on another thread.
            if (target.isOnline()) {
                service.findPlayerTeam(player.getUniqueId()).thenAccept(team -> team.ifPresent(value ->
                        Bukkit.getScheduler().runTask(plugin, () ->
                                messages.send(target.getPlayer(), "invite-received", Map.of("team", Component.text(value.name()))))));
            }
        });
    }

    private void invites(Player player) {
        complete(player, service.invites(player.getUniqueId()), values -> {
            // Each invite becomes a menu entry whose click command is "team accept <teamName>", so
            // clicking it goes back through accept by name.
            List<MenuManager.Entry> entries = values.stream().map(invite -> new MenuManager.Entry("PAPER",
                    "" + safe(invite.teamName()) + "",
                    List.of("<#B8A9C9>Expires: " + invite.expiresAt(), ""),
                    "team accept " + invite.teamName())).toList();
            menus.openSimple(player, NexoraGuiHolder.Screen.GENERIC, "", entries);
        });
    }

    /**
     * With a team name, the pre-join event fires through preJoin before acceptInviteByName runs.
     * Without a name, the player's invites are listed, and the command goes ahead only when there
     * is exactly one.
     */
    private void accept(Player player, String[] args) {
        if (args.length >= 2) {
            preJoin(player, args[1], "invite", () -> complete(player, service.acceptInviteByName(player.getUniqueId(), args[1]), team -> {
                cache.update(player.getUniqueId(), team);
                recordRecruitment(team.id(), player.getUniqueId(),
                        "invite:" + team.id() + ":" + player.getUniqueId());
                messages.send(player, "joined", Map.of("team", teamName(team)));
                notifications.memberJoined(team.id(), player.getName());
                fire(new NexoraTeamJoinEvent(team.id(), player.getUniqueId(), joinData(player.getUniqueId(), "invite")));
            }));
            return;
        }
        complete(player, service.invites(player.getUniqueId()), invites -> {
            // If there are no invites, the player is told there is none to accept. If there are
            // two or more, the player is asked to name a team, because the target would be
            // ambiguous.
            if (invites.size() != 1) {
                player.sendMessage(Component.text(invites.isEmpty() ? "You have no active invitations"
                        : "Specify a team: /team accept <team>"));
                return;
            }
            if (cancelled(player, new NexoraTeamPreJoinEvent(invites.get(0).teamId(), player.getUniqueId(),
                    joinData(player.getUniqueId(), "invite")), "Joining the team was cancelled")) return;
            complete(player, service.acceptInvite(player.getUniqueId(), invites.get(0).teamId()), ignored -> {
                // acceptInvite does not return the team here, so the cache is refreshed from the
                // player's id instead of being set directly as in the named path.
                cache.refreshPlayer(player.getUniqueId());
                recordRecruitment(invites.get(0).teamId(), player.getUniqueId(),
                        "invite:" + invites.get(0).teamId() + ":" + player.getUniqueId());
                notifications.memberJoined(invites.get(0).teamId(), player.getName());
                player.sendMessage(Component.text("Invitation accepted"));
                fire(new NexoraTeamJoinEvent(invites.get(0).teamId(), player.getUniqueId(), joinData(player.getUniqueId(), "invite")));
            });
        });
    }

    /**
     * The team is resolved by name first because denyInvite needs the team id, and an unknown name
     * stops with the unknown-team message.
     */
    private void deny(Player player, String[] args) {
        if (args.length < 2) throw usage("/team deny <team>");
        complete(player, service.findTeamByName(args[1]), team -> {
            if (team.isEmpty()) {
                messages.send(player, "unknown-team");
                return;
            }
            complete(player, service.denyInvite(player.getUniqueId(), team.get().id()),
                    ignored -> player.sendMessage(Component.text("Invitation denied")));
        });
    }

    /**
     * Public join goes through preJoin, so a listener can cancel it before joinPublic is called.
     * The success path matches a named accept, apart from the "public" method and the recruitment
     * string.
     */
    private void join(Player player, String[] args) {
        require(player, "nexorateams.join");
        if (args.length < 2) throw usage("/team join <team>");
        preJoin(player, args[1], "public", () -> complete(player, service.joinPublic(player.getUniqueId(), args[1]), team -> {
            cache.update(player.getUniqueId(), team);
            recordRecruitment(team.id(), player.getUniqueId(),
                    "public-join:" + team.id() + ":" + player.getUniqueId());
            messages.send(player, "joined", Map.of("team", teamName(team)));
            notifications.memberJoined(team.id(), player.getName());
            fire(new NexoraTeamJoinEvent(team.id(), player.getUniqueId(), joinData(player.getUniqueId(), "public")));
        }));
    }

    /**
     * Applications have a budget of 5 per minute under the key "application". Everything after the
     * team name is joined as the message, or an empty string when no message is given.
     */
    private void apply(Player player, String[] args) {
        require(player, "nexorateams.apply");
        if (args.length < 2) throw usage("/team apply <team> [message]");
        if (!limiter.allow(player.getUniqueId(), "application", 5, Duration.ofMinutes(1))) {
            throw new IllegalArgumentException("Application rate limit reached");
        }
        complete(player, service.apply(player.getUniqueId(), args[1], join(args, 2)),
                ignored -> player.sendMessage(Component.text("Application submitted")));
    }

    /**
     * With three or more arguments the third names the applicant, either as a UUID or as a player
     * name. This lets menu clicks send "team applications accept <uuid>". Fewer arguments list the
     * pending applications.
     */
    private void applications(Player player, String[] args) {
        if (args.length >= 3) {
            // Resolved before the accept or deny branch, so an unknown name fails at once with
            // knownPlayer's message even when the verb is wrong.
            UUID applicant = playerId(args[2]);
            if (args[1].equalsIgnoreCase("accept")) {
                withOwnTeam(player, team -> {
                    // The pre-join event carries the reviewer as actor and the applicant in its
                    // data. It fires inside withOwnTeam because the reviewer's team id is needed.
                    if (cancelled(player, new NexoraTeamPreJoinEvent(team.id(), player.getUniqueId(),
                            joinData(applicant, "application")), "Joining the team was cancelled")) return;
                    complete(player, service.acceptApplication(player.getUniqueId(), applicant), ignored -> {
                        cache.refreshPlayer(applicant);
                        recordRecruitment(team.id(), applicant,
                                "application:" + team.id() + ":" + applicant);
                        notifications.memberJoined(team.id(), display(Bukkit.getOfflinePlayer(applicant)));
                        player.sendMessage(Component.text("Application accepted"));
                        fire(new NexoraTeamJoinEvent(team.id(), player.getUniqueId(), joinData(applicant, "application")));
                    });
                });
                return;
            }
            // "deny" and "reject" are treated the same. Any other verb gets the usage message.
            if (!args[1].equalsIgnoreCase("deny") && !args[1].equalsIgnoreCase("reject")) {
                throw usage("/team applications <accept|deny> <player>");
            }
            complete(player, service.denyApplication(player.getUniqueId(), applicant),
                    ignored -> player.sendMessage(Component.text("Application rejected")));
            return;
        }
        complete(player, service.applications(player.getUniqueId()), values -> {
            List<MenuManager.Entry> entries = new ArrayList<>();
            for (NexoraService.ApplicationView value : values) {
                OfflinePlayer applicant = Bukkit.getOfflinePlayer(value.playerId());
                entries.add(new MenuManager.Entry("WRITABLE_BOOK",
                        "" + safe(display(applicant)) + "",
                        List.of("" + safe(value.message()),
                                "<#B8A9C9>Expires: " + value.expiresAt(),
                                "<#E0AAFF>Left click to accept</#E0AAFF>",
                                "<#FF335F>Right click to reject</#FF335F>"),
                        "team applications accept " + value.playerId(),
                        value.playerId(), null));
            }
            menus.openSimple(player, NexoraGuiHolder.Screen.APPLICATIONS, "", entries);
        });
    }

    /**
     * The team is looked up before leaving so the leave event can still carry its id. After the
     * leave succeeds, the player's cache entry is removed.
     */
    private void leave(Player player) {
        withOwnTeam(player, team -> complete(player, service.leave(player.getUniqueId()), ignored -> {
            cache.remove(player.getUniqueId());
            messages.send(player, "left");
            fire(new NexoraTeamLeaveEvent(team.id(), player.getUniqueId(), Map.of("player", player.getUniqueId().toString())));
        }));
    }

    /**
     * Kick and ban share this path. The ban flag is passed to the service and recorded in the
     * event data, and everything after the target name is joined as the reason, or an empty string
     * when none is given.
     */
    private void kick(Player player, String[] args, boolean ban) {
        if (args.length < 2) throw usage("/team " + (ban ? "" : "kick") + " <player> [reason]");
        OfflinePlayer target = knownPlayer(args[1]);
        // The target is resolved before the team lookup, so an unknown player fails synchronously
        // and onCommand's catch reports it.
        withOwnTeam(player, team -> complete(player,
                service.kick(player.getUniqueId(), target.getUniqueId(), join(args, 2), ban), ignored -> {
                    cache.remove(target.getUniqueId());
                    notifications.memberKicked(team.id(), display(target));
                    player.sendMessage(Component.text((ban ? "Banned " : "Kicked ") + display(target)));
                    fire(new NexoraTeamKickEvent(team.id(), player.getUniqueId(), Map.of(
                            "player", target.getUniqueId().toString(), "ban", ban, "reason", join(args, 2))));
                }));
    }

    private void unban(Player player, String[] args) {
        if (args.length < 2) throw usage("/team unban <player>");
        OfflinePlayer target = knownPlayer(args[1]);
        complete(player, service.unban(player.getUniqueId(), target.getUniqueId()),
                ignored -> player.sendMessage(Component.text("Team ban removed for " + display(target))));
    }

    /**
     * A promote or demote moves the target by one step in the direction given by the flag. The
     * service decides the resulting role, and this method only reports and announces the change.
     */
    private void changeRole(Player player, String[] args, boolean promote) {
        if (args.length < 2) throw usage("/team " + (promote ? "promote" : "demote") + " <player>");
        OfflinePlayer target = knownPlayer(args[1]);
        withOwnTeam(player, team -> complete(player, service.changeRole(
                player.getUniqueId(), target.getUniqueId(), promote), ignored -> {
                    notifications.memberRoleChanged(team.id(), display(target), promote ? "" : "", promote);
                    player.sendMessage(Component.text((promote ? "Promoted " : "Demoted ") + display(target)));
                    fire(new NexoraTeamRoleChangeEvent(team.id(), player.getUniqueId(), Map.of(
                            "player", target.getUniqueId().toString(), "change", promote ? "promote" : "demote")));
                }));
    }

    /**
     * A bare /team role opens the roles menu for the player's own team. Any extra argument only
     * gets an explanation, because roles cannot be set by name here.
     */
    private void role(Player player, String[] args) {
        if (args.length == 1) {
            withOwnTeam(player, team -> menus.openRoles(player, team));
            return;
        }
        player.sendMessage(Component.text("Team roles are fixed to OWNER, ADMIN and MEMBER. Use /team promote or /team demote."));
    }

    /**
     * Like disband, this step only issues a token bound to "transfer:<target uuid>" and stores the
     * action. The transfer itself runs when confirm is given.
     */
    private void transfer(Player player, String[] args) {
        if (args.length < 2) throw usage("/team transfer <player>");
        OfflinePlayer target = knownPlayer(args[1]);
        withOwnTeam(player, team -> {
            String action = "transfer:" + target.getUniqueId();
            String token = confirmations.issue(player.getUniqueId(), action);
            pending.put(player.getUniqueId(), new PendingAction(action,
                    () -> complete(player, service.transfer(player.getUniqueId(), target.getUniqueId()), ignored -> {
                        notifications.ownerChanged(team.id(), display(target));
                        player.sendMessage(Component.text("Ownership transferred to " + display(target)));
                        // The previous owner comes from the team view captured when the token was
                        // issued, not from a fresh lookup when the action runs.
                        fire(new NexoraTeamOwnerChangeEvent(team.id(), player.getUniqueId(), Map.of(
                                "owner", target.getUniqueId().toString(), "previous", team.ownerId().toString())));
                    })));
            messages.send(player, "confirm", Map.of("token", Component.text(token)));
        });
    }

    /**
     * Handles rename and tag. Only the first word after the subcommand is used, so "/team rename
     * Red Fox" sets the name to "Red".
     */
    private void profileUpdate(Player player, String[] args, String field) {
        if (args.length < 2) throw usage("/team " + field + " <value>");
        withOwnTeam(player, team -> complete(player, service.updateProfile(player.getUniqueId(), field, args[1]), ignored -> {
            cache.refreshPlayer(player.getUniqueId());
            player.sendMessage(Component.text("Team " + field + " updated"));
            fire(new NexoraTeamSettingChangeEvent(team.id(), player.getUniqueId(), Map.of("setting", field, "value", args[1])));
        }));
    }

    /**
     * Handles description. Every word after the subcommand is joined, so multi-word text is kept
     * whole.
     */
    private void profileUpdateJoined(Player player, String[] args, String field) {
        if (args.length < 2) throw usage("/team " + field + " <text>");
        withOwnTeam(player, team -> complete(player, service.updateProfile(player.getUniqueId(), field, join(args, 1)), ignored -> {
            cache.refreshPlayer(player.getUniqueId());
            player.sendMessage(Component.text("Team " + field + " updated"));
            fire(new NexoraTeamSettingChangeEvent(team.id(), player.getUniqueId(), Map.of("setting", field, "value", join(args, 1))));
        }));
    }

    /**
     * Players with the admin color permission pass the permission check and also have the bypass
     * flag forwarded to the ownership check and the service calls. Others need the team color
     * permission.
     */
    private void teamColor(Player player, String[] args) {
        boolean bypass = player.hasPermission("nexorateams.admin.color");
        if (!bypass && !player.hasPermission("nexorateams.team.color")) {
            throw new IllegalArgumentException("You do not have permission: nexorateams.team.color");
        }
        withOwnTeam(player, team -> {
            // With no argument the color picker menu opens, and no eligibility or ownership check
            // runs.
            if (args.length < 2) {
                menus.openTeamColor(player, team);
                return;
            }
            // An unknown id leaves option null. The permission flag is then false, and the policy
            // is trusted to reject it before option is used anywhere.
            TeamColorPalette.ColorOption option = service.teamColors().find(args[1]).orElse(null);
            long now = System.currentTimeMillis();
            // The policy is given the current color id, the requested option, the team level,
            // whether the player may use that option, the current time and the stored cooldown
            // end. A blank option permission counts as granted.
            TeamColorSelectionPolicy.Result eligibility = TeamColorSelectionPolicy.evaluate(
                    team.colorId(), option, team.level(),
                    option != null && (option.permission().isBlank() || player.hasPermission(option.permission())),
                    now, colorCooldownUntil.getOrDefault(team.id(), 0L)
            );
            if (!eligibility.allowed()) {
                player.sendMessage(Component.text(colorSelectionError(eligibility)));
                return;
            }
            // Ownership is checked only after the cheaper local checks pass. The callback returns
            // to the main thread and stops if the player went offline in the meantime.
            service.mayChangeTeamColor(player.getUniqueId(), bypass).whenComplete((authorized, error) -> sync(() -> {
                if (!player.isOnline()) {
                    return;
                }
                if (error != null) {
                    showError(player, error);
                    return;
                }
                if (!authorized) {
                    player.sendMessage(Component.text("Only a team owner can change the team color"));
                    return;
                }
                beginTeamColorChange(player, team, option, bypass);
            }));
        });
    }

    /**
     * Runs on the main thread after ownership is confirmed. It reserves the team in colorInFlight,
     * charges and applies the color, then starts the cooldown and spreads the change to caches,
     * menus, the network and chat.
     */
    private void beginTeamColorChange(Player player, TeamView team,
            TeamColorPalette.ColorOption option, boolean bypass) {
        // Only one color change per team may be in progress at a time.
        if (!colorInFlight.add(team.id())) {
            player.sendMessage(Component.text("A team color change is already being saved"));
            return;
        }
        // A positive price on the option takes priority. Otherwise the configured global price is
        // used. For example, an option priced 0 with a configured "250" charges 250, and if both
        // are 0, changeColorWithCharge charges nothing.
        BigDecimal price = option.price().signum() > 0
                ? option.price()
                : configuredColorPrice();
        changeColorWithCharge(player, team, option, price, bypass).whenComplete((updated, error) -> sync(() -> {
            // Released before the error check, so a failed change does not leave the team blocked.
            colorInFlight.remove(team.id());
            if (error != null) {
                showError(player, error);
                return;
            }
            // Negative configured values are clamped to 0. With the default of 30 seconds, the
            // next change is allowed 30,000 ms after this moment, and the policy reports the
            // remaining seconds as COOLDOWN until then.
            long cooldown = Math.max(0, configs.main().getLong("team-color.change-cooldown-seconds", 30));
            colorCooldownUntil.put(team.id(), System.currentTimeMillis() + cooldown * 1_000L);
            cache.invalidateTeam(team.id());
            // Every online player's cache entry is refreshed, not only the team's members, because
            // others may show this team's color too.
            Bukkit.getOnlinePlayers().forEach(online -> cache.refreshPlayer(online.getUniqueId()));
            menus.refreshOpenTeamMenus(team.id());
            network.publishTeamColorChanged(team.id(), updated.colorId(), player.getUniqueId());
            if (configs.main().getBoolean("team-color.announce-to-team", true)) {
                notifications.teamColorChanged(team.id(), option.displayName(), option.hex());
            }
            player.sendMessage(Component.text("Team color changed to ")
                    .append(Component.text(option.displayName(), TextColor.fromHexString(option.hex()))));
            fire(new NexoraTeamSettingChangeEvent(team.id(), player.getUniqueId(), Map.of("setting", "color", "value", option.id())));
        }));
    }

    /**
     * Charges the price either from the team bank or the player's economy account and refunds it
     * if the color change itself fails.
     */
    private CompletionStage<TeamView> changeColorWithCharge(Player player, TeamView team,
            TeamColorPalette.ColorOption option, BigDecimal price, boolean bypass) {
        // With no positive price, the color change runs directly and nothing is charged or
        // refunded.
        if (price.signum() <= 0) {
            return service.changeTeamColor(player.getUniqueId(), option.id(), bypass);
        }
        if (configs.main().getBoolean("team-color.charge-from-team-bank", false)) {
            // A random UUID makes each bank charge reference unique. The refund reuses it with a
            // "compensate:" prefix, so both ledger entries can be matched.
            String reference = "team-color:" + team.id() + ":" + UUID.randomUUID();
            CompletableFuture<TeamView> result = new CompletableFuture<>();
            // The bank is debited first and the color applied second. If the color change fails,
            // the same amount is deposited back. Either way, the returned future fails with the
            // original color error, and a failed refund is only logged.
            service.withdraw(team.id(), player.getUniqueId(), price, reference).whenComplete((charge, chargeError) -> {
                if (chargeError != null) {
                    result.completeExceptionally(chargeError);
                    return;
                }
                service.changeTeamColor(player.getUniqueId(), option.id(), bypass)
                        .whenComplete((updated, error) -> {
                            if (error == null) {
                                result.complete(updated);
                                return;
                            }
                            service.deposit(team.id(), player.getUniqueId(),
                                    price, "compensate:" + reference).whenComplete((ignored, compensationError) -> {
                                        if (compensationError != null) {
                                            plugin.getLogger().severe("Could not compensate failed team color charge for "
                                                    + team.id() + ": " + compensationError.getMessage());
                                        }
                                        result.completeExceptionally(error);
                                    });
                        });
            });
            return result;
        }
        if (economy.isEmpty()) {
            return CompletableFuture.failedFuture(new NexoraService.ServiceException(
                    "Changing team color requires Vault and an economy provider"));
        }
        // Called synchronously on the calling thread, which here is the main thread from
        // beginTeamColorChange, so the player's balance is checked and debited before any async
        // work starts.
        EconomyBridge.Result charged = economy.orElseThrow().withdraw(player, price);
        if (!charged.successful()) {
            return CompletableFuture.failedFuture(new NexoraService.ServiceException(
                    "Economy withdrawal failed: " + charged.error()));
        }
        CompletableFuture<TeamView> result = new CompletableFuture<>();
        service.changeTeamColor(player.getUniqueId(), option.id(), bypass).whenComplete((updated, error) -> {
            if (error == null) {
                result.complete(updated);
                return;
            }
            // The refund to the player's economy account is scheduled on the main thread, while
            // the color change's failure may arrive on another thread.
            sync(() -> {
                EconomyBridge.Result compensated = economy.orElseThrow().deposit(player, price);
                if (!compensated.successful()) {
                    plugin.getLogger().severe("Could not compensate failed team color charge for "
                            + team.id() + ": " + compensated.error());
                }
                result.completeExceptionally(error);
            });
        });
        return result;
    }

    /**
     * Reads the configured price as a string so decimal amounts are exact. Negative values clamp
     * to zero and text that does not parse falls back to zero. For example, "-5" gives 0, "12.50"
     * gives 12.50 and "abc" gives 0.
     */
    private BigDecimal configuredColorPrice() {
        try {
            return new BigDecimal(configs.main().getString("team-color.change-price", "0")).max(BigDecimal.ZERO);
        } catch (NumberFormatException ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Turns a policy refusal into a chat message. For LEVEL_REQUIRED and COOLDOWN, the detail
     * supplies the required level or the seconds left. ALLOWED maps to an empty string because it
     * is never shown.
     */
    private static String colorSelectionError(TeamColorSelectionPolicy.Result result) {
        return switch (result.status()) {
            case UNKNOWN -> "That team color does not exist";
            case DISABLED -> "That team color is disabled";
            case ALREADY_SELECTED -> "That team color is already selected";
            case LEVEL_REQUIRED -> "That color requires team level " + result.detail();
            case PERMISSION_REQUIRED -> "You do not have permission for that team color";
            case COOLDOWN -> "Wait " + result.detail() + " seconds before changing team color again";
            case ALLOWED -> "";
        };
    }

    /**
     * For icons the value must name a Bukkit material, which is checked before any lookup. Other
     * fields are passed to the service without local checks.
     */
    private void visual(Player player, String[] args, String field) {
        if (args.length < 2) throw usage("/team " + field + " <value>");
        if (field.equals("icon") && Material.matchMaterial(args[1]) == null) {
            throw new IllegalArgumentException("Unknown material");
        }
        withOwnTeam(player, team -> complete(player, service.updateVisual(player.getUniqueId(), field, args[1]), ignored -> {
            cache.refreshPlayer(player.getUniqueId());
            player.sendMessage(Component.text("Team " + field + " updated"));
            fire(new NexoraTeamSettingChangeEvent(team.id(), player.getUniqueId(), Map.of("setting", field, "value", args[1])));
        }));
    }

    /**
     * A bare /team home teleports to the home named "home", while a bare /team warp opens the warp
     * list instead of teleporting.
     */
    private void location(Player player, String[] args, boolean home) {
        if (args.length < 2) {
            if (home) teleports.home(player, "home");
            else locationList(player, false);
            return;
        }
        if (home) teleports.home(player, args[1]);
        else teleports.warp(player, args[1]);
    }

    private void locationList(Player player, boolean home) {
        withOwnTeam(player, team -> menus.openLocations(player, team, home));
    }

    /**
     * The stored point is the player's current position, world, yaw and pitch. set and edit differ
     * only in which service call receives it.
     */
    private void setLocation(Player player, String[] args, boolean home, boolean edit) {
        if (args.length < 2) throw usage("/team " + (edit ? "edit" : "set") + (home ? "home" : "warp") + " <name>");
        Location l = player.getLocation();
        // Both id slots are filled with fresh random UUIDs. The team id used below for
        // notifications and events comes from the view the service returns, not from this draft.
        TeamLocationView value = new TeamLocationView(UUID.randomUUID(), UUID.randomUUID(), args[1],
                l.getWorld().getUID(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(),
                player.getUniqueId(), Instant.now(), home ? "" : "ENDER_PEARL", "", 0,
                BigDecimal.ZERO, 3, 10, true, 0L);
        CompletionStage<TeamLocationView> stage = edit
                ? (home ? service.editHome(player.getUniqueId(), args[1], value) : service.editWarp(player.getUniqueId(), args[1], value))
                : home ? service.createHome(player.getUniqueId(), args[1], value)
                : service.createWarp(player.getUniqueId(), args[1], value);
        complete(player, stage, created -> {
            player.sendMessage(Component.text((home ? "Home " : "Warp ") + created.name() + " saved"));
            // Edits only confirm the save. Notifications and create events are sent only for new
            // homes and warps.
            if (edit) return;
            if (home) {
                notifications.homeCreated(created.teamId(), created.name(), player.getName());
                fire(new NexoraTeamHomeCreateEvent(created.teamId(), player.getUniqueId(), Map.of("name", created.name())));
            } else {
                notifications.warpCreated(created.teamId(), created.name(), player.getName());
                fire(new NexoraTeamWarpCreateEvent(created.teamId(), player.getUniqueId(), Map.of("name", created.name())));
            }
        });
    }

    /**
     * The deleted name in the event is the name the player typed, because the service result is
     * not used.
     */
    private void deleteLocation(Player player, String[] args, boolean home) {
        if (args.length < 2) throw usage("/team " + (home ? "delhome" : "delwarp") + " <name>");
        withOwnTeam(player, team -> complete(player, home
                ? service.deleteHome(player.getUniqueId(), args[1])
                : service.deleteWarp(player.getUniqueId(), args[1]), ignored -> {
            player.sendMessage(Component.text((home ? "Home" : "Warp") + " deleted"));
            fire(home ? new NexoraTeamHomeDeleteEvent(team.id(), player.getUniqueId(), Map.of("name", args[1]))
                    : new NexoraTeamWarpDeleteEvent(team.id(), player.getUniqueId(), Map.of("name", args[1])));
        }));
    }

    /**
     * The channel's permission is checked first. With no message text the channel is toggled, and
     * with text one message is sent under its own chat budget of 8 per 10 seconds.
     */
    private void chat(Player player, String[] args, TeamChatManager.Channel channel) {
        String permission = channel == TeamChatManager.Channel.TEAM ? "nexorateams.chat.team" : "nexorateams.chat.ally";
        require(player, permission);
        if (args.length == 1) {
            // toggle returns the channel active afterwards. If that is not the requested channel,
            // the toggle for this channel was switched off.
            TeamChatManager.Channel active = chats.toggle(player.getUniqueId(), channel);
            player.sendMessage(Component.text(active == channel
                    ? channel + " chat enabled" : "Team chat toggle disabled"));
            return;
        }
        if (!limiter.allow(player.getUniqueId(), "chat", 8, Duration.ofSeconds(10))) {
            throw new IllegalArgumentException("Chat rate limit reached");
        }
        chats.send(player, channel, Component.text(join(args, 1)));
    }

    /**
     * Lists the team's relationships as one menu entry per map entry, shown with the relation
     * value as the title and the key beneath it.
     */
    private void relations(Player player) {
        withOwnTeam(player, team -> complete(player, service.relationships(team.id()), relations -> {
            List<MenuManager.Entry> entries = relations.entrySet().stream().map(entry ->
                    new MenuManager.Entry("SHIELD", "" + entry.getValue() + "",
                            List.of("" + entry.getKey()), null)).toList();
            menus.openSimple(player, NexoraGuiHolder.Screen.RELATIONS, "", entries);
        }));
    }

    /**
     * The target team is resolved by name before the player's own team. Both must exist before the
     * request is sent, and the event carries the own team as subject and the target id in its
     * data.
     */
    private void relation(Player player, String[] args, RelationType type) {
        if (args.length < 2) throw usage("/team " + args[0] + " <team>");
        complete(player, service.findTeamByName(args[1]), team -> {
            if (team.isEmpty()) {
                messages.send(player, "unknown-team");
                return;
            }
            withOwnTeam(player, own -> complete(player, service.request(player.getUniqueId(), team.get().id(), type), ignored -> {
                player.sendMessage(Component.text(type + " relationship request recorded"));
                fire(new NexoraTeamRelationChangeEvent(own.id(), player.getUniqueId(), Map.of(
                        "target", team.get().id().toString(), "type", type.name())));
            }));
        });
    }

    /**
     * Shows the team bank balance in plain decimal form, which avoids scientific notation,
     * together with an entry that runs /team logs when clicked.
     */
    private void bank(Player player) {
        withOwnTeam(player, team -> complete(player, service.balance(team.id()), balance ->
                menus.openSimple(player, NexoraGuiHolder.Screen.BANK, "", List.of(
                        new MenuManager.Entry("PLAYER_HEAD", "",
                                List.of("" + balance.toPlainString() + ""), null),
                        new MenuManager.Entry("PLAYER_HEAD", "",
                                List.of("<#B8A9C9>Use /team logs for audited actions</#B8A9C9>"),
                                "team logs")))));
    }

    /**
     * The player's economy account is debited synchronously first. The team lookup and bank
     * deposit then run asynchronously, and any failure there refunds the same amount to the
     * player. "all" deposits the player's whole current balance.
     */
    private void deposit(Player player, String[] args) {
        require(player, "nexorateams.bank");
        if (economy.isEmpty()) throw new IllegalArgumentException("Bank features require Vault and an economy provider");
        if (args.length < 2) throw usage("/team deposit <amount|all>");
        // decimal removes commas, so "1,000" deposits 1000, and a balance of zero with "all" is
        // rejected by the positive check below.
        BigDecimal amount = args[1].equalsIgnoreCase("all") ? economy.get().balance(player) : decimal(args[1]);
        if (amount.signum() <= 0) throw new IllegalArgumentException("Amount must be positive");
        EconomyBridge.Result withdrawn = economy.get().withdraw(player, amount);
        if (!withdrawn.successful()) throw new IllegalArgumentException("Economy withdrawal failed: " + withdrawn.error());
        String reference = "deposit:" + UUID.randomUUID();
        service.findPlayerTeam(player.getUniqueId())
                .thenCompose(team -> team.map(value -> service.deposit(
                        value.id(), player.getUniqueId(), amount, reference))
                        .orElseGet(() -> CompletableFuture.failedFuture(new NexoraService.ServiceException("You are not in a team"))))
                .whenComplete((tx, error) -> sync(() -> {
                    if (error != null) {
                        // Refund the money already taken from the player's account.
                        economy.get().deposit(player, amount);
                        showError(player, error);
                        return;
                    }
                    // Challenge progress is recorded only after the bank deposit succeeds. A
                    // progress failure is logged as a warning and does not undo the deposit.
                    challengeManager.recordDeposit(tx.teamId(), player.getUniqueId(), tx.id())
                            .exceptionally(progressError -> {
                                plugin.getLogger().warning("Challenge deposit progress failed: "
                                        + progressError.getMessage());
                                return null;
                            });
                    messages.send(player, "bank-deposit", Map.of(
                            "amount", Component.text(economy.get().format(amount)),
                            "balance", Component.text(economy.get().format(tx.balanceAfter()))));
                    fire(bankEvent(tx, tx.actorId()));
                }));
    }

    /**
     * The team bank is debited first and the player credited second, the reverse of deposit. If
     * the economy credit fails, the bank is re-credited under a "compensate:<tx id>" reference.
     */
    private void withdraw(Player player, String[] args) {
        require(player, "nexorateams.bank");
        if (economy.isEmpty()) throw new IllegalArgumentException("Bank features require Vault and an economy provider");
        if (args.length < 2) throw usage("/team withdraw <amount>");
        BigDecimal amount = decimal(args[1]);
        if (amount.signum() <= 0) throw new IllegalArgumentException("Amount must be positive");
        String reference = "withdraw:" + UUID.randomUUID();
        service.findPlayerTeam(player.getUniqueId())
                .thenCompose(team -> team.map(value -> service.withdraw(
                        value.id(), player.getUniqueId(), amount, reference))
                        .orElseGet(() -> CompletableFuture.failedFuture(new NexoraService.ServiceException("You are not in a team"))))
                .whenComplete((tx, error) -> sync(() -> {
                    if (error != null) {
                        showError(player, error);
                        return;
                    }
                    // Runs on the main thread through sync, so the economy call happens on the
                    // server thread.
                    EconomyBridge.Result credited = economy.get().deposit(player, amount);
                    if (!credited.successful()) {
                        service.deposit(tx.teamId(), player.getUniqueId(), amount, "compensate:" + tx.id())
                                .whenComplete((compensation, compensationError) -> sync(() -> {
                                    if (compensationError != null) {
                                        plugin.getLogger().severe("Could not compensate failed withdrawal credit for "
                                                + tx.teamId() + ": " + compensationError.getMessage());
                                        player.sendMessage(Component.text("Economy credit failed and the team bank transaction could not be compensated"));
                                        return;
                                    }
                                    player.sendMessage(Component.text("Economy credit failed; the team bank transaction was compensated"));
                                }));
                        return;
                    }
                    messages.send(player, "bank-withdraw", Map.of(
                            "amount", Component.text(economy.get().format(amount)),
                            "balance", Component.text(economy.get().format(tx.balanceAfter()))));
                    fire(bankEvent(tx, tx.actorId()));
                }));
    }

    /**
     * Shows the team level and experience, plus one lore line for each limit type resolved for the
     * team.
     */
    private void progress(Player player) {
        withOwnTeam(player, team -> complete(player, service.resolveAll(team.id()), limits -> {
            List<String> lore = new ArrayList<>();
            limits.forEach((type, value) -> lore.add("" + type.name() + "" + value + ""));
            menus.openSimple(player, NexoraGuiHolder.Screen.PROGRESSION, "", List.of(
                    new MenuManager.Entry("PLAYER_HEAD", "" + team.level() + "",
                            List.of("" + team.experience()), null),
                    new MenuManager.Entry("PLAYER_HEAD", "", lore, null)));
        }));
    }

    /**
     * "claim <id>" claims a reward and then reopens the tier overview. A tier name opens that
     * tier, and no argument opens the overview.
     */
    private void challenges(Player player, String[] args) {
        withOwnTeam(player, team -> {
            if (args.length >= 2 && args[1].equalsIgnoreCase("claim")) {
                if (args.length < 3) {
                    player.sendMessage(Component.text("Usage: /team challenges claim <challenge>"));
                    return;
                }
                complete(player, challengeManager.claim(team.id(), args[2]), claim -> {
                    player.sendMessage(Component.text(claim.alreadyClaimed()
                            ? "Challenge reward was already claimed"
                            : "Challenge reward claimed: " + claim.xpReward()
                            + " XP and " + claim.bankReward()));
                    // Calls itself with only the root argument, so the overview is rebuilt from a
                    // fresh snapshot that includes the claim just made.
                    challenges(player, new String[]{"challenges"});
                });
                return;
            }
            complete(player, challengeManager.snapshot(team.id()), values -> {
                if (args.length < 2) {
                    menus.openChallengeTiers(player, values);
                    return;
                }
                try {
                    // Tier names are matched case-insensitively through valueOf. An unknown name
                    // throws IllegalArgumentException, which is caught here and becomes a message.
                    ChallengeDefinition.Tier tier = ChallengeDefinition.Tier.valueOf(
                            args[1].toUpperCase(Locale.ROOT));
                    menus.openChallengeTier(player, tier, values);
                } catch (IllegalArgumentException invalid) {
                    player.sendMessage(Component.text("Unknown challenge tier"));
                }
            });
        });
    }

    /**
     * All bounty subcommands, including their arguments, go to the bounty controller unchanged.
     */
    private void bounty(Player player, String[] args) {
        bountyController.handle(player, args);
    }

    /**
     * Lists up to 45 teams from the first page of browse, numbered from 1 in the order the service
     * returns them.
     */
    private void top(Player player, String[] args) {
        require(player, "nexorateams.top");
        complete(player, service.browse(0, 45), teams -> {
            List<MenuManager.Entry> entries = new ArrayList<>();
            int rank = 1;
            for (TeamView team : teams) {
                entries.add(new MenuManager.Entry(team.icon(), "" + rank++ + ""
                        + team.color() + ">"
                        + safe(team.name()) + "</" + team.color() + ">", List.of(
                        "<#B8A9C9>Level: " + team.level(),
                        "" + team.experience(),
                        "<#B8A9C9>Members: " + team.memberCount()),
                        "team info " + team.name(), team.ownerId(), team.id()));
            }
            menus.openSimple(player, NexoraGuiHolder.Screen.RANKINGS, "", entries);
        });
    }

    /**
     * Uses the same path as /team info, but only the second argument is forwarded, so a multi-word
     * team name is cut to its first word.
     */
    private void stats(Player player, String[] args) {
        String[] forwarded = args.length >= 2 ? new String[]{"info", args[1]} : new String[]{"info"};
        info(player, forwarded);
    }

    private void settings(Player player) {
        menus.openSimple(player, NexoraGuiHolder.Screen.SETTINGS, "", List.of(
                new MenuManager.Entry("PLAYER_HEAD", "", List.of("<#B8A9C9>Click to toggle team damage"), "team ff"),
                new MenuManager.Entry("PLAYER_HEAD", "", List.of("<#B8A9C9>Use /team description <text>"), null)));
    }

    /**
     * With no argument the player's own team is shown. Otherwise every following word is joined as
     * a team name, so names with spaces work here.
     */
    private void members(Player player, String[] args) {
        if (args.length < 2) {
            withOwnTeam(player, team -> menus.openMembers(player, team));
            return;
        }
        complete(player, service.findTeamByName(join(args, 1)), team -> {
            if (team.isEmpty()) {
                messages.send(player, "unknown-team");
                return;
            }
            menus.openMembers(player, team.orElseThrow());
        });
    }

    /**
     * "on" and "off" set the state directly. No argument flips the current state, and anything
     * else gets the usage message before any lookup.
     */
    private void teamPvp(Player player, String[] args) {
        Boolean requested = null;
        if (args.length >= 2) {
            if (args[1].equalsIgnoreCase("on")) requested = true;
            else if (args[1].equalsIgnoreCase("off")) requested = false;
            else throw usage("/team pvp [on|off]");
        }
        // Copied into an effectively final local because the lambda below cannot capture the
        // reassigned variable.
        Boolean requestedState = requested;
        withOwnTeam(player, team -> {
            long now = System.currentTimeMillis();
            // The configured debounce is never less than 250 ms. For example, a setting of 100
            // becomes 250, and the default is 500.
            long debounce = Math.max(250, configs.main().getLong("team-pvp.toggle-debounce-millis", 500));
            if (!pvpToggleGate.tryBegin(team.id(), now, debounce)) {
                player.sendMessage(Component.text(""));
                return;
            }
            service.teamPvp(team.id()).thenCompose(current -> {
                // Without an explicit state the current setting is flipped.
                boolean desired = requestedState == null ? !current : requestedState;
                // When the requested state already holds, no write happens and the result is
                // marked unchanged, so no event or notification follows.
                if (desired == current) {
                    return CompletableFuture.completedFuture(new PvpResult(current, false));
                }
                return service.setTeamPvp(player.getUniqueId(), desired, notifications.adminCanToggleTeamPvp())
                        .thenApply(value -> new PvpResult(value, true));
            }).whenComplete((result, error) -> sync(() -> {
                // The gate is released on the main thread in every outcome, including errors, so
                // the team is not left locked.
                pvpToggleGate.finish(team.id());
                if (error != null) {
                    showError(player, error);
                    return;
                }
                if (!result.changed()) {
                    player.sendMessage(Component.text(""
                            + (result.enabled() ? "" : "")));
                    return;
                }
                // Only a real change refreshes the listener's cached pvp state, notifies the team
                // and fires the setting event.
                platformListener.refreshTeamPvp(team.id());
                notifications.teamPvp(team.id(), result.enabled());
                fire(new NexoraTeamSettingChangeEvent(team.id(), player.getUniqueId(), Map.of(
                        "setting", "team-pvp", "value", Boolean.toString(result.enabled()))));
                if (configs.main().getBoolean("team-pvp.chat-confirmation", true)) {
                    player.sendMessage(Component.text("" + (result.enabled()
                            ? "" : "")));
                }
            }));
        });
    }

    /**
     * Records challenge progress without waiting for it. The transaction string differs by join
     * path, team and player, and a failure is only logged so that it never blocks the join.
     */
    private void recordRecruitment(UUID teamId, UUID playerId, String transaction) {
        challengeManager.recordRecruitment(teamId, playerId, transaction).exceptionally(error -> {
            plugin.getLogger().warning("Challenge recruitment progress failed: " + error.getMessage());
            return null;
        });
    }

    /** Fires the pre-join event for the named team and runs the join unless a listener cancelled it. */
    private void preJoin(Player player, String teamName, String method, Runnable join) {
        // If the name matches no team, no event is fired and the join still runs, leaving the join
        // call itself to handle the unknown name.
        complete(player, service.findTeamByName(teamName), team -> {
            if (team.isEmpty() || !cancelled(player, new NexoraTeamPreJoinEvent(team.get().id(), player.getUniqueId(),
                    joinData(player.getUniqueId(), method)), "Joining the team was cancelled")) join.run();
        });
    }

    /**
     * Event data shared by all pre-join and join events. It holds the joining player's id as a
     * string and how they joined, such as "invite", "public" or "application".
     */
    private static Map<String, Object> joinData(UUID playerId, String method) {
        return Map.of("player", playerId.toString(), "method", method);
    }

    /**
     * Resolves the player's team, stores it in the cache, then runs the action on the main thread.
     * Players without a team get the not-in-team message and the action is skipped.
     */
    private void withOwnTeam(Player player, Consumer<TeamView> action) {
        complete(player, service.findPlayerTeam(player.getUniqueId()), team -> {
            if (team.isEmpty()) {
                messages.send(player, "not-in-team");
                return;
            }
            cache.update(player.getUniqueId(), team.get());
            action.accept(team.get());
        });
    }

    /** Runs the success callback on the main thread, skipping players who went offline. */
    private <T> void complete(Player player, CompletionStage<T> stage,
            Consumer<T> success) {
        // whenComplete sees both success and failure, and sync moves the handling onto the main
        // thread, where Bukkit player and menu calls belong.
        stage.whenComplete((value, error) -> sync(() -> {
            if (!player.isOnline()) return;
            if (error != null) {
                showError(player, error);
                return;
            }
            success.accept(value);
        }));
    }

    /**
     * Walks to the innermost cause so a service message wrapped by the future chain is shown as it
     * was thrown. A null message falls back to a generic failure text.
     */
    private void showError(Player player, Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        player.sendMessage(Component.text(root.getMessage() == null ? "Team action failed" : root.getMessage()));
    }

    private void sync(Runnable action) {
        Bukkit.getScheduler().runTask(plugin, action);
    }

    /**
     * An exact online name match is tried first. Otherwise an offline profile is returned only if
     * that player has joined this server before, and unknown names throw a usage-style error.
     */
    private static OfflinePlayer knownPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (!offline.hasPlayedBefore()) throw new IllegalArgumentException("That player has not joined this server");
        return offline;
    }

    /**
     * A UUID string is used as it is. Anything else is treated as a player name and resolved
     * through knownPlayer, which may throw if the player has never joined.
     */
    private static UUID playerId(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return knownPlayer(value).getUniqueId();
        }
    }

    /**
     * Offline profiles may have no stored name, so the UUID string is shown instead.
     */
    private static String display(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }

    /**
     * Thousands separators are removed before parsing, so "1,250.5" becomes 1250.5. Text that does
     * not parse becomes an IllegalArgumentException that onCommand shows to the player.
     */
    private static BigDecimal decimal(String value) {
        try {
            return new BigDecimal(value.replace(",", ""));
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid number: " + value);
        }
    }

    /**
     * A missing argument gives the fallback, and a present non-number throws. For example, "/team
     * browse" opens page 0, while "/team browse x" reports "Invalid whole number: x".
     */
    private static int intArg(String[] args, int index, int fallback) {
        if (args.length <= index) return fallback;
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid whole number: " + args[index]);
        }
    }

    /**
     * Joins the arguments from start onward with single spaces. For example,
     * ["apply","Red","let","me","in"] from index 2 gives "let me in", and a start past the end
     * gives an empty string.
     */
    private static String join(String[] args, int start) {
        return start >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    /**
     * Builds a default tag from the team name, upper-cased with Locale.ROOT and cut to at most
     * four characters.
     */
    private static String deriveTag(String name) {
        String normalized = name.replaceAll("", "").toUpperCase(Locale.ROOT);
        if (normalized.length() < 2) normalized = normalized + "";
        return normalized.substring(0, Math.min(4, normalized.length()));
    }

    private static IllegalArgumentException usage(String value) {
        return new IllegalArgumentException("Usage: " + value);
    }

    /**
     * Throws rather than returns, so a missing permission ends the handler before any service call
     * and onCommand reports it.
     */
    private static void require(Player player, String permission) {
        if (!player.hasPermission(permission)) {
            throw new IllegalArgumentException("You do not have permission: " + permission);
        }
    }

    /**
     * Removes angle brackets so user-supplied names, tags and messages cannot form markup tags
     * inside the menu strings they are placed in. Null becomes an empty string.
     */
    private static String safe(String value) {
        return value == null ? "" : value.replace("<", "").replace(">", "");
    }

    /**
     * Colors the team name with its stored hex color and falls back to 0x9D4EDD when the stored
     * value cannot be parsed.
     */
    private static Component teamName(TeamView team) {
        TextColor color = TextColor.fromHexString(team.color());
        return Component.text(team.name(), color == null ? TextColor.color(0x9D4EDD) : color);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the subcommands listed in these branches get second-argument suggestions. Every
        // other position returns an empty list.
        if (args.length == 1) return match(ROOTS, args[0]);
        if (args.length == 2 && List.of("invite", "kick", "ban", "unban", "promote", "demote", "transfer")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return match(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && List.of("pvp", "ff").contains(args[0].toLowerCase(Locale.ROOT))) {
            return match(List.of("on", "off"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("color")) {
            // Only enabled palette colors are suggested, and they are listed by id, the same key
            // teamColor looks up.
            return match(service.teamColors().colors().values().stream()
                    .filter(TeamColorPalette.ColorOption::enabled)
                    .map(TeamColorPalette.ColorOption::id)
                    .toList(), args[1]);
        }
        return List.of();
    }

    /**
     * Matches case-insensitively by prefix and returns the matches sorted. For example, the prefix
     * "Wa" matches both "warp" and "warps".
     */
    private static List<String> match(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }

    /**
     * key is the action string the confirmation token was issued for, and execute is run by
     * confirm only when that token is consumed for that key.
     */
    private record PendingAction(String key, Runnable execute) {
    }

    /**
     * enabled is the pvp state after the call, and changed is false when the requested state
     * already held and nothing was written.
     */
    private record PvpResult(boolean enabled, boolean changed) {
    }
}
