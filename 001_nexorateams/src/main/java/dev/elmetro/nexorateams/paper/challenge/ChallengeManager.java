/*
 * Turns gameplay and plugin events into team challenge progress, filtering each one through the
 * anti-exploit settings read from challenges.yml before handing it to ChallengeRepository with an
 * event key built from the event's identity. The constructor only reads configuration;
 * initialize() prepares the repository, sets the ready flag, then on the main thread seeds online
 * players and starts a once-a-minute playtime timer; close() makes the manager permanently
 * inactive. Listeners and the public record, claim and snapshot methods all check ready() first,
 * and the public ones map repository views to the nested records. In-memory maps hold short-lived
 * state: recent damage attributions, spawner-spawned mobs, player activity, and block-placement
 * writes still in flight. Completion notices from the repository come back through
 * publishCompletion, which fires a level-up event on the main thread and then calls the registered
 * listener.
 */
package dev.elmetro.nexorateams.paper.challenge;

import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.event.NexoraHeartChangeEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamBankTransactionEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamBountyCompleteEvent;
import dev.elmetro.nexorateams.paper.event.NexoraTeamLevelUpEvent;
import dev.elmetro.nexorateams.paper.storage.DatabaseManager;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;

/** Authoritative Paper runtime for challenge observation, claims and integration APIs. */
public final class ChallengeManager implements Listener, AutoCloseable {
  /**
   * A player's hit counts toward a later kill only if the victim dies within this window;
   * onPlayerDamage stores it as an absolute expiry and recordPlayerDeath compares that against the
   * clock.
   */
  private static final long DAMAGE_ATTRIBUTION_MILLIS = 15_000L;
  /**
   * 20 ticks per second times 60 gives 1200 ticks, so the playtime timer runs about once a minute
   * at the normal tick rate.
   */
  private static final long PLAYTIME_PERIOD_TICKS = 20L * 60L;
  /**
   * Compared against Material.name(), so entries are plain enum names; being strings, none of them
   * has to exist in the running server's Material enum, and a missing one simply never matches.
   */
  private static final Set<String> CROP_MATERIALS =
      Set.of(
          "WHEAT",
          "CARROTS",
          "POTATOES",
          "BEETROOTS",
          "NETHER_WART",
          "COCOA",
          "SWEET_BERRY_BUSH",
          "TORCHFLOWER_CROP",
          "PITCHER_CROP");
  /**
   * Matched by name in onBlockBreak to compute the ore flag passed to the repository with every
   * break.
   */
  private static final Set<String> ORE_MATERIALS =
      Set.of(
          "COAL_ORE",
          "DEEPSLATE_COAL_ORE",
          "IRON_ORE",
          "DEEPSLATE_IRON_ORE",
          "COPPER_ORE",
          "DEEPSLATE_COPPER_ORE",
          "GOLD_ORE",
          "DEEPSLATE_GOLD_ORE",
          "REDSTONE_ORE",
          "DEEPSLATE_REDSTONE_ORE",
          "EMERALD_ORE",
          "DEEPSLATE_EMERALD_ORE",
          "LAPIS_ORE",
          "DEEPSLATE_LAPIS_ORE",
          "DIAMOND_ORE",
          "DEEPSLATE_DIAMOND_ORE",
          "NETHER_GOLD_ORE",
          "NETHER_QUARTZ_ORE",
          "ANCIENT_DEBRIS");
  /**
   * Checked separately from the Monster test in onEntityDeath, so a boss that is also a Monster
   * adds to both hostile and boss progress under different event keys.
   */
  private static final Set<EntityType> BOSSES =
      Set.of(
          EntityType.ENDER_DRAGON, EntityType.WITHER, EntityType.ELDER_GUARDIAN, EntityType.WARDEN);
  /**
   * Only caught items of these types count in onFish; any other catch adds nothing.
   */
  private static final Set<Material> FISH =
      Set.of(Material.COD, Material.SALMON, Material.TROPICAL_FISH, Material.PUFFERFISH);

  private final JavaPlugin plugin;
  private final ChallengeCatalog catalog;
  private final ChallengeRepository repository;
  /**
   * Not evaluated here; passed on to the repository with each block break.
   */
  private final boolean naturalBlocksOnly;
  /**
   * When false, onBlockPlace records nothing and every break takes the no-pending-placement path.
   */
  private final boolean rememberPlacedBlocks;
  private final boolean matureCropsOnly;
  private final boolean countSpawnerMobs;
  private final boolean countAlliedKills;
  private final boolean excludeAfk;
  /**
   * When true, heart gains count only for providers in verifiedLifestealProviders; when false, any
   * non-blank provider is accepted.
   */
  private final boolean requireVerifiedLifesteal;
  /**
   * Stored in milliseconds and passed to the repository with each player kill.
   */
  private final long repeatedVictimCooldownMillis;
  private final long minimumPlayerAgeMillis;
  private final long afkAfterMillis;
  /**
   * Holds lower-cased, stripped world names so the lookups in onEntityDeath match regardless of
   * case or surrounding spaces.
   */
  private final Set<String> disabledMobWorlds;
  private final Set<String> disabledExplorationWorlds;
  /**
   * Provider ids are kept upper-cased by provider(), so registration and lookup agree regardless
   * of the caller's casing.
   */
  private final Set<String> verifiedLifestealProviders = ConcurrentHashMap.newKeySet();
  /**
   * Maps a victim to the last player who hurt them and when that credit expires; onPlayerDamage
   * replaces or removes the entry, and recordPlayerDeath and onQuit remove it.
   */
  private final Map<UUID, DamageAttribution> lastValidDamage = new ConcurrentHashMap<>();
  /**
   * Filled only while spawner mobs are not counted; an entry is removed when the mob dies, so an
   * entry's presence at death marks it as spawner-born.
   */
  private final Set<UUID> spawnerMobs = ConcurrentHashMap.newKeySet();
  /**
   * Per-player movement and playtime timestamps; one entry per online player is created on join,
   * on the first block change, or by the playtime timer.
   */
  private final Map<UUID, Activity> activity = new ConcurrentHashMap<>();
  /**
   * Holds the placement write still in flight for each block, so that a break of the same block
   * can wait for it before the repository judges whether the block is natural.
   */
  private final Map<BlockKey, CompletionStage<Void>> pendingPlacementWrites =
      new ConcurrentHashMap<>();
  /** "team:final level" of each rise whose level-up event has not fired yet. */
  private final Set<String> pendingLevelUps = ConcurrentHashMap.newKeySet();
  /**
   * Set only after repository initialization succeeds; closed is terminal, and ready() needs both
   * flags.
   */
  private final AtomicBoolean ready = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Starts as a no-op so publishCompletion can call it without a null check.
   */
  private volatile CompletionListener completionListener = completion -> {};
  /**
   * Assigned on the main thread inside initialize's scheduled task and read by close(); it stays
   * null if close runs before that task.
   */
  private volatile BukkitTask playtimeTask;

