/*
 * Starts the team plugin on Paper in stages: configuration loads at once, then the database
 * initializes asynchronously, then the bounty and challenge runtimes initialize together, and
 * finally the remaining managers, listeners, commands and the API service are built on the main
 * server thread. Until that last stage, both commands only answer with a loading message. A
 * failure at any stage is reported and the plugin disables itself. Shutdown closes whichever
 * components were created, each in its own try block so one failing close does not skip the rest.
 * The concrete subclass supplies a build label that is logged and passed to the admin command.
 */
package dev.elmetro.nexorateams.paper;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.paper.bounty.BountyController;
import dev.elmetro.nexorateams.paper.bounty.BountyListener;
import dev.elmetro.nexorateams.paper.bounty.BountyManager;
import dev.elmetro.nexorateams.paper.challenge.ChallengeManager;
import dev.elmetro.nexorateams.paper.challenge.PublicChallengeService;
import dev.elmetro.nexorateams.paper.chat.TeamChatManager;
import dev.elmetro.nexorateams.paper.command.AdminCommand;
import dev.elmetro.nexorateams.paper.command.PlayerCommand;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.gui.GuiListener;
import dev.elmetro.nexorateams.paper.gui.MenuManager;
import dev.elmetro.nexorateams.paper.integration.CombatLogXBridge;
import dev.elmetro.nexorateams.paper.integration.EconomyBridge;
import dev.elmetro.nexorateams.paper.integration.LuckPermsBridge;
import dev.elmetro.nexorateams.paper.integration.PlaceholderBridge;
import dev.elmetro.nexorateams.paper.listener.PlatformListener;
import dev.elmetro.nexorateams.paper.logging.ErrorReporter;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.network.PaperNetworkBridge;
import dev.elmetro.nexorateams.paper.notification.TeamNotificationService;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.service.NexoraService;
import dev.elmetro.nexorateams.paper.storage.DatabaseManager;
import dev.elmetro.nexorateams.paper.tab.TabPrefixListener;
import dev.elmetro.nexorateams.paper.tab.TabPrefixManager;
import dev.elmetro.nexorateams.paper.teleport.TeleportManager;
import dev.elmetro.nexorateams.paper.vault.VaultManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class NexoraTeamsPlugin extends JavaPlugin {

    /**
     * Build label from the subclass; it is only logged and handed to the admin command.
     */
    private final String buildTarget;

    /**
     * These fields stay null until their stage runs, which is why onDisable null-checks each one
     * before closing it.
     */
    private ConfigManager configs;
    private MessageService messages;
    private ErrorReporter errors;
    private DatabaseManager database;
    private NexoraService service;
    private RuntimeCache cache;
    private LuckPermsBridge luckPerms;
    private TeleportManager teleports;
    private VaultManager vaults;
    private PaperNetworkBridge network;
    private BountyManager bounties;
    private ChallengeManager challenges;
    private TabPrefixManager tabPrefixes;
    /**
     * Declared volatile so a read on another thread sees the value written on the main thread.
     */
    private volatile boolean ready;
    private long startedNanos;

    protected NexoraTeamsPlugin(String buildTarget) {
        this.buildTarget = buildTarget;
    }

    @Override
    public void onEnable() {
        // Monotonic start time, used only for the load-duration line at the end of
        // finishComponents.
        startedNanos = System.nanoTime();
        getLogger().info("Enabling NexoraTeams 1.0.0");
        getLogger().info("Author: Sample Author");
        configs = new ConfigManager(this);
        // A configuration failure returns before any other component exists, so onDisable finds
        // every other field null and closes nothing.
        try {
            configs.loadAll();
        } catch (RuntimeException error) {
            getLogger().log(Level.SEVERE, "Configuration loading failed; NexoraTeams cannot start", error);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        messages = new MessageService(configs);
        errors = new ErrorReporter(this);
        // This must follow the creation of messages, because the placeholder executors call it
        // whenever a command is used during loading.
        installLoadingCommands();
        database = new DatabaseManager(this, configs);
        // The completion callback may run on whichever thread finished the future, so the rest of
        // startup is rescheduled onto the main server thread before it touches the server API.
        database.initialize().whenComplete((ignored, error) -> Bukkit.getScheduler().runTask(this, () -> {
            if (error != null) {
                errors.report("Database initialization failed", error);
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }
            // Any runtime failure while building components disables the plugin instead of leaving
            // it half enabled.
            try {
                finishEnable();
            } catch (RuntimeException startupError) {
                errors.report("NexoraTeams component startup failed", startupError);
                Bukkit.getPluginManager().disablePlugin(this);
            }
        }));
    }

    /**
     * Commands used during startup get a loading reply; finishComponents later replaces these
     * executors. A command missing here is simply skipped, while finishComponents treats it as
     * fatal.
     */
    private void installLoadingCommands() {
        for (String name : new String[]{"team", "nexorateamsadmin"}) {
            PluginCommand command = getCommand(name);
            if (command != null) {
                command.setExecutor((sender, cmd, label, args) -> {
                    messages.send(sender, "loading");
                    return true;
                });
            }
        }
    }

    /**
     * Second stage: the service comes before the cache that wraps it, LuckPerms becomes an
     * external limit provider only when its bridge is non-null, and bounties are told whether an
     * economy is present.
     */
    private void finishEnable() {
        service = new NexoraService(database, configs, "1.0.0");
        cache = new RuntimeCache(service);
        Optional<EconomyBridge> economy = EconomyBridge.create();
        luckPerms = LuckPermsBridge.create(service);
        if (luckPerms != null) service.externalLimitProvider(luckPerms);
        bounties = new BountyManager(this, database, configs, service, economy.isPresent());
        challenges = new ChallengeManager(this, database, configs);
        // The public challenge service is attached to the core service before the challenge
        // runtime finishes initializing.
        service.challengeService(new PublicChallengeService(challenges, service));
        // thenCombine waits for both futures; if either fails, whenComplete receives a non-null
        // error and the plugin disables. Both results are discarded.
        bounties.initialize()
            .thenCombine(challenges.initialize(), (bountyReady, challengeReady) -> null)
            .whenComplete((ignored, error) -> Bukkit.getScheduler().runTask(this, () -> {
            if (error != null) {
                errors.report("Progression component initialization failed", error);
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }
            try {
                finishComponents(economy);
            } catch (RuntimeException startupError) {
                errors.report("NexoraTeams component startup failed", startupError);
                Bukkit.getPluginManager().disablePlugin(this);
            }
        }));
    }

    /**
     * Final stage: components are built in dependency order, because later constructors take
     * earlier instances as arguments.
     */
    private void finishComponents(Optional<EconomyBridge> economy) {
        MenuManager menus = new MenuManager(this, service, messages, configs);
        // The lock timeout is read in seconds and converted to milliseconds: the default 120
        // becomes 120000. The serialized size defaults to 1,048,576 bytes.
        vaults = new VaultManager(this, service, messages,
            configs.main().getStringList("vault.blacklisted-materials"),
            configs.main().getInt("vault.maximum-serialized-bytes", 1_048_576),
            configs.main().getLong("vault.lock-timeout-seconds", 120L) * 1000L);
        TeamChatManager chats = new TeamChatManager(this, service, cache, messages);
        network = new PaperNetworkBridge(this, service, cache, configs);
        // The chat manager gets its network publisher through a setter, because the bridge is
        // created after the chat manager and also receives the cache.
        chats.networkPublisher(network);
        TeamNotificationService notifications =
            new TeamNotificationService(this, service, messages, configs, network);
        // Each completed challenge is forwarded to the notification service as team id, display
        // name, XP, bank reward text and levels before and after.
        challenges.setCompletionListener(completion -> notifications.challengeCompleted(
            completion.teamId(),
            completion.challengeDisplayName(),
            completion.effectiveXp(),
            completion.bankReward().toPlainString(),
            completion.oldLevel(),
            completion.finalLevel()));
        teleports = new TeleportManager(this, service, messages, configs, economy,
            challenges, notifications.titles());
        PlatformListener platform = new PlatformListener(this, cache, service, chats);
        tabPrefixes = new TabPrefixManager(this, cache, configs);
        BountyController bountyController = new BountyController(
            this, service, bounties, menus, messages, notifications);
        Bukkit.getPluginManager().registerEvents(new GuiListener(), this);
        Bukkit.getPluginManager().registerEvents(teleports, this);
        Bukkit.getPluginManager().registerEvents(vaults, this);
        Bukkit.getPluginManager().registerEvents(platform, this);
        Bukkit.getPluginManager().registerEvents(new TabPrefixListener(tabPrefixes), this);
        Bukkit.getPluginManager().registerEvents(challenges, this);
        Bukkit.getPluginManager().registerEvents(bountyController, this);
        Bukkit.getPluginManager().registerEvents(new BountyListener(
            this, bounties, service, configs, messages, notifications, economy), this);
        // Insertion order is kept, so the status log lines and the admin command list integrations
        // in the order they are added below.
        Map<String, String> integrationStatus = new LinkedHashMap<>();
        integrationStatus.put("LuckPerms", luckPerms == null
            ? "Unavailable - configured defaults active" : "Enabled");
        integrationStatus.put("Vault", economy.isPresent()
            ? "Enabled" : "Unavailable - bank economy transfers disabled");
        tabPrefixes.start();
        // PlaceholderAPI hooks in only when the config allows it (default true) and the plugin is
        // enabled. The status therefore reads Enabled, Failed, Unavailable or Disabled by
        // configuration.
        boolean papiConfigured = configs.get("integrations.yml")
            .getBoolean("placeholderapi.enabled", true);
        boolean papi = papiConfigured && Bukkit.getPluginManager()
            .isPluginEnabled("PlaceholderAPI");
        if (papi) {
            try {
                // A registration error is caught and recorded, so a PlaceholderAPI problem does
                // not stop startup.
                new PlaceholderBridge(this, this.cache, tabPrefixes).register();
                integrationStatus.put("PlaceholderAPI", "Enabled");
            } catch (RuntimeException error) {
                integrationStatus.put("PlaceholderAPI",
                    "Failed: " + error.getClass().getSimpleName());
                getLogger().log(Level.WARNING,
                    "PlaceholderAPI integration could not be enabled", error);
            }
        } else {
            integrationStatus.put("PlaceholderAPI",
                papiConfigured ? "Unavailable" : "Disabled by configuration");
        }
        // The bridge returns its own status text, which is stored as is.
        integrationStatus.put("CombatLogX", CombatLogXBridge.register(this, teleports,
            configs.get("integrations.yml").getBoolean("combatlogx.enabled", true)));
        // These plugins are only checked for presence and are not otherwise wired in.
        for (String optional : new String[]{"WorldGuard", "GriefPrevention", "Lands", "Floodgate"}) {
            integrationStatus.put(optional, Bukkit.getPluginManager()
                .isPluginEnabled(optional) ? "Detected" : "Unavailable");
        }
        PlayerCommand playerCommand = new PlayerCommand(this, service, messages, configs, menus,
                teleports, vaults, economy, cache, chats, platform, notifications, network,
                bountyController, challenges);
        AdminCommand adminCommand = new AdminCommand(this, service, database, configs, cache,
            tabPrefixes, notifications, buildTarget, integrationStatus);
        PluginCommand team = getCommand("team");
        PluginCommand admin = getCommand("nexorateamsadmin");
        // The thrown exception reaches the catch in finishEnable's scheduled task, which reports
        // it and disables the plugin.
        if (team == null || admin == null) {
            throw new IllegalStateException("plugin.yml commands are missing");
        }
        // These calls replace the loading executors installed during onEnable.
        team.setExecutor(playerCommand);
        team.setTabCompleter(playerCommand);
        admin.setExecutor(adminCommand);
        admin.setTabCompleter(adminCommand);
        Bukkit.getServicesManager().register(
            NexoraTeamsAPI.class, service, this, ServicePriority.Normal);
        // Players already online when loading ends never produce join events for this startup, so
        // their cache entries are filled here.
        Bukkit.getOnlinePlayers().forEach(player -> cache.refreshPlayer(player.getUniqueId()));
        // ready turns true only after commands, listeners and the API service are all in place.
        ready = true;
        getLogger().info("Platform: Paper " + Bukkit.getMinecraftVersion());
        getLogger().info("Build: " + buildTarget);
        getLogger().info("Storage: " + database.dialect());
        integrationStatus.forEach((name, status) -> getLogger().info(name + ": " + status));
        getLogger().info("Network mode: " + configs.get("network.yml").getString("mode", "STANDALONE"));
        getLogger().info("Loaded successfully in "
                + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos) + "ms");
    }

    /**
     * ready is cleared and the API service unregistered first. Components then close in a fixed
     * order, with the database last after every component that was given it. Stages that never ran
     * left their fields null and are skipped.
     */
    @Override
    public void onDisable() {
        ready = false;
        Bukkit.getServicesManager().unregisterAll(this);
        if (tabPrefixes != null) {
            try {
                tabPrefixes.close();
            } catch (RuntimeException error) {
                // A failure to restore prefixes is logged as a warning, while the remaining close
                // failures are logged as severe.
                getLogger().log(Level.WARNING, "Failed to restore TAB prefix state during shutdown", error);
            }
        }
        if (vaults != null) {
            try {
                vaults.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to flush team vault sessions during shutdown", error);
            }
        }
        if (network != null) {
            try {
                network.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to close the network bridge", error);
            }
        }
        if (teleports != null) {
            try {
                teleports.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to cancel teleports", error);
            }
        }
        if (challenges != null) {
            try {
                challenges.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to close challenge runtime", error);
            }
        }
        if (bounties != null) {
            try {
                bounties.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to close bounty runtime", error);
            }
        }
        if (luckPerms != null) {
            try {
                luckPerms.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to close LuckPerms subscription", error);
            }
        }
        if (database != null) {
            try {
                database.close();
            } catch (RuntimeException error) {
                getLogger().log(Level.SEVERE, "Failed to close database pool", error);
            }
        }
        getLogger().info("NexoraTeams disabled safely");
    }

    /**
     * This reports false during loading, after a failed startup and once shutdown begins.
     */
    public boolean ready() {
        return ready;
    }

    /**
     * This returns as soon as finishEnable has created the service, which is earlier than ready
     * becomes true. Before that it throws.
     */
    public NexoraService service() {
        if (service == null) throw new IllegalStateException("NexoraTeams is not ready");
        return service;
    }

}
