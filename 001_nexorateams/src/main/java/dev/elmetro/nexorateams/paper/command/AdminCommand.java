/*
 * Implements the administrative command: permission checks, argument parsing, asynchronous team
 * and database operations, and console replies. onCommand lowercases the first argument and hands
 * it to a handler. Most handlers resolve a team by name through withTeam, call an asynchronous
 * service method, and finish in complete. complete moves the result back onto the server thread
 * before touching the runtime cache, sending notifications and firing team events. The archive
 * action runs immediately only for the console with --confirm. Otherwise it is held in the pending
 * map until a matching confirmation token arrives through confirm.
 */
package dev.elmetro.nexorateams.paper.command;

import dev.elmetro.nexorateams.api.model.BankTransactionView;
import dev.elmetro.nexorateams.api.model.LimitType;
import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.api.model.RelationType;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.security.ConfirmationTokenService;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.event.NexoraTeamCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamDisbandEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamHomeDeleteEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamJoinEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamKickEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamLevelUpEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamLimitChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamOwnerChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamPreCreateEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamPreDisbandEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamPreJoinEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamRelationChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamRoleChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamSettingChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamWarpDeleteEvent;
import dev.elmetro.nexorateams.paper.notification.TeamNotificationService;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.service.NexoraService;
import dev.elmetro.nexorateams.paper.storage.DatabaseManager;
import dev.elmetro.nexorateams.paper.tab.TabPrefixManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import static dev.elmetro.nexorateams.paper.command.TeamEvents.bankEvent;
import static dev.elmetro.nexorateams.paper.command.TeamEvents.cancelled;
import static dev.elmetro.nexorateams.paper.command.TeamEvents.fire;

/**
 * Both the executor and the tab completer for the admin command. Handlers report argument errors
 * by throwing IllegalArgumentException, which onCommand turns into a chat message. Failures of
 * asynchronous stages are reported from inside complete instead.
 */