  /** Creates a challenge manager from the challenges.yml configuration. */
  public ChallengeManager(
      JavaPlugin plugin, DatabaseManager database, ConfigManager configs) {
    this.plugin = plugin;
    // The catalog is loaded first because the repository is built from it.
    this.catalog = ChallengeCatalog.load(configs.get("challenges.yml"));
    this.repository = new ChallengeRepository(database, catalog, configs);
    // Any completion notice the repository later emits goes through publishCompletion.
    this.repository.completionListener(this::publishCompletion);
    FileConfiguration yaml = configs.get("challenges.yml");
    this.naturalBlocksOnly = yaml.getBoolean("anti-exploit.block-progress.natural-only", true);
    this.rememberPlacedBlocks =
        yaml.getBoolean("anti-exploit.block-progress.remember-player-placed-blocks", true);
    this.matureCropsOnly = yaml.getBoolean("anti-exploit.crop-progress.mature-only", true);
    this.countSpawnerMobs = yaml.getBoolean("anti-exploit.mob-kills.count-spawner-mobs", false);
    this.countAlliedKills = yaml.getBoolean("anti-exploit.player-kills.count-allies", false);
    this.excludeAfk = yaml.getBoolean("anti-exploit.playtime.exclude-afk", true);
    this.requireVerifiedLifesteal =
        yaml.getBoolean("anti-exploit.lifesteal.require-verified-provider", true);
    // A negative setting is clamped to zero, then converted from seconds: the default 1800 becomes
    // 1,800,000 ms.
    this.repeatedVictimCooldownMillis =
        Math.max(
                0L,
                yaml.getLong("anti-exploit.player-kills.repeated-victim-cooldown-seconds", 1800L))
            * 1000L;
    // Zero switches the age check in recordPlayerDeath off; the default 3600 seconds becomes
    // 3,600,000 ms.
    this.minimumPlayerAgeMillis =
        Math.max(
                0L,
                yaml.getLong("anti-exploit.player-kills.minimum-player-age-seconds", 3600L))
            * 1000L;
    // The setting has a floor of 60 seconds: a configured 10 becomes 60,000 ms, and the default
    // 300 becomes 300,000 ms.
    this.afkAfterMillis =
        Math.max(60L, yaml.getLong("anti-exploit.playtime.movement-afk-after-seconds", 300L))
            * 1000L;
    // An absent list yields an empty set, so mob kills count in every world.
    this.disabledMobWorlds =
        normalized(yaml.getStringList("anti-exploit.mob-kills.disabled-worlds"));
    this.disabledExplorationWorlds =
        normalized(yaml.getStringList("anti-exploit.exploration.disabled-worlds"));
  }

  /** Initializes the repository, then seeds online players and starts the playtime task. */
  public CompletionStage<Void> initialize() {
    // Once closed, the manager cannot be initialized again; the caller gets a failed stage instead
    // of a repository call.
    if (closed.get()) {
      return CompletableFuture.failedFuture(
          new IllegalStateException("Challenge manager is closed"));
    }
    // The continuation runs on whatever thread completes the repository stage, so Bukkit work is
    // moved to the main thread with runTask.
    return repository
        .initialize()
        .thenRun(
            () -> {
              // Set before the main-thread task runs, so listeners may start recording before the
              // seeding below; onMove and recordPlaytime create missing Activity entries for that
              // case.
              ready.set(true);
              Bukkit.getScheduler()
                  .runTask(
                      plugin,
                      () -> {
                        // close() or a plugin disable may happen between scheduling and running
                        // this task; in that case no sessions are seeded and no timer is started.
                        if (closed.get() || !plugin.isEnabled()) {
                          return;
                        }
                        // Players already online are seeded without completion notifications;
                        // onJoin later seeds new players with them.
                        Bukkit.getOnlinePlayers().forEach(player -> beginSession(player, false));
                        // The first run comes one full period after start, so each player's first
                        // contribution covers up to a minute.
                        playtimeTask =
                            Bukkit.getScheduler()
                                .runTaskTimer(
                                    plugin,
                                    this::recordPlaytime,
                                    PLAYTIME_PERIOD_TICKS,
                                    PLAYTIME_PERIOD_TICKS);
                      });
              // Logged once repository initialization succeeds, independently of the scheduled
              // seeding.
              plugin.getLogger()
                  .info(
                      "Loaded and validated "
                          + catalog.definitions().size()
                          + " team challenges");
            });
  }

  /** Returns whether the repository and Bukkit listeners are active. */
  public boolean ready() {
    // Both flags are needed: close() clears ready, but checking closed as well keeps the manager
    // inactive once closed.
    return ready.get() && !closed.get();
  }

  /** Returns the loaded challenge definitions. */
  public List<ChallengeDefinition> definitions() {
    return catalog.definitions();
  }

  /** Sets the callback invoked when a challenge is completed. */
  public void setCompletionListener(CompletionListener listener) {
    // A null listener is rejected; use a no-op lambda to stop notifications.
    completionListener = Objects.requireNonNull(listener, "listener");
  }

  /** Returns durable progress for every configured challenge. */
  public CompletionStage<List<ChallengeSnapshot>> snapshot(UUID teamId) {
    // Each repository view becomes a public ChallengeSnapshot; if the manager is not ready, the
    // stage fails with IllegalStateException.
    return requireReady(repository.snapshot(teamId))
        .thenApply(
            values ->
                values.stream()
                    .map(ChallengeManager::snapshot)
                    .toList());
  }

  /** Claims one completed challenge for the team. */
  public CompletionStage<ChallengeClaim> claim(UUID teamId, String challengeId) {
    // The repository's ClaimResult is mapped to ChallengeClaim, whose alreadyClaimed flag reports
    // a repeated claim.
    return requireReady(repository.claim(teamId, challengeId)).thenApply(ChallengeManager::claim);
  }

  /** Registers an explicitly verified Lifesteal provider for trusted API calls. */
  public void registerVerifiedLifestealProvider(String providerId) {
    // A blank or null id throws IllegalArgumentException before anything changes.
    String provider = provider(providerId);
    verifiedLifestealProviders.add(provider);
    // Registering any provider marks the Lifesteal integration available in the repository.
    repository.integrationAvailable("LIFESTEAL", true);
  }

  /** Removes a previously verified Lifesteal provider. */
  public void unregisterVerifiedLifestealProvider(String providerId) {
    verifiedLifestealProviders.remove(provider(providerId));
    // The integration stays available only while at least one verified provider remains.
    repository.integrationAvailable("LIFESTEAL", !verifiedLifestealProviders.isEmpty());
  }

  /** Records a ledger-verified deposit, supplied only by a trusted internal integration. */
  public CompletionStage<List<ChallengeProgress>> recordDeposit(
      UUID teamId, UUID actorId, UUID ledgerTransactionId) {
    // Deposits are keyed by the ledger transaction UUID inside the repository rather than by a key
    // built here.
    return progress(
        requireReady(repository.recordVerifiedDeposit(teamId, actorId, ledgerTransactionId)));
  }

  /** Records an authoritative current-membership counter when the team changes. */
  public CompletionStage<List<ChallengeProgress>> recordRecruitment(
      UUID teamId, UUID recruitedPlayerId, String recruitmentTransactionId) {
    // The recruited player's id appears only in the event key; recordMemberSnapshot receives the
    // team id and that key. A blank transaction id throws at once rather than failing the stage.
    return progress(
        requireReady(
            repository.recordMemberSnapshot(
                teamId,
                "recruitment:"
                    + requireTransaction(recruitmentTransactionId)
                    + ":"
                    + recruitedPlayerId)));
  }

  /** Records one successful team-home teleport from a trusted teleport transaction. */
  public CompletionStage<List<ChallengeProgress>> recordHomeUse(
      UUID teamId, UUID playerId, String teleportTransactionId) {
    // The key is "home-use:<transaction>:<player>", so the same transaction and player always
    // produce the same key.
    return progress(
        requireReady(
            repository.contribute(
                teamId,
                ChallengeDefinition.ProgressSource.TEAM_HOME_USES,
                1,
                "home-use:" + requireTransaction(teleportTransactionId) + ":" + playerId)));
  }

  /** Records one successful team-warp teleport from a trusted teleport transaction. */
  public CompletionStage<List<ChallengeProgress>> recordWarpUse(
      UUID teamId, UUID playerId, String teleportTransactionId) {
    // Same keying as recordHomeUse with a "warp-use:" prefix, so home and warp keys never collide.
    return progress(
        requireReady(
            repository.contribute(
                teamId,
                ChallengeDefinition.ProgressSource.TEAM_WARP_USES,
                1,
                "warp-use:" + requireTransaction(teleportTransactionId) + ":" + playerId)));
  }

  /** Records one completed bounty for the winning team. */
  public CompletionStage<List<ChallengeProgress>> recordBountyCompletion(
      UUID winnerTeamId, UUID killerId, String bountyCompletionTransactionId) {
    // Keyed by transaction and killer; the event-driven path in onBountyComplete uses only the
    // transaction id.
    return progress(
        requireReady(
            repository.contribute(
                winnerTeamId,
                ChallengeDefinition.ProgressSource.BOUNTIES_COMPLETED,
                1,
                "bounty-completion:"
                    + requireTransaction(bountyCompletionTransactionId)
                    + ":"
                    + killerId)));
  }

  /** Records the currently authoritative team level. */
  public CompletionStage<List<ChallengeProgress>> recordTeamLevel(
      UUID teamId, int authoritativeLevel, String revisionId) {
    // setAtLeast records a level rather than adding to a total; a reported level of 0 or below is
    // raised to 1.
    return progress(
        requireReady(
            repository.setAtLeast(
                teamId,
                ChallengeDefinition.ProgressSource.TEAM_LEVEL,
                Math.max(1, authoritativeLevel),
                "team-level:" + requireTransaction(revisionId))));
  }