public final class AdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Root subcommands offered by tab completion for the first argument. onCommand also accepts
     * any other word and answers it with the help text.
     */
    private static final List<String> ROOTS = List.of(
            "help", "about", "reload", "diagnostics", "inspect", "inspectplayer", "create", "disband", "archive", "restore",
            "rename", "retag", "setowner", "addmember", "removemember", "setrole", "setlevel", "setxp", "addxp",
            "setbalance", "addbalance", "takebalance", "setlimit", "clearlimit", "limits", "refreshlimits", "logs",
            "banklogs", "vault", "unlockvault", "home", "deletehome", "deletewarp", "relationship", "season",
            "migrate", "backup", "cache", "database", "network", "confirm"
    );
    /**
     * Fixed key that every non-player sender shares for confirmation tokens and the pending map.
     * Consoles and command blocks therefore overwrite each other's pending action.
     */
    private static final UUID CONSOLE_ID = new UUID(0L, 0L);

    private final JavaPlugin plugin;
    private final NexoraService service;
    private final DatabaseManager database;
    private final ConfigManager configs;
    private final RuntimeCache cache;
    private final TabPrefixManager tabPrefixes;
    private final TeamNotificationService notifications;
    private final String buildTarget;
    private final Map<String, String> integrations;
    /**
     * Tokens expire after thirty seconds, which is the window quoted in the message sent by issue.
     */
    private final ConfirmationTokenService confirmations = new ConfirmationTokenService(Duration.ofSeconds(30));
    /**
     * At most one pending destructive action per actor. A new issue replaces the earlier one, and
     * confirm removes the entry before checking the token.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public AdminCommand(@NotNull JavaPlugin plugin, @NotNull NexoraService service, @NotNull DatabaseManager database,
                        @NotNull ConfigManager configs, @NotNull RuntimeCache cache, @NotNull TabPrefixManager tabPrefixes,
                        @NotNull TeamNotificationService notifications, @NotNull String buildTarget,
                        @NotNull Map<String, String> integrations) {
        this.plugin = plugin;
        this.service = service;
        this.database = database;
        this.configs = configs;
        this.cache = cache;
        this.tabPrefixes = tabPrefixes;
        this.notifications = notifications;
        this.buildTarget = buildTarget;
        // Immutable snapshot of integration statuses, later printed line by line by diagnostics.
        this.integrations = Map.copyOf(integrations);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        // The base admin permission gates every subcommand. Individual handlers then call require
        // for a narrower node. cache, database and network check nothing beyond this base node.
        if (!sender.hasPermission("nexorateams.admin")) {
            sender.sendMessage(Component.text("You do not have administrative permission"));
            return true;
        }
        if (args.length == 0) {
            help(sender);
            return true;
        }
        // Only exceptions thrown synchronously while the handler runs are caught here. This
        // includes usage errors, missing permissions, unknown players, bad numbers and failed enum
        // valueOf calls, whose own message is shown to the sender.
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "help" -> help(sender);
                case "about" -> about(sender);
                case "reload" -> reload(sender);
                case "diagnostics" -> diagnostics(sender);
                case "inspect" -> inspect(sender, args);
                case "inspectplayer" -> inspectPlayer(sender, args);
                case "create" -> create(sender, args);
                case "disband", "archive" -> archive(sender, args);
                case "restore" -> restore(sender, args);
                case "rename" -> identity(sender, args, "name");
                case "retag" -> identity(sender, args, "tag");
                case "setowner" -> setOwner(sender, args);
                case "addmember" -> member(sender, args, true);
                case "removemember" -> member(sender, args, false);
                case "setrole" -> setRole(sender, args);
                case "setlevel" -> progression(sender, args, true, false);
                case "setxp" -> progression(sender, args, false, false);
                case "addxp" -> progression(sender, args, false, true);
                case "setbalance", "addbalance", "takebalance" -> balance(sender, args);
                case "setlimit" -> setLimit(sender, args, false);
                case "clearlimit" -> setLimit(sender, args, true);
                case "limits" -> limits(sender, args);
                case "refreshlimits" -> refreshLimits(sender, args);
                case "logs" -> logs(sender, args, false);
                case "banklogs" -> logs(sender, args, true);
                case "vault" -> sender.sendMessage(Component.text(
                        "Use /nta unlockvault <team> to recover an expired lease; item inspection must be performed in-game through /team vault."));
                case "unlockvault" -> unlockVault(sender, args);
                case "home" -> home(sender, args);
                case "deletehome" -> deleteLocation(sender, args, true);
                case "deletewarp" -> deleteLocation(sender, args, false);
                case "relationship" -> relationship(sender, args);
                case "season" -> season(sender, args);
                case "migrate" -> migrate(sender, args);
                case "backup" -> backup(sender);
                case "cache" -> cache(sender, args);
                case "database" -> database(sender, args);
                case "network" -> network(sender);
                case "confirm" -> confirm(sender, args);
                default -> help(sender);
            }
        } catch (IllegalArgumentException error) {
            sender.sendMessage(Component.text(error.getMessage()));
        }
        return true;
    }

    private void help(CommandSender sender) {
        sender.sendMessage(Component.text("NexoraTeams 1.0.0 administration"));
        sender.sendMessage(Component.text("/nta diagnostics • inspect <team> • inspectplayer <player> • create <owner> <name>"));
        sender.sendMessage(Component.text("/nta archive|restore|rename|retag|setowner|addmember|removemember|setrole"));
        sender.sendMessage(Component.text("/nta setlevel|setxp|addxp|setbalance|addbalance|takebalance|setlimit|limits"));
        sender.sendMessage(Component.text("/nta logs|banklogs|unlockvault|home|deletehome|deletewarp|relationship"));
        sender.sendMessage(Component.text("/nta season • migrate • backup • cache • database • network"));
    }

    private void about(CommandSender sender) {
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text(""));
    }

    /**
     * Reloads the configuration files that can change at runtime and re-applies their effects.
     * That means team colours, the cache entry of each online player, and tab prefixes. It then
     * lists any files whose changes still need a restart.
     */
    private void reload(CommandSender sender) {
        require(sender, "nexorateams.admin.reload");
        ConfigManager.ReloadResult result = configs.reloadSafe();
        service.reloadTeamColors();
        for (Player online : Bukkit.getOnlinePlayers()) {
            cache.refreshPlayer(online.getUniqueId());
        }
        tabPrefixes.reload();
        sender.sendMessage(Component.text("Reloaded " + result.reloaded().size() + " safe configuration files."));
        // String.join leaves an empty list after the colon when no file needs a restart.
        sender.sendMessage(Component.text("Restart required for: " + String.join(", ", result.restartRequired())));
    }

    /**
     * Read-only health report combining server, Java and build details with database pool
     * counters, cache sizes, each integration status and the configured network mode. STANDALONE
     * is shown when network.yml has no mode.
     */
    private void diagnostics(CommandSender sender) {
        require(sender, "nexorateams.admin.diagnostics");
        sender.sendMessage(Component.text("NexoraTeams 1.0.0 diagnostics"));
        sender.sendMessage(Component.text("Minecraft: " + Bukkit.getMinecraftVersion() + " • Server: " + Bukkit.getVersion()));
        sender.sendMessage(Component.text("Java: " + System.getProperty("java.version") + " • Build: " + buildTarget));
        sender.sendMessage(Component.text("Storage: " + database.dialect() + " • healthy=" + database.healthy()
                + " • active=" + database.activeConnections() + " • pending=" + database.pendingConnections()));
        sender.sendMessage(Component.text("Queries: " + database.queryCount() + " • average latency="
                + database.averageLatency().toMillis() + ""));
        sender.sendMessage(Component.text("Cache: players=" + cache.playerEntries() + " teams=" + cache.teamEntries()));
        integrations.forEach((name, status) -> sender.sendMessage(Component.text(name + ": " + status)));
        sender.sendMessage(Component.text("Network mode: " + configs.get("network.yml").getString("mode", "STANDALONE")));
        // Only the simple class name of the last database error is shown, not its message.
        if (database.lastError() != null) {
            sender.sendMessage(Component.text("Recent database error: " + database.lastError().getClass().getSimpleName()));
        }
    }

    /**
     * Looks up the team by name, prints its identity and progression, then chains a second
     * asynchronous lookup for the resolved limits. The limits line therefore arrives after the
     * other lines.
     */
    private void inspect(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.inspect");
        if (args.length < 2) throw usage("/nta inspect <team>");
        complete(sender, service.findTeamByName(args[1]), team -> {
            if (team.isEmpty()) {
                sender.sendMessage(Component.text("Active team not found"));
                return;
            }
            TeamView t = team.get();
            sender.sendMessage(Component.text(t.name() + " [" + t.tag() + "" + t.id()));
            sender.sendMessage(Component.text("Owner=" + t.ownerId() + " members=" + t.memberCount() + " level=" + t.level()
                    + "" + t.experience() + " bank=" + t.balance()));
            complete(sender, service.resolveAll(t.id()), limits -> sender.sendMessage(Component.text("Limits: " + limits)));
        });
    }

    /**
     * known throws before any async work if the name was never seen, so that error is caught by
     * onCommand and not by complete.
     */
    private void inspectPlayer(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.inspect");
        if (args.length < 2) throw usage("/nta inspectplayer <player>");
        OfflinePlayer player = known(args[1]);
        complete(sender, service.findPlayerTeam(player.getUniqueId()), team ->
                sender.sendMessage(Component.text(team.map(value -> display(player) + " belongs to " + value.name() + " (" + value.id() + ")")
                        .orElse(display(player) + " is not in a team"))));
    }

    /**
     * Creates a team for another player with recruitment mode PRIVATE. The pre event is fired
     * synchronously before any storage call, and cancelling it stops the creation entirely. After
     * success the new team is written into the owner's cache entry and the create event carries
     * the stored name and tag.
     */
    private void create(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 3) throw usage("/nta create <owner> <name>");
        OfflinePlayer owner = known(args[1]);
        String tag = deriveTag(args[2]);
        // The team has no id before it is created, so the pre event carries null.
        if (cancelled(sender, new NexoraTeamPreCreateEvent(null, eventActor(sender), Map.of("name", args[2], "tag", tag,
                "owner", owner.getUniqueId().toString())), "Team creation was cancelled")) return;
        // The tag sent to the service is derived from the requested name by deriveTag, not
        // supplied by the sender.
        complete(sender, service.create(owner.getUniqueId(), args[2], tag, RecruitmentMode.PRIVATE), team -> {
            cache.update(owner.getUniqueId(), team);
            notifications.teamCreated(team.id(), team.name());
            sender.sendMessage(Component.text("Created " + team.name() + " for " + display(owner)));
            fire(new NexoraTeamCreateEvent(team.id(), eventActor(sender), Map.of("name", team.name(), "tag", team.tag(),
                    "owner", owner.getUniqueId().toString())));
        });
    }

    /**
     * Archives a team found by name. The pre-disband event is fired inside execute. When a token
     * is required, plugins are consulted only after the sender confirms, not when the command is
     * first typed.
     */
    private void archive(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.disband");
        if (args.length < 2) throw usage("/nta archive <team> [--confirm]");
        complete(sender, service.findTeamByName(args[1]), team -> {
            if (team.isEmpty()) {
                sender.sendMessage(Component.text("Team not found"));
                return;
            }
            // Member ids are captured before archiving so they can still be notified afterwards
            Runnable execute = () -> {
                if (cancelled(sender, new NexoraTeamPreDisbandEvent(team.get().id(), eventActor(sender),
                        Map.of("reason", "Administrative archive")), "Team disband was cancelled")) return;
                // Member ids are loaded first. The archive call is composed after them and its
                // result replaced by that id list, so the success callback receives the recipients
                // for the disband notification.
                complete(sender, service.memberIds(team.get().id())
                        .thenCompose(recipients -> service.archive(null, team.get().id(), "Administrative archive").thenApply(ignored -> recipients)), recipients -> {
                    notifications.teamDisbanded(team.get().id(), recipients);
                    cache.invalidateTeam(team.get().id());
                    sender.sendMessage(Component.text("Team archived"));
                    fire(new NexoraTeamDisbandEvent(team.get().id(), eventActor(sender), Map.of("reason", "Administrative archive")));
                });
            };
            // Only the console may skip the confirmation token
            if (sender instanceof ConsoleCommandSender && Arrays.asList(args).contains("--confirm")) {
                execute.run();
                return;
            }
            // The key ties the token to this specific team id, so a token issued for one team
            // cannot confirm the archive of another.
            issue(sender, "archive:" + team.get().id(), execute);
        });
    }

    /**
     * Restores an archived team found by name. A report that is not restored lists each conflict
     * on its own line, and nothing is reported as changed in that case.
     */
    private void restore(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.restore");
        if (args.length < 2) throw usage("/nta restore <team>");
        complete(sender, service.findArchivedTeamByName(args[1]), team -> {
            if (team.isEmpty()) {
                sender.sendMessage(Component.text("Archived team not found"));
                return;
            }
            complete(sender, service.restore(team.get().id()), report -> {
                if (report.restored()) sender.sendMessage(Component.text("Restored team and " + report.membersRestored() + " members"));
                else {
                    sender.sendMessage(Component.text("Restoration conflicts:"));
                    report.conflicts().forEach(value -> sender.sendMessage(Component.text("- " + value)));
                }
            });
        });
    }

    /**
     * Shared handler for rename and retag. The field string is passed straight to
     * adminUpdateProfile and also names the setting in the change event.
     */
    private void identity(CommandSender sender, String[] args, String field) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 3) throw usage("" + (field.equals("name") ? "rename" : "retag") + " <team> <value>");
        complete(sender, service.findTeamByName(args[1]), team -> {
            if (team.isEmpty()) {
                sender.sendMessage(Component.text("Team not found"));
                return;
            }
            complete(sender, service.adminUpdateProfile(team.get().id(), field, args[2]), ignored -> {
                cache.invalidateTeam(team.get().id());
                sender.sendMessage(Component.text("Team " + field + " updated"));
                fire(new NexoraTeamSettingChangeEvent(team.get().id(), eventActor(sender), Map.of("setting", field, "value", args[2])));
            });
        });
    }

    /**
     * Transfers ownership. The previous owner id in the event comes from the team view read before
     * the change.
     */
    private void setOwner(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 3) throw usage("/nta setowner <team> <player>");
        OfflinePlayer player = known(args[2]);
        withTeam(sender, args[1], team -> complete(sender, service.adminSetOwner(team.id(), player.getUniqueId()), ignored -> {
            cache.invalidateTeam(team.id());
            notifications.ownerChanged(team.id(), display(player));
            sender.sendMessage(Component.text("Owner changed"));
            fire(new NexoraTeamOwnerChangeEvent(team.id(), eventActor(sender), Map.of(
                    "owner", player.getUniqueId().toString(), "previous", team.ownerId().toString())));
        }));
    }

    /**
     * Adds or removes a member without the usual invitation flow. Only additions fire the
     * cancellable pre-join event.
     */
    private void member(CommandSender sender, String[] args, boolean add) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 3) throw usage("" + (add ? "addmember" : "removemember") + " <team> <player>");
        OfflinePlayer player = known(args[2]);
        withTeam(sender, args[1], team -> {
            if (add && cancelled(sender, new NexoraTeamPreJoinEvent(team.id(), eventActor(sender), Map.of(
                    "player", player.getUniqueId().toString(), "method", "admin")), "Joining the team was cancelled")) return;
            CompletionStage<Void> stage = add
                    ? service.adminAddMember(team.id(), player.getUniqueId())
                    : service.adminRemoveMember(team.id(), player.getUniqueId());
            complete(sender, stage, ignored -> {
                // The player's cache entry is refreshed whether they were added or removed, so
                // their team membership is re-read.
                cache.refreshPlayer(player.getUniqueId());
                if (add) notifications.memberJoined(team.id(), display(player));
                else notifications.memberKicked(team.id(), display(player));
                sender.sendMessage(Component.text("Member record updated"));
                // Removal is reported as a kick with ban set to false and an empty reason.
                fire(add ? new NexoraTeamJoinEvent(team.id(), eventActor(sender), Map.of("player", player.getUniqueId().toString(), "method", "admin"))
                        : new NexoraTeamKickEvent(team.id(), eventActor(sender), Map.of("player", player.getUniqueId().toString(), "ban", false, "reason", "")));
            });
        });
    }

    /**
     * The raw role argument goes to the service. Only the event copy is upper-cased, for example
     * mod becomes MOD in the event while the service receives mod.
     */
    private void setRole(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 4) throw usage("/nta setrole <team> <player> <role>");
        OfflinePlayer player = known(args[2]);
        withTeam(sender, args[1], team -> complete(sender, service.adminSetRole(team.id(), player.getUniqueId(), args[3]), ignored -> {
            sender.sendMessage(Component.text("Role assigned"));
            fire(new NexoraTeamRoleChangeEvent(team.id(), eventActor(sender), Map.of(
                    "player", player.getUniqueId().toString(), "role", args[3].toUpperCase(Locale.ROOT))));
        }));
    }

    /**
     * Handles setlevel, setxp and addxp. setlevel passes a level and no experience, while the
     * other two pass an experience total and no level. The team is re-read after the update so a
     * level gain can be detected.
     */
    private void progression(CommandSender sender, String[] args, boolean level, boolean add) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 3) throw usage("" + args[0] + " <team> <amount>");
        long value = longValue(args[2]);
        withTeam(sender, args[1], team -> {
            // addxp adds to the experience held in the view read before the call. For example 120
            // existing experience and addxp 30 gives a target of 150, while setxp 30 gives exactly
            // 30.
            long target = add ? team.experience() + value : value;
            complete(sender, service.setProgression(team.id(), level ? (int) value : null, level ? null : target)
                    .thenCompose(ignored -> service.findTeam(team.id())), updated -> {
                cache.invalidateTeam(team.id());
                sender.sendMessage(Component.text("Progression updated"));
                // The level-up event fires only when the re-read level is strictly higher than
                // before. Lowering a level, or experience that does not cross a level, fires
                // nothing.
                updated.filter(after -> after.level() > team.level()).ifPresent(after -> fire(new NexoraTeamLevelUpEvent(team.id(),
                        eventActor(sender), Map.of("old-level", team.level(), "new-level", after.level(), "source", "admin"))));
            });
        });
    }

    /**
     * Handles setbalance, addbalance and takebalance through adjustBalance, which takes a
     * non-negative amount and a deposit flag. The amount may contain thousands separators because
     * decimal strips commas.
     */
    private void balance(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.bank");
        if (args.length < 3) throw usage("" + args[0] + " <team> <amount>");
        BigDecimal value = decimal(args[2]);
        withTeam(sender, args[1], team -> {
            String mode = args[0].toLowerCase(Locale.ROOT);
            CompletionStage<BankTransactionView> stage;
            if (mode.equals("setbalance")) {
                // Setting a balance is expressed as a deposit or withdrawal of the difference
                BigDecimal delta = value.subtract(team.balance());
                // Example: with a balance of 100, setbalance 250 gives a delta of 150 and deposits
                // 150. setbalance 40 gives a delta of -60 and withdraws 60. An equal value
                // deposits zero.
                stage = delta.signum() >= 0
                        ? service.adjustBalance(team.id(), null, delta.max(BigDecimal.ZERO), true, "Admin set balance")
                        : service.adjustBalance(team.id(), null, delta.abs(), false, "Admin set balance");
            } else {
                // addbalance deposits and takebalance withdraws. Only the exact word takebalance
                // selects withdrawal.
                stage = service.adjustBalance(team.id(), null, value, !mode.equals("takebalance"), "Admin balance adjustment");
            }
            complete(sender, stage, tx -> {
                cache.invalidateTeam(team.id());
                sender.sendMessage(Component.text("Balance updated"));
                fire(bankEvent(tx, eventActor(sender)));
            });
        });
    }

    /**
     * Sets or clears a per-team limit override. Clearing sends a null amount, which the event
     * reports as default.
     */
    private void setLimit(CommandSender sender, String[] args, boolean clear) {
        require(sender, "nexorateams.admin.limits");
        if (args.length < (clear ? 3 : 4)) throw usage("" + (clear ? "clearlimit <team> <type>" : "setlimit <team> <type> <amount>"));
        LimitType type = parseLimit(args[2]);
        // The parsed long is narrowed to int. Values outside the int range wrap and are not
        // rejected.
        Integer amount = clear ? null : (int) longValue(args[3]);
        withTeam(sender, args[1], team -> complete(sender,
                service.setLimitOverride(team.id(), type, amount), ignored -> {
                    sender.sendMessage(Component.text("Limit override updated"));
                    fire(new NexoraTeamLimitChangeEvent(team.id(), eventActor(sender), Map.of(
                            "limit", type.name(), "amount", clear ? "default" : args[3])));
                }));
    }

    /**
     * Prints the resolved limits map using its toString form, the same data inspect shows.
     */
    private void limits(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.limits");
        if (args.length < 2) throw usage("/nta limits <team>");
        withTeam(sender, args[1], team -> complete(sender, service.resolveAll(team.id()), values ->
                sender.sendMessage(Component.text(values.toString()))));
    }

    private void refreshLimits(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.limits");
        // With no team, or the word all, only a message is sent and no cache entry is touched. A
        // named team has its limit cache entry invalidated through the service.
        if (args.length < 2 || args[1].equalsIgnoreCase("all")) {
            sender.sendMessage(Component.text("Online team limits will be recalculated on their next access."));
            return;
        }
        withTeam(sender, args[1], team -> complete(sender, service.invalidate(team.id()),
                ignored -> sender.sendMessage(Component.text("Limit cache invalidated"))));
    }

    /**
     * Prints either bank ledger entries or general log entries for a team, each requested with the
     * fixed arguments 0 and 10. Each result is printed as one line in the order returned.
     */
    private void logs(CommandSender sender, String[] args, boolean bank) {
        require(sender, bank ? "nexorateams.admin.bank" : "nexorateams.admin.logs");
        if (args.length < 2) throw usage("" + args[0] + " <team>");
        withTeam(sender, args[1], team -> {
            if (bank) complete(sender, service.ledger(team.id(), 0, 10), values -> values.forEach(value ->
                    sender.sendMessage(Component.text(value.createdAt() + " " + value.type() + " " + value.amount() + " -> " + value.balanceAfter()))));
            else complete(sender, service.logs(team.id(), 0, 10), values -> values.forEach(value ->
                    sender.sendMessage(Component.text(value.createdAt() + " " + value.category() + " " + value.action() + " " + value.metadata()))));
        });
    }

    /**
     * Clears the vault lease through the service. The reply reminds the admin that another backend
     * might still have the vault open.
     */
    private void unlockVault(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.vault");
        if (args.length < 2) throw usage("/nta unlockvault <team>");
        withTeam(sender, args[1], team -> complete(sender, service.forceUnlockVault(team.id()), ignored ->
                sender.sendMessage(Component.text("Vault lease cleared; verify no backend still has it open"))));
    }

    /**
     * Read-only lookup of one named home, printing its world id and coordinates. It is gated by
     * the inspect permission, not modify.
     */
    private void home(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.inspect");
        if (args.length < 3) throw usage("/nta home <team> <home>");
        withTeam(sender, args[1], team -> complete(sender, service.findHome(team.id(), args[2]), value ->
                sender.sendMessage(Component.text(value.map(home -> home.name() + " world=" + home.worldId() + ""
                        + home.x() + "," + home.y() + "," + home.z()).orElse("Home not found")))));
    }

    /**
     * Deletes a home or warp by name, firing the matching delete event after the service succeeds.
     */
    private void deleteLocation(CommandSender sender, String[] args, boolean home) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 3) throw usage("" + (home ? "deletehome" : "deletewarp") + " <team> <name>");
        withTeam(sender, args[1], team -> complete(sender, service.adminDeleteLocation(team.id(), args[2], home), ignored -> {
            sender.sendMessage(Component.text("Location deleted"));
            fire(home ? new NexoraTeamHomeDeleteEvent(team.id(), eventActor(sender), Map.of("name", args[2]))
                    : new NexoraTeamWarpDeleteEvent(team.id(), eventActor(sender), Map.of("name", args[2])));
        }));
    }

    /**
     * Sets the relation between two teams, resolving the second team only after the first is
     * found. Notifications go to both sides only for ALLY, which counts as created, and NEUTRAL,
     * which counts as ended. Other types just update and fire the event.
     */
    private void relationship(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.modify");
        if (args.length < 4) throw usage("/nta relationship <team1> <team2> <type>");
        // The type is parsed before any lookup. An unknown type throws IllegalArgumentException
        // synchronously and no team is queried.
        RelationType type = RelationType.valueOf(args[3].toUpperCase(Locale.ROOT));
        withTeam(sender, args[1], first -> withTeam(sender, args[2], second -> complete(sender,
                service.adminSetRelation(first.id(), second.id(), type), ignored -> {
                    if (type == RelationType.ALLY || type == RelationType.NEUTRAL) {
                        boolean created = type == RelationType.ALLY;
                        notifications.allianceChanged(first.id(), second.name(), created);
                        notifications.allianceChanged(second.id(), first.name(), created);
                    }
                    sender.sendMessage(Component.text("Relationship updated"));
                    // The relation event is fired for the first team only, with the second team as
                    // target.
                    fire(new NexoraTeamRelationChangeEvent(first.id(), eventActor(sender), Map.of(
                            "target", second.id().toString(), "type", type.name())));
                })));
    }

    /**
     * Manages season rows directly through SQL without the service layer. With no action it
     * defaults to status, which, like preview or any other unrecognised action, reaches the final
     * usage message.
     */
    private void season(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.modify");
        String action = args.length < 2 ? "status" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("start")) {
            if (args.length < 3) throw usage("/nta season start <name>");
            // Inserts a new ACTIVE season with a random id, the current time as start and a null
            // end. It does not check for an already running season.
            complete(sender, database.supply(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO nt_team_seasons(id,name,status,started_at,ended_at) VALUES(?,?,?,?,?)")) {
                    s.setString(1, UUID.randomUUID().toString());
                    // Every argument after start is joined with spaces, so multi-word season names
                    // need no quoting.
                    s.setString(2, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                    s.setString(3, "ACTIVE");
                    s.setLong(4, System.currentTimeMillis());
                    s.setObject(5, null);
                    s.executeUpdate();
                    return null;
                }
            }), ignored -> sender.sendMessage(Component.text("Season started")));
        } else if (List.of("pause", "resume", "end").contains(action)) {
            // Each of pause, resume and end updates every row currently ACTIVE or PAUSED. Only end
            // records an end time, and pause and resume reset it to null.
            String status = action.equals("pause") ? "PAUSED" : action.equals("resume") ? "ACTIVE" : "ENDED";
            complete(sender, database.supply(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "UPDATE nt_team_seasons SET status=?,ended_at=? WHERE status IN ('ACTIVE','PAUSED')")) {
                    s.setString(1, status);
                    if (status.equals("ENDED")) s.setLong(2, System.currentTimeMillis()); else s.setObject(2, null);
                    // Zero updated rows means no running season. The thrown exception reaches
                    // complete, which shows its message.
                    if (s.executeUpdate() == 0) throw new NexoraService.ServiceException("No active season");
                    return null;
                }
            }), ignored -> sender.sendMessage(Component.text("Season status: " + status)));
        } else {
            sender.sendMessage(Component.text("Use /nta season start <name>|pause|resume|end"));
        }
    }

    /**
     * Only detects whether BetterTeams data exists. No file is read or written in either outcome.
     */
    private void migrate(CommandSender sender, String[] args) {
        require(sender, "nexorateams.admin.migrate");
        if (args.length < 2) throw usage("/nta migrate <provider>");
        if (!args[1].equalsIgnoreCase("betterteams")) {
            sender.sendMessage(Component.text("Unknown migration provider"));
            return;
        }
        // The BetterTeams folder is looked up as a sibling of this plugin's data folder, inside
        // the shared plugins directory.
        Path source = plugin.getDataFolder().toPath().getParent().resolve("BetterTeams");
        if (!Files.isDirectory(source)) {
            sender.sendMessage(Component.text("BetterTeams data was not detected. No files were modified."));
            return;
        }
        sender.sendMessage(Component.text("BetterTeams data detected at " + source));
        sender.sendMessage(Component.text("Dry-run stopped safely: no verified supported source schema was identified. Source files were not modified."));
    }

    /**
     * Writes a SQLite copy through VACUUM INTO to a timestamped file under the data folder's
     * backups directory. Other dialects only get advice and nothing is written.
     */
    private void backup(CommandSender sender) {
        require(sender, "nexorateams.admin.modify");
        if (database.dialect() != DatabaseManager.Dialect.SQLITE) {
            sender.sendMessage(Component.text("Remote SQL backup must use your database platform's consistent snapshot tooling."));
            return;
        }
        // The millisecond timestamp keeps file names distinct, because VACUUM INTO needs a target
        // that does not exist yet.
        Path target = plugin.getDataFolder().toPath().resolve("backups").resolve("nexorateams-" + System.currentTimeMillis() + "");
        complete(sender, database.supply(c -> {
            try {
                Files.createDirectories(target.getParent());
                // VACUUM INTO takes a literal path, so single quotes are doubled for SQL
                String escaped = target.toAbsolutePath().toString().replace("'", "''");
                try (Statement s = c.createStatement()) { s.execute("VACUUM INTO '" + escaped + "'"); }
                return target;
            } catch (IOException error) {
                // Wrapping keeps the failure inside the database task. Since complete reports the
                // deepest cause, the sender sees the IOException's own message and not this
                // wrapper text.
                throw new SQLException("Could not create backup directory", error);
            }
        }), path -> sender.sendMessage(Component.text("SQLite backup created: " + path)));
    }

    /**
     * clear evicts the player entries of online players. Any other argument, or none, prints the
     * entry counts.
     */
    private void cache(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
            cacheClear();
            sender.sendMessage(Component.text("Runtime caches cleared; online entries will reload lazily."));
        } else sender.sendMessage(Component.text("Cache stats: players=" + cache.playerEntries() + " teams=" + cache.teamEntries()));
    }

    /**
     * Only the entries of currently online players are removed. Team entries and offline player
     * entries are left as they are.
     */
    private void cacheClear() {
        for (Player online : Bukkit.getOnlinePlayers()) cache.remove(online.getUniqueId());
    }

    /**
     * Reports pool state or a fixed schema message. The migrate action runs no migration.
     */
    private void database(CommandSender sender, String[] args) {
        String action = args.length < 2 ? "status" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            sender.sendMessage(Component.text("Database " + database.dialect() + " healthy=" + database.healthy()
                    + " active=" + database.activeConnections() + " pending=" + database.pendingConnections()));
        } else if (action.equals("migrate")) {
            sender.sendMessage(Component.text("Schema version 1 is current; migrations are automatically transactional at startup."));
        } else sender.sendMessage(Component.text("Use /nta database status|migrate"));
    }

    /**
     * Reads mode and protocol version from network.yml, defaulting to STANDALONE and 1.
     */
    private void network(CommandSender sender) {
        sender.sendMessage(Component.text("Network mode: " + configs.get("network.yml").getString("mode", "STANDALONE")
                + " • protocol=" + configs.get("network.yml").getInt("protocol-version", 1)));
    }

    /**
     * Registers a destructive action for this actor and sends the token. The action runs only if
     * confirm later receives the same token for the same key.
     */
    private void issue(CommandSender sender, String key, Runnable execute) {
        UUID actor = actor(sender);
        String token = confirmations.issue(actor, key);
        pending.put(actor, new Pending(key, execute));
        sender.sendMessage(Component.text("Destructive action pending. Run /nta confirm " + token + " within 30 seconds."));
    }

    /**
     * Runs a pending action when the token matches the stored key for this actor.
     */
    private void confirm(CommandSender sender, String[] args) {
        if (args.length < 2) throw usage("/nta confirm <token>");
        UUID actor = actor(sender);
        // The entry is removed before validation. A wrong or expired token therefore also discards
        // the pending action, and the command has to be issued again.
        Pending value = pending.remove(actor);
        if (value == null || !confirmations.consume(actor, args[1], value.key())) {
            sender.sendMessage(Component.text("Invalid or expired confirmation token"));
            return;
        }
        value.execute().run();
    }

    /**
     * Resolves a team by name asynchronously and passes its view to the action on the server
     * thread. It replies Team not found when the lookup is empty.
     */
    private void withTeam(CommandSender sender, String name, Consumer<TeamView> action) {
        complete(sender, service.findTeamByName(name), team -> {
            if (team.isEmpty()) {
                sender.sendMessage(Component.text("Team not found"));
                return;
            }
            action.accept(team.get());
        });
    }

    /**
     * Common completion path for all asynchronous work. Success and failure are both handled on
     * the server thread via sync, so callbacks may safely touch Bukkit state and the caches. An
     * exception thrown inside the success consumer is not caught by onCommand.
     */
    private <T> void complete(CommandSender sender, CompletionStage<T> stage, Consumer<T> success) {
        stage.whenComplete((value, error) -> sync(() -> {
            if (error != null) {
                // Walks to the innermost cause, so wrapper exceptions from the asynchronous layer
                // show the original message. If that message is null, a generic failure text is
                // used.
                Throwable root = error;
                while (root.getCause() != null) root = root.getCause();
                sender.sendMessage(Component.text(root.getMessage() == null ? "Administrative action failed" : root.getMessage()));
            } else success.accept(value);
        }));
    }

    /**
     * Schedules the action on the next server tick on the main thread.
     */
    private void sync(Runnable action) {
        Bukkit.getScheduler().runTask(plugin, action);
    }

    /** The acting player of an event, or null for the console. */
    private static UUID eventActor(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    /**
     * Throws IllegalArgumentException, which onCommand reports as a missing permission message.
     */
    private static void require(CommandSender sender, String permission) {
        if (!sender.hasPermission(permission)) throw new IllegalArgumentException("Missing permission: " + permission);
    }

    /**
     * Prefers an exact online name match. Otherwise it falls back to the offline lookup and
     * rejects names that have never joined, so unknown names fail before any service call.
     */
    private static OfflinePlayer known(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer value = Bukkit.getOfflinePlayer(name);
        if (!value.hasPlayedBefore()) throw new IllegalArgumentException("Player has not joined this server");
        return value;
    }

    /**
     * Offline players may have no cached name, in which case their UUID string is shown.
     */
    private static String display(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }

    /**
     * Unlike eventActor, which gives null for the console, this always yields a non-null key
     * usable in the pending map.
     */
    private static UUID actor(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE_ID;
    }

    /**
     * Accepts hyphenated, case-insensitive names. Unknown names throw IllegalArgumentException
     * from valueOf.
     */
    private static LimitType parseLimit(String value) {
        return LimitType.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    /**
     * Converts parse failures into a user-facing message caught by onCommand.
     */
    private static long longValue(String value) {
        try { return Long.parseLong(value); } catch (NumberFormatException error) { throw new IllegalArgumentException("Invalid whole number: " + value); }
    }

    /**
     * Commas are removed before parsing, so 1,500.25 parses as 1500.25.
     */
    private static BigDecimal decimal(String value) {
        try { return new BigDecimal(value.replace(",", "")); } catch (NumberFormatException error) { throw new IllegalArgumentException("Invalid amount: " + value); }
    }

    /**
     * Produces the tag for admin-created teams: the cleaned, upper-cased name cut to at most four
     * characters.
     */
    private static String deriveTag(String name) {
        String clean = name.replaceAll("", "").toUpperCase(Locale.ROOT);
        if (clean.length() < 2) clean = clean + "";
        return clean.substring(0, Math.min(4, clean.length()));
    }

    /**
     * Returned instead of thrown so callers can write throw usage(...), ending the handler in one
     * expression.
     */
    private static IllegalArgumentException usage(String value) {
        return new IllegalArgumentException("Usage: " + value);
    }

    /**
     * Suggests subcommands at the first position, then second-position options for a few roots.
     * Every other position returns an empty list.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only inspectplayer and create get player-name suggestions, drawn from online players
        // only.
        if (args.length == 1) return match(ROOTS, args[0]);
        if (args.length == 2 && List.of("inspectplayer", "create").contains(args[0].toLowerCase(Locale.ROOT)))
            return match(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("cache")) return match(List.of("stats", "clear"), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("database")) return match(List.of("status", "migrate"), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("season")) return match(List.of("start", "end", "pause", "resume", "preview"), args[1]);
        return List.of();
    }

    /**
     * Case-insensitive prefix filter with alphabetically sorted results. An empty prefix returns
     * every value.
     */
    private static List<String> match(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }

    /**
     * Pairs the confirmation key with the deferred action so confirm can check the token against
     * the key before running it.
     */
    private record Pending(String key, Runnable execute) {}
}