  /** Records a trusted Lifesteal heart grant after provider verification. */
  public CompletionStage<List<ChallengeProgress>> recordVerifiedLifestealHearts(
      UUID teamId, UUID playerId, long hearts, String providerId, String transactionId) {
    // A blank provider throws here, before the hearts and verification checks, which return failed
    // stages instead.
    String provider = provider(providerId);
    if (hearts < 1L) {
      return CompletableFuture.failedFuture(
          new IllegalArgumentException("Heart gain must be positive"));
    }
    // Zero or negative hearts fail first; an unregistered provider fails with SecurityException
    // only while verification is required.
    if (requireVerifiedLifesteal && !verifiedLifestealProviders.contains(provider)) {
      return CompletableFuture.failedFuture(
          new SecurityException("Unverified Lifesteal provider: " + provider));
    }
    return progress(
        requireReady(
            repository.contribute(
                teamId,
                ChallengeDefinition.ProgressSource.VERIFIED_LIFESTEAL_HEARTS_GAINED,
                hearts,
                "lifesteal:"
                    + provider
                    + ":"
                    + requireTransaction(transactionId)
                    + ":"
                    + playerId)));
  }

  /**
   * MONITOR with ignoreCancelled sees only placements that went through after every other plugin
   * had its say.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockPlace(BlockPlaceEvent event) {
    if (!ready() || !rememberPlacedBlocks) {
      return;
    }
    Block block = event.getBlockPlaced();
    BlockKey key = BlockKey.of(block.getLocation());
    CompletionStage<Void> write =
        repository.rememberPlacedBlock(
            event.getPlayer().getUniqueId(), key.worldId(), key.x(), key.y(), key.z());
    // A newer placement at the same block replaces the older pending write in the map.
    pendingPlacementWrites.put(key, write);
    write.whenComplete(
        (ignored, error) -> {
          // The two-argument remove drops the entry only if it is still this write, so a newer
          // placement at the same block stays registered.
          pendingPlacementWrites.remove(key, write);
          if (error != null) {
            report("remembering a placed block", error);
          }
        });
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockBreak(BlockBreakEvent event) {
    if (!ready()) {
      return;
    }
    Block block = event.getBlock();
    BlockKey key = BlockKey.of(block.getLocation());
    // Both flags are computed now, on the main thread, because the block will have changed by the
    // time any deferred write runs.
    boolean ore = ORE_MATERIALS.contains(block.getType().name());
    boolean matureCrop = isMatureCrop(block);
    // The last part is a 50 ms bucket, one tick at 20 TPS: at 1,000,049 ms the bucket is 20000, so
    // two breaks of one block within the same bucket share a key.
    String eventKey =
        "block-break:"
            + key.worldId()
            + ":"
            + key.x()
            + ":"
            + key.y()
            + ":"
            + key.z()
            + ":"
            + System.currentTimeMillis() / 50L;
    // Taking the pending write out also stops later breaks of this block from waiting on it.
    CompletionStage<Void> placement = pendingPlacementWrites.remove(key);
    // With no pending write, the break is recorded at once with false; otherwise it waits for the
    // placement write and passes true.
    CompletionStage<List<ChallengeRepository.ProgressView>> operation =
        placement == null
            ? repository.recordNaturalBlockBreak(
                event.getPlayer().getUniqueId(),
                key.worldId(),
                key.x(),
                key.y(),
                key.z(),
                ore,
                matureCrop,
                naturalBlocksOnly,
                false,
                eventKey)
            : placement
                .handle(
                    (ignored, error) -> {
                      // A failed placement write fails this chain too, so the break is not
                      // recorded and observe logs the failure.
                      if (error != null) {
                        throw new CompletionException(error);
                      }
                      return null;
                    })
                .thenCompose(
                    ignored ->
                        repository.recordNaturalBlockBreak(
                            event.getPlayer().getUniqueId(),
                            key.worldId(),
                            key.x(),
                            key.y(),
                            key.z(),
                            ore,
                            matureCrop,
                            naturalBlocksOnly,
                            true,
                            eventKey));
    observe(operation, "recording block challenge progress");
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSpawn(CreatureSpawnEvent event) {
    if (!ready()) {
      return;
    }
    // The set is filled only when spawner mobs are excluded, so with counting enabled it stays
    // empty.
    if (!countSpawnerMobs
        && (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER
            || event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG)) {
      spawnerMobs.add(event.getEntity().getUniqueId());
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onEntityDeath(EntityDeathEvent event) {
    if (!ready()) {
      return;
    }
    LivingEntity dead = event.getEntity();
    // Player deaths go only to the player-kill path and never count as mob kills.
    if (dead instanceof Player player) {
      recordPlayerDeath(player);
      return;
    }
    // Removed before the killer and world checks so the set forgets every spawner mob that dies,
    // whether or not the kill counts.
    boolean spawnedBySpawner = spawnerMobs.remove(dead.getUniqueId());
    Player killer = dead.getKiller();
    // Only kills credited to a player count; environment deaths have no killer and end here.
    if (killer == null || disabledMobWorlds.contains(normalize(dead.getWorld().getName()))
        || !countSpawnerMobs && spawnedBySpawner) {
      return;
    }
    // The same death can feed two sources, so the ":hostile" and ":boss" suffixes keep their keys
    // apart.
    String eventId = "entity-death:" + dead.getUniqueId();
    if (dead instanceof Monster) {
      observe(
          repository.contributeForPlayer(
              killer.getUniqueId(),
              ChallengeDefinition.ProgressSource.HOSTILE_MOB_KILLS,
              1L,
              eventId + ":hostile"),
          "recording hostile-mob progress");
    }
    if (BOSSES.contains(dead.getType())) {
      observe(
          repository.contributeForPlayer(
              killer.getUniqueId(),
              ChallengeDefinition.ProgressSource.SUPPORTED_BOSS_KILLS,
              1L,
              eventId + ":boss"),
          "recording boss progress");
    }
  }

  /**
   * ignoreCancelled is left off so a cancelled player hit can still clear the attribution below.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerDamage(EntityDamageByEntityEvent event) {
    // Only damage to players matters here; damage to mobs is credited through getKiller in
    // onEntityDeath.
    if (!ready() || !(event.getEntity() instanceof Player victim)) {
      return;
    }
    Player attacker = responsiblePlayer(event.getDamager());
    if (attacker == null) {
      return;
    }
    // A cancelled hit by a player wipes any earlier credit, so a victim hit once and then shielded
    // by a cancelled hit yields no kill.
    if (event.isCancelled()) {
      lastValidDamage.remove(victim.getUniqueId());
      return;
    }
    // The latest valid attacker replaces any earlier one and the window restarts: a hit at time T
    // gives credit until T + 15,000 ms.
    lastValidDamage.put(
        victim.getUniqueId(),
        new DamageAttribution(
            attacker.getUniqueId(), System.currentTimeMillis() + DAMAGE_ATTRIBUTION_MILLIS));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onFish(PlayerFishEvent event) {
    // Only a successful catch that produced an item entity counts; other fishing states are
    // ignored.
    if (!ready()
        || event.getState() != PlayerFishEvent.State.CAUGHT_FISH
        || !(event.getCaught() instanceof Item item)) {
      return;
    }
    ItemStack stack = item.getItemStack();
    if (!FISH.contains(stack.getType())) {
      return;
    }
    // The stack amount is floored at 1, and the key is the caught item entity's UUID, unique to
    // this catch.
    observe(
        repository.contributeForPlayer(
            event.getPlayer().getUniqueId(),
            ChallengeDefinition.ProgressSource.FISH_CAUGHT,
            Math.max(1, stack.getAmount()),
            "fish:" + item.getUniqueId()),
        "recording fishing progress");
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onCraft(CraftItemEvent event) {
    // Crafts by non-player inventory viewers are ignored.
    if (!ready() || !(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    // The count is the recipe's result amount for this event, and results of air or a non-positive
    // amount add nothing.
    ItemStack result = event.getRecipe().getResult();
    if (result.getType().isAir() || result.getAmount() < 1) {
      return;
    }
    // The key combines player, result type, a 50 ms bucket and the clicked raw slot, so a repeat
    // click in the same tick and slot gives the same key.
    String eventId =
        "craft:"
            + player.getUniqueId()
            + ":"
            + result.getType().name()
            + ":"
            + System.currentTimeMillis() / 50L
            + ":"
            + event.getRawSlot();
    observe(
        repository.contributeForPlayer(
            player.getUniqueId(),
            ChallengeDefinition.ProgressSource.VALID_ITEMS_CRAFTED,
            result.getAmount(),
            eventId),
        "recording crafting progress");
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onMove(PlayerMoveEvent event) {
    // Only a change of block counts as movement, so turning the head or moving within a block does
    // not reset the AFK timer.
    if (!ready() || event.getTo() == null || sameBlock(event.getFrom(), event.getTo())) {
      return;
    }
    Activity current = activity.get(event.getPlayer().getUniqueId());
    long now = System.currentTimeMillis();
    // A player seen before seeding gets an entry here with both timestamps set to now.
    if (current == null) {
      activity.put(event.getPlayer().getUniqueId(), new Activity(now, now));
    } else {
      current.lastMovement = now;
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    if (!ready()) {
      return;
    }
    // Notifications are on here, unlike the seeding in initialize.
    beginSession(event.getPlayer());
    recordWorldVisit(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onWorldChange(PlayerChangedWorldEvent event) {
    if (!ready()) {
      return;
    }
    // Changing worlds counts as activity even though onMove may not have seen a block change.
    Activity current = activity.get(event.getPlayer().getUniqueId());
    if (current != null) {
      current.lastMovement = System.currentTimeMillis();
    }
    recordWorldVisit(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    // No ready check: per-player state is dropped on every quit so it does not grow across
    // sessions.
    activity.remove(event.getPlayer().getUniqueId());
    lastValidDamage.remove(event.getPlayer().getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBankTransaction(NexoraTeamBankTransactionEvent event) {
    // The deposit needs an actor and a transaction id that parses as a UUID; anything else is
    // skipped silently.
    if (!ready() || event.actorId() == null) {
      return;
    }
    Optional<UUID> transaction =
        metadataUuid(event.metadata(), "transaction-id", "transactionId", "id");
    transaction.ifPresent(
        value ->
            observe(
                repository.recordVerifiedDeposit(event.teamId(), event.actorId(), value),
                "recording a bank-deposit challenge event"));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBountyComplete(NexoraTeamBountyCompleteEvent event) {
    if (!ready() || event.actorId() == null) {
      return;
    }
    // Metadata keys are tried in order, and the first non-blank value becomes the bounty key
    // suffix.
    metadataText(event.metadata(), "transaction-id", "transactionId", "id")
        .ifPresent(
            value ->
                observe(
                    repository.contribute(
                        event.teamId(),
                        ChallengeDefinition.ProgressSource.BOUNTIES_COMPLETED,
                        1L,
                        "bounty-completion:" + value),
                    "recording a bounty-completion challenge event"));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onVerifiedHeartChange(NexoraHeartChangeEvent event) {
    if (!ready() || event.actorId() == null) {
      return;
    }
    Map<String, Object> metadata = event.metadata();
    // Counts as verified only for Boolean true or any string equal to "true" ignoring case; a
    // missing flag reads as false.
    boolean verified =
        Boolean.parseBoolean(String.valueOf(metadata.getOrDefault("verified", false)));
    Optional<String> provider = metadataText(metadata, "provider", "provider-id");
    Optional<String> transaction =
        metadataText(metadata, "transaction-id", "transactionId", "id");
    // Fractions are cut off: "2.9" becomes 2, while "0.5" becomes 0 and is skipped; non-numeric
    // text yields 0.
    long amount = metadataLong(metadata, "gained", "amount", "hearts");
    if (!verified || provider.isEmpty() || transaction.isEmpty() || amount < 1L) {
      return;
    }
    // Normalizing the same way as registration lets "lifesteal" match a provider registered as
    // "LIFESTEAL".
    String normalizedProvider = provider(provider.get());
    if (requireVerifiedLifesteal && !verifiedLifestealProviders.contains(normalizedProvider)) {
      return;
    }
    observe(
        repository.contribute(
            event.teamId(),
            ChallengeDefinition.ProgressSource.VERIFIED_LIFESTEAL_HEARTS_GAINED,
            amount,
            "lifesteal:" + normalizedProvider + ":" + transaction.get()),
        "recording a verified Lifesteal challenge event");
  }

  private void recordPlayerDeath(Player victim) {
    // Removing consumes the credit, so one attribution can produce at most one kill.
    DamageAttribution attribution = lastValidDamage.remove(victim.getUniqueId());
    // A death more than 15 s after the last valid hit is not credited.
    if (attribution == null || attribution.expiresAt() < System.currentTimeMillis()) {
      return;
    }
    // The attacker must still be online, must not be the victim, and neither side may carry NPC
    // metadata.
    Player killer = Bukkit.getPlayer(attribution.attackerId());
    if (killer == null
        || killer.getUniqueId().equals(victim.getUniqueId())
        || killer.hasMetadata("NPC")
        || victim.hasMetadata("NPC")) {
      return;
    }
    long firstPlayed = victim.getFirstPlayed();
    // With a minimum age set, a victim with no first-play time is rejected, and one who first
    // played 30 minutes ago fails a 3600-second minimum because 1,800,000 ms < 3,600,000 ms.
    if (minimumPlayerAgeMillis > 0L
        && (firstPlayed <= 0L
            || System.currentTimeMillis() - firstPlayed < minimumPlayerAgeMillis)) {
      return;
    }
    // The key is the victim plus the current second, so two credited deaths of one victim in the
    // same second share a key.
    String eventKey = "player-death:" + victim.getUniqueId() + ":" + System.currentTimeMillis() / 1000L;
    observe(
        repository.recordPlayerKill(
            killer.getUniqueId(),
            victim.getUniqueId(),
            System.currentTimeMillis(),
            repeatedVictimCooldownMillis,
            countAlliedKills,
            eventKey),
        "recording player-kill challenge progress");
  }

  /**
   * Used on join, so world-visit completions found then are announced.
   */
  private void beginSession(Player player) {
    beginSession(player, true);
  }

  private void beginSession(Player player, boolean notifyCompletions) {
    long now = System.currentTimeMillis();
    // Both timestamps reset, so a new session starts active and its playtime counts from now.
    activity.put(player.getUniqueId(), new Activity(now, now));
    recordWorldVisit(player, notifyCompletions);
  }

  /**
   * Runs on the main thread from the timer started in initialize.
   */
  private void recordPlaytime() {
    if (!ready()) {
      return;
    }
    long now = System.currentTimeMillis();
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Covers players seen before any session was started for them.
      Activity state =
          activity.computeIfAbsent(player.getUniqueId(), ignored -> new Activity(now, now));
      // Whole seconds since the last count, limited to 0..120: 61,500 ms gives 61, a five-minute
      // gap gives 120, and a clock step backwards gives 0.
      long elapsed = Math.max(0L, Math.min(120L, (now - state.lastCounted) / 1000L));
      // Advanced before the AFK check, so time spent AFK is dropped rather than credited later.
      state.lastCounted = now;
      // A player counts as AFK after afkAfterMillis without a block change, or when marked AFK by
      // tag or metadata.
      if (elapsed < 1L
          || excludeAfk && (now - state.lastMovement > afkAfterMillis || markedAfk(player))) {
        continue;
      }
      // The key is per player and per minute of wall-clock time, now / 60,000.
      String bucket = Long.toString(now / 60_000L);
      observe(
          repository.contributeForPlayer(
              player.getUniqueId(),
              ChallengeDefinition.ProgressSource.PLAYTIME_SECONDS,
              elapsed,
              "playtime:" + player.getUniqueId() + ":" + bucket),
          "recording non-AFK playtime");
    }
  }

  private void recordWorldVisit(Player player) {
    recordWorldVisit(player, true);
  }

  /**
   * Sends the current world plus the UUIDs of all worlds not disabled for exploration; the
   * repository receives both lists.
   */
  private void recordWorldVisit(Player player, boolean notifyCompletions) {
    Collection<UUID> enabled =
        Bukkit.getWorlds().stream()
            .filter(
                world ->
                    !disabledExplorationWorlds.contains(normalize(world.getName())))
            .map(WorldInfo::getUID)
            .toList();
    observe(
        repository.recordWorldVisit(
            player.getUniqueId(), player.getWorld().getUID(), enabled, notifyCompletions),
        "recording world exploration");
  }

  /**
   * Resolves who is responsible for damage: a direct player, a projectile's shooter, a tamed
   * animal's owner, the source of primed TNT or of an effect cloud; any other damager gives null.
   */
  private static Player responsiblePlayer(Entity damager) {
    if (damager instanceof Player player) {
      return player;
    }
    if (damager instanceof Projectile projectile) {
      return projectilePlayer(projectile.getShooter());
    }
    if (damager instanceof Tameable tameable && tameable.getOwner() instanceof Player owner) {
      return owner;
    }
    if (damager instanceof TNTPrimed tnt) {
      return entityPlayer(tnt.getSource());
    }
    if (damager instanceof AreaEffectCloud cloud) {
      return projectilePlayer(cloud.getSource());
    }
    return null;
  }

  /**
   * Projectile sources that are neither players nor player-owned tameables, such as block sources,
   * give null.
   */
  private static Player projectilePlayer(ProjectileSource source) {
    if (source instanceof Player player) {
      return player;
    }
    if (source instanceof Tameable tameable && tameable.getOwner() instanceof Player owner) {
      return owner;
    }
    return null;
  }

  /**
   * TNT sources are entities, so this also follows projectiles and tameables one step back to a
   * player.
   */
  private static Player entityPlayer(Entity source) {
    if (source instanceof Player player) {
      return player;
    }
    if (source instanceof Projectile projectile) {
      return projectilePlayer(projectile.getShooter());
    }
    if (source instanceof Tameable tameable && tameable.getOwner() instanceof Player owner) {
      return owner;
    }
    return null;
  }

  /**
   * Non-crops are never crops; with the mature-only setting off, any listed crop counts; otherwise
   * the block must be Ageable at its maximum age, so age 3 of 7 is rejected.
   */
  private boolean isMatureCrop(Block block) {
    if (!CROP_MATERIALS.contains(block.getType().name())) {
      return false;
    }
    if (!matureCropsOnly) {
      return true;
    }
    return block.getBlockData() instanceof Ageable ageable
        && ageable.getAge() >= ageable.getMaximumAge();
  }

  /**
   * Compares world and block coordinates only; positions within one block are treated as equal.
   */
  private static boolean sameBlock(Location first, Location second) {
    return first.getWorld().equals(second.getWorld())
        && first.getBlockX() == second.getBlockX()
        && first.getBlockY() == second.getBlockY()
        && first.getBlockZ() == second.getBlockZ();
  }

  /**
   * A player is AFK if they carry an "afk" scoreboard tag in any case, or "afk" metadata whose
   * value reads as true.
   */
  private static boolean markedAfk(Player player) {
    if (player.getScoreboardTags().stream().anyMatch(tag -> tag.equalsIgnoreCase("afk"))) {
      return true;
    }
    return player.hasMetadata("afk")
        && player.getMetadata("afk").stream().anyMatch(value -> value.asBoolean());
  }

  /**
   * The argument has already been evaluated, so the repository operation has started; when not
   * ready, the caller gets a failed stage instead of its result.
   */
  private <T> CompletionStage<T> requireReady(CompletionStage<T> operation) {
    if (!ready()) {
      return CompletableFuture.failedFuture(
          new IllegalStateException("Challenge runtime is not ready"));
    }
    return operation;
  }

  /**
   * Maps each repository view to the public ChallengeProgress record, keeping order.
   */
  private static CompletionStage<List<ChallengeProgress>> progress(
      CompletionStage<List<ChallengeRepository.ProgressView>> operation) {
    return operation.thenApply(
        values ->
            values.stream()
                .map(ChallengeManager::progress)
                .toList());
  }

  /**
   * Fire-and-forget: success results are dropped and only failures are logged through report.
   */
  private void observe(CompletionStage<?> operation, String action) {
    operation.whenComplete(
        (ignored, error) -> {
          if (error != null) {
            report(action, error);
          }
        });
  }

  /**
   * Peels completion and execution wrappers so the log shows the innermost cause, stopping at a
   * wrapper with no cause.
   */
  private void report(String action, Throwable error) {
    Throwable cause = error;
    while ((cause instanceof CompletionException || cause instanceof ExecutionException)
        && cause.getCause() != null) {
      cause = cause.getCause();
    }
    plugin.getLogger().log(Level.WARNING, "Challenge runtime failed while " + action, cause);
  }

  /**
   * May run on whatever thread the repository completes on; Bukkit event dispatch is moved to the
   * main thread below.
   */
  private void publishCompletion(ChallengeRepository.CompletionNotice value) {
    ChallengeCompletion completion =
        new ChallengeCompletion(
            value.teamId(),
            value.challengeDisplayName(),
            value.effectiveXp(),
            value.bankReward(),
            value.oldLevel(),
            value.finalLevel());
    try {
      // Notices of one cascade share the final level and come lowest old level first, so only the
      // first one per team and final level fires the level-up event, on the main thread.
      String levelKey = value.teamId() + ":" + value.finalLevel();
      // Only rises fire an event, and the set's add returns false for a key already pending, so
      // repeated notices with the same team and final level schedule one event.
      if (value.finalLevel() > value.oldLevel()
          && pendingLevelUps.add(levelKey)) {
        Bukkit.getScheduler()
            .runTask(
                plugin,
                () -> {
                  // Cleared before dispatch so a later rise to the same level can schedule its own
                  // event.
                  pendingLevelUps.remove(levelKey);
                  Bukkit.getPluginManager()
                      .callEvent(
                          new NexoraTeamLevelUpEvent(
                              value.teamId(),
                              null,
                              Map.of(
                                  "old-level", value.oldLevel(),
                                  "new-level", value.finalLevel(),
                                  "source", "challenge")));
                });
      }
      // Called for every notice, rising or not; exceptions from it or from scheduling are logged
      // and not thrown back to the repository.
      completionListener.onCompletion(completion);
    } catch (RuntimeException error) {
      plugin.getLogger()
          .log(
              Level.WARNING,
              "Challenge completion callback failed after the reward transaction committed",
              error);
    }
  }

  /**
   * Copies fields one to one so callers never see repository types.
   */
  private static ChallengeProgress progress(ChallengeRepository.ProgressView value) {
    return new ChallengeProgress(
        value.challengeId(),
        value.cycle(),
        value.progress(),
        value.requiredProgress(),
        value.completedAt(),
        value.completedNow());
  }

  /**
   * The state enum is exposed by name as a String.
   */
  private static ChallengeSnapshot snapshot(ChallengeRepository.ChallengeView value) {
    return new ChallengeSnapshot(
        value.definition(),
        value.progress(),
        value.cycle(),
        value.state().name(),
        value.completedAt(),
        value.claimedAt(),
        value.claimTransactionId());
  }

  private static ChallengeClaim claim(ChallengeRepository.ClaimResult value) {
    return new ChallengeClaim(
        value.transactionId(),
        value.challengeId(),
        value.cycle(),
        value.xpReward(),
        value.bankReward(),
        value.claimedAt(),
        value.alreadyClaimed());
  }

  /**
   * Duplicates that normalize alike, such as "World" and " world ", collapse into one entry, and
   * the result is immutable.
   */
  private static Set<String> normalized(List<String> values) {
    Set<String> result = new HashSet<>();
    values.forEach(value -> result.add(normalize(value)));
    return Set.copyOf(result);
  }

  /**
   * Locale.ROOT keeps lower-casing independent of the server's default locale.
   */
  private static String normalize(String value) {
    return value.strip().toLowerCase(Locale.ROOT);
  }

  /**
   * Upper-casing with Locale.ROOT makes " lifesteal " and "LifeSteal" the same provider.
   */
  private static String provider(String value) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("Provider id is required");
    }
    return value.strip().toUpperCase(Locale.ROOT);
  }

  /**
   * Stripped so ids differing only in surrounding spaces produce the same event key.
   */
  private static String requireTransaction(String value) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("Transaction id is required");
    }
    return value.strip();
  }

  /**
   * Returns the first key whose value is non-null and non-blank as text; the value is not
   * stripped, and later keys are ignored.
   */
  private static Optional<String> metadataText(
      Map<String, Object> values, String... keys) {
    for (String key : keys) {
      Object value = values.get(key);
      if (value != null && !String.valueOf(value).isBlank()) {
        return Optional.of(String.valueOf(value));
      }
    }
    return Optional.empty();
  }

  /**
   * Only the first non-blank value is tried; if it is not a valid UUID the result is empty, even
   * when a later key holds one.
   */
  private static Optional<UUID> metadataUuid(
      Map<String, Object> values, String... keys) {
    Optional<String> value = metadataText(values, keys);
    if (value.isEmpty()) {
      return Optional.empty();
    }
    try {
      return Optional.of(UUID.fromString(value.get()));
    } catch (IllegalArgumentException ignored) {
      return Optional.empty();
    }
  }

  /**
   * BigDecimal parsing accepts decimal and exponent forms, so "1e2" gives 100, and longValue drops
   * any fraction.
   */
  private static long metadataLong(Map<String, Object> values, String... keys) {
    Optional<String> value = metadataText(values, keys);
    if (value.isEmpty()) {
      return 0L;
    }
    try {
      return new BigDecimal(value.get()).longValue();
    } catch (NumberFormatException ignored) {
      return 0L;
    }
  }

  /** Completion notification for systems that bridge progression to another plugin. */
  @FunctionalInterface
  public interface CompletionListener {
    /**
     * Called once per completion notice, after any level-up event for it has been scheduled.
     */
    void onCompletion(ChallengeCompletion completion);
  }

  /** Notification of one completed challenge and its rewards. */
  public record ChallengeCompletion(
      UUID teamId,
      String challengeDisplayName,
      long effectiveXp,
      BigDecimal bankReward,
      int oldLevel,
      int finalLevel) {}

  /** Public challenge progress view. */
  public record ChallengeProgress(
      String challengeId,
      long cycle,
      long progress,
      long requiredProgress,
      Instant completedAt,
      boolean completedNow) {}

  /** Public current-cycle state for one configured challenge. */
  public record ChallengeSnapshot(
      ChallengeDefinition definition,
      long progress,
      long cycle,
      String state,
      Instant completedAt,
      Instant claimedAt,
      UUID claimTransactionId) {}

  /** Result of a claim request. */
  public record ChallengeClaim(
      UUID transactionId,
      String challengeId,
      long cycle,
      long xpReward,
      BigDecimal bankReward,
      Instant claimedAt,
      boolean alreadyClaimed) {}

  /** Stops the playtime task and rejects further progress and claims. */
  @Override
  public void close() {
    // compareAndSet makes close idempotent: only the first call does the cleanup.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    // Cleared first so listeners and public calls stop recording before state is cleared.
    ready.set(false);
    // Read once into a local because the volatile field may be null if the seeding task never ran.
    BukkitTask current = playtimeTask;
    if (current != null) {
      current.cancel();
    }
    // Only in-memory runtime state is cleared here.
    activity.clear();
    lastValidDamage.clear();
    spawnerMobs.clear();
    pendingPlacementWrites.clear();
  }

  /**
   * Mutable holder updated in place by movement, world changes and the playtime timer; lastCounted
   * is when playtime was last credited.
   */
  private static final class Activity {
    private volatile long lastMovement;
    private volatile long lastCounted;

    private Activity(long lastMovement, long lastCounted) {
      this.lastMovement = lastMovement;
      this.lastCounted = lastCounted;
    }
  }

  /**
   * Value equality on world UUID and block coordinates makes it usable as a map key for pending
   * placement writes.
   */
  private record BlockKey(UUID worldId, int x, int y, int z) {
    private static BlockKey of(Location location) {
      return new BlockKey(
          location.getWorld().getUID(),
          location.getBlockX(),
          location.getBlockY(),
          location.getBlockZ());
    }
  }

  /**
   * Stores the attacker's UUID and an absolute expiry in epoch milliseconds.
   */
  private record DamageAttribution(UUID attackerId, long expiresAt) {}
}
