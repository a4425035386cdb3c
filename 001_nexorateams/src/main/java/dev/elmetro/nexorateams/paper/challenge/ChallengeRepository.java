/*
 * Turns gameplay events (block breaks, kills, bank deposits, world visits, team snapshots) into
 * stored challenge progress, and automatically claims challenges as they complete. Each entry
 * point runs in one database transaction through the SqlExecutor and funnels into
 * contributeInTransaction. That method checks eligibility and advances each matching progress row
 * with a revision-guarded update. A newly completed challenge is claimed in the same transaction,
 * paying XP, bank money and a log entry, and the claim feeds CHALLENGES_COMPLETED and TEAM_LEVEL
 * progress, which can complete and claim further challenges. Completion seeds are turned into
 * notices carrying the team's final level before the transaction lambda returns, and reach the
 * completion listener after the stage finishes. initialize creates the tables every other query
 * relies on.
 */
package dev.elmetro.nexorateams.paper.challenge;

import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.storage.DatabaseManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Instances hold configuration that is fixed at construction, plus two pieces of mutable state:
 * the set of available integrations and the completion listener.
 */
final class ChallengeRepository {
    /**
     * Number of times a revision-guarded update is retried against freshly read state before a
     * ChallengeException asking for a retry is thrown. It is shared by advanceWithCas and the
     * deposit high-water loop.
     */
    private static final int CAS_ATTEMPTS = 8;

    /**
     * One unit of JDBC work against a connection. It may throw SQLException, which lets repository
     * lambdas pass through the executor unchanged.
     */
    @FunctionalInterface
    interface SqlOperation<T> {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Seam between the repository and DatabaseManager. The second constructor accepts any
     * implementation. supply runs work on a connection and yields a stage, transaction wraps work
     * on that connection, and dialect selects SQL syntax.
     */
    interface SqlExecutor {
        <T> CompletionStage<T> supply(SqlOperation<T> operation);

        <T> T transaction(Connection connection, SqlOperation<T> operation) throws SQLException;

        /**
         * Read by ignoreConflicts to choose the conflict-ignoring insert form, and by awardBank
         * and depositState to decide whether to append FOR UPDATE.
         */
        DatabaseManager.Dialect dialect();
    }

    private final SqlExecutor database;
    private final ChallengeCatalog catalog;
    private final String serverId;
    /**
     * Cumulative XP required for each level, keyed by level number. It is passed to
     * ChallengeProgressMath.levelFor whenever a claim awards experience.
     */
    private final NavigableMap<Integer, Long> levelCurve;
    /**
     * Factor applied to each definition's base XP reward in effectiveXp before rounding.
     */
    private final BigDecimal challengeXpMultiplier;
    /**
     * When false, effectiveXp returns 0 for every challenge, so claims add no XP while bank
     * rewards are still paid.
     */
    private final boolean challengeXpEnabled;
    /**
     * Upper-cased names of the integrations currently available. It always contains "NONE", so
     * definitions needing no integration stay eligible. It is a concurrent set, so reads during
     * database work and writes from integrationAvailable need no extra locking.
     */
    private final Set<String> availableIntegrations = ConcurrentHashMap.newKeySet();
    /**
     * Receives each completion notice after a stage's database work returns. It is volatile so a
     * listener set through completionListener is seen by later finishBatch and finishClaim calls.
     * The default does nothing.
     */
    private volatile Consumer<CompletionNotice> completionListener = ignored -> { };

    /**
     * Reads the settings from config: server id defaulting to "survival-1", XP multiplier
     * defaulting to 1.0, challenge XP enabled by default, and the level curve validated by
     * loadLevelCurve. BigDecimal.valueOf uses the double's canonical string, so 1.5 becomes
     * exactly 1.5.
     */
    ChallengeRepository(
            DatabaseManager database,
            ChallengeCatalog catalog,
            ConfigManager configs
    ) {
        this(
                new DatabaseSqlExecutor(database),
                catalog,
                configs.main().getString("server-id", "survival-1"),
                loadLevelCurve(configs),
                BigDecimal.valueOf(configs.get("levels.yml")
                        .getDouble("xp-sources.challenges.reward-multiplier", 1.0D)),
                configs.get("levels.yml")
                        .getBoolean("xp-sources.challenges.enabled", true)
        );
    }

    /**
     * Every reference argument must be non-null or a NullPointerException naming it is thrown.
     */
    ChallengeRepository(
            SqlExecutor database,
            ChallengeCatalog catalog,
            String serverId,
            NavigableMap<Integer, Long> levelCurve,
            BigDecimal challengeXpMultiplier,
            boolean challengeXpEnabled
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        // Copies the curve into a new TreeMap, so later changes to the caller's map do not alter
        // level calculations here.
        this.levelCurve = new TreeMap<>(Objects.requireNonNull(levelCurve, "levelCurve"));
        this.challengeXpMultiplier = Objects.requireNonNull(challengeXpMultiplier, "challengeXpMultiplier");
        this.challengeXpEnabled = challengeXpEnabled;
        // Seeds the sentinel integration that definitions without a requirement use.
        // integrationAvailable refuses to add or remove this key.
        availableIntegrations.add("NONE");
    }

    /**
     * Replaces the listener for notices delivered from now on; null is rejected.
     */
    void completionListener(Consumer<CompletionNotice> listener) {
        completionListener = Objects.requireNonNull(listener, "listener");
    }

    /**
     * Runs once in a single transaction: it creates the schema, upserts every catalog definition,
     * then back-fills the snapshot sources for every non-archived team. The returned batch holds
     * only views with no completion seeds, so this method never produces listener notices. The
     * stage completes with null.
     */
    CompletionStage<Void> initialize() {
        return database.supply(connection -> database.transaction(connection, tx -> {
            createSchema(tx);
            // Syncs the stored definitions table with the catalog. allPreviousClaimed joins on it
            // to read ordinal numbers.
            for (ChallengeDefinition definition : catalog.definitions()) {
                persistDefinition(tx, definition);
            }
            List<TeamSnapshot> teams = new ArrayList<>();
            // The LEFT JOIN keeps teams that have no members, and COUNT(m.player_id) gives them 0.
            // contributeInTransaction later drops that 0 because amounts below 1 are ignored.
            try (PreparedStatement query = tx.prepareStatement(
                    "SELECT t.id,t.level,COUNT(m.player_id) FROM nt_teams t "
                            + "LEFT JOIN nt_team_members m ON m.team_id=t.id WHERE t.archived=0 "
                            + "GROUP BY t.id,t.level");
                 ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    teams.add(new TeamSnapshot(
                            UUID.fromString(result.getString(1)), result.getInt(2), result.getLong(3)));
                }
            }
            List<ProgressView> views = new ArrayList<>();
            List<CompletionSeed> completed = new ArrayList<>();
            // Both sources use setAtLeast mode with no event key, so a rerun adds nothing. For
            // example, a team at level 7 whose TEAM_LEVEL progress is 4 gets a contribution of 3;
            // on the next start-up the gap is 0.
            for (TeamSnapshot team : teams) {
                merge(views, completed, contributeInTransaction(tx, team.teamId(),
                        ChallengeDefinition.ProgressSource.TEAM_MEMBER_COUNT, team.memberCount(), null, null, true));
                merge(views, completed, contributeInTransaction(tx, team.teamId(),
                        ChallengeDefinition.ProgressSource.TEAM_LEVEL, team.level(), null, null, true));
            }
            return new AdvanceBatch(List.copyOf(views), List.of(), List.of());
        })).thenApply(ignored -> null);
    }

    void integrationAvailable(String integration, boolean available) {
        // Normalises the name by stripping it and upper-casing with Locale.ROOT, so " quests "
        // becomes "QUESTS". Null and blank names become the empty key, which the next check
        // ignores, as it does "NONE".
        String key = integration == null ? "" : integration.strip().toUpperCase(Locale.ROOT);
        if (!key.isEmpty() && !key.equals("NONE")) {
            if (available) {
                availableIntegrations.add(key);
            } else {
                availableIntegrations.remove(key);
            }
        }
    }

    /**
     * Runs outside an explicit transaction. The private overload returns the first active team row
     * found for the player, or empty.
     */
    CompletionStage<Optional<UUID>> teamForPlayer(UUID playerId) {
        return database.supply(connection -> teamForPlayer(connection, playerId));
    }

    /**
     * Credits a player's current team. An amount below 1 returns an already completed empty list
     * without touching the database. A player with no active team also yields an empty list.
     */
    CompletionStage<List<ProgressView>> contributeForPlayer(
            UUID playerId,
            ChallengeDefinition.ProgressSource source,
            long amount,
            String eventKey
    ) {
        if (amount < 1L) {
            return CompletableFuture.completedFuture(List.of());
        }
        return database.supply(connection -> database.transaction(connection, tx -> {
            // Team lookup and contribution share the transaction, so the team resolved here is the
            // one credited.
            Optional<UUID> team = teamForPlayer(tx, playerId);
            if (team.isEmpty()) {
                return AdvanceBatch.EMPTY;
            }
            return committedBatch(
                    tx, contributeInTransaction(tx, team.get(), source, amount, eventKey, null, false), true);
        })).thenCompose(this::finishBatch);
    }

    CompletionStage<List<ProgressView>> contribute(
            UUID teamId,
            ChallengeDefinition.ProgressSource source,
            long amount,
            String eventKey
    ) {
        if (amount < 1L) {
            return CompletableFuture.completedFuture(List.of());
        }
        // Same as contributeForPlayer but with the team given directly. An unknown or archived
        // team yields an empty list because contributeInTransaction checks teamActive first.
        return database.supply(connection -> database.transaction(connection, tx ->
                committedBatch(tx, contributeInTransaction(tx, teamId, source, amount, eventKey, null, false), true)))
                .thenCompose(this::finishBatch);
    }

    /**
     * Raises progress to at least value instead of adding it. For example, progress 30 and value
     * 45 contribute 15; value 20 contributes nothing. Negative values fail the stage. A value of 0
     * passes this check but is dropped later as an amount below 1.
     */
    CompletionStage<List<ProgressView>> setAtLeast(
            UUID teamId,
            ChallengeDefinition.ProgressSource source,
            long value,
            String eventKey
    ) {
        if (value < 0L) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Snapshot progress cannot be negative"));
        }
        return database.supply(connection -> database.transaction(connection, tx -> committedBatch(
                tx, contributeInTransaction(tx, teamId, source, value, eventKey, null, true), true)))
                .thenCompose(this::finishBatch);
    }

    /**
     * Counts one block break for up to three sources. Crops count no matter who placed the block.
     * Natural breaks, and ores among them, count when naturalOnly is false or the block was not
     * player-placed.
     */
    CompletionStage<List<ProgressView>> recordNaturalBlockBreak(
            UUID playerId,
            UUID worldId,
            int x,
            int y,
            int z,
            boolean ore,
            boolean matureCrop,
            boolean naturalOnly,
            boolean knownPlayerPlaced,
            String eventKey
    ) {
        return database.supply(connection -> database.transaction(connection, tx -> {
            Optional<UUID> team = teamForPlayer(tx, playerId);
            // The placement marker must be read before the delete on the next line removes it.
            // knownPlayerPlaced lets the caller skip relying on the marker alone.
            boolean playerPlaced = knownPlayerPlaced || wasPlayerPlaced(tx, worldId, x, y, z);
            // Removes the marker even for players without a team, so a later block at the same
            // spot starts unmarked.
            deletePlacedBlock(tx, worldId, x, y, z);
            if (team.isEmpty()) {
                return AdvanceBatch.EMPTY;
            }
            List<ProgressView> views = new ArrayList<>();
            List<CompletionSeed> completed = new ArrayList<>();
            // Each source gets its own suffix on the event key, so one break event is deduplicated
            // separately per source instead of the first source consuming the key.
            if (matureCrop) {
                merge(views, completed, contributeInTransaction(tx, team.get(),
                        ChallengeDefinition.ProgressSource.MATURE_CROPS_HARVESTED, 1L, eventKey + ":crop", null,
                        false));
            }
            if (!naturalOnly || !playerPlaced) {
                merge(views, completed, contributeInTransaction(tx, team.get(),
                        ChallengeDefinition.ProgressSource.NATURAL_BLOCKS_BROKEN, 1L, eventKey + ":natural", null,
                        false));
                // Ore credit is nested under the natural check, so an ore the player placed never
                // counts when naturalOnly is set.
                if (ore) {
                    merge(views, completed, contributeInTransaction(tx, team.get(),
                            ChallengeDefinition.ProgressSource.VALID_ORES_MINED, 1L, eventKey + ":ore", null, false));
                }
            }
            return committedBatch(
                    tx, new AdvanceBatch(List.copyOf(views), List.copyOf(completed), List.of()), true);
        })).thenCompose(this::finishBatch);
    }

    CompletionStage<Void> rememberPlacedBlock(UUID playerId, UUID worldId, int x, int y, int z) {
        return database.supply(connection -> {
            // The conflict-ignoring insert keeps the first placer and time recorded for a
            // coordinate; placing again at a marked spot changes nothing.
            try (PreparedStatement insert = connection.prepareStatement(ignoreConflicts(
                    "INSERT INTO nt_challenge_placed_blocks"
                            + "(world_id,block_x,block_y,block_z,player_id,placed_at) VALUES(?,?,?,?,?,?)"))) {
                insert.setString(1, worldId.toString());
                insert.setInt(2, x);
                insert.setInt(3, y);
                insert.setInt(4, z);
                insert.setString(5, playerId.toString());
                insert.setLong(6, System.currentTimeMillis());
                insert.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Credits the killer's team for a kill after four filters, applied in order: killer has an
     * active team, victim is not on the same team, victim's team is not an active ally unless
     * countAllies is set, and the per-victim cooldown allows it. A victim with no team passes both
     * team checks.
     */
    CompletionStage<List<ProgressView>> recordPlayerKill(
            UUID killerId,
            UUID victimId,
            long now,
            long cooldownMillis,
            boolean countAllies,
            String eventKey
    ) {
        return database.supply(connection -> database.transaction(connection, tx -> {
            Optional<UUID> killerTeam = teamForPlayer(tx, killerId);
            if (killerTeam.isEmpty()) {
                return AdvanceBatch.EMPTY;
            }
            Optional<UUID> victimTeam = teamForPlayer(tx, victimId);
            if (victimTeam.isPresent() && victimTeam.get().equals(killerTeam.get())) {
                return AdvanceBatch.EMPTY;
            }
            if (!countAllies && victimTeam.isPresent() && areAllies(tx, killerTeam.get(), victimTeam.get())) {
                return AdvanceBatch.EMPTY;
            }
            // The cooldown runs after the other filters because accepting a kill also records it.
            // A kill rejected for team or ally reasons therefore does not restart the cooldown.
            if (!acceptKillCooldown(tx, killerTeam.get(), killerId, victimId, now, cooldownMillis)) {
                return AdvanceBatch.EMPTY;
            }
            List<ProgressView> views = new ArrayList<>();
            List<CompletionSeed> completed = new ArrayList<>();
            merge(views, completed, contributeInTransaction(tx, killerTeam.get(),
                    ChallengeDefinition.ProgressSource.VALID_PLAYER_KILLS, 1L, eventKey + ":repeated", null, false));
            // Passing the victim's id as the unique subject means each victim counts at most once
            // per challenge cycle. The repeated-kill source above counts every accepted kill.
            merge(views, completed, contributeInTransaction(tx, killerTeam.get(),
                    ChallengeDefinition.ProgressSource.UNIQUE_PLAYER_KILLS, 1L, eventKey + ":unique",
                    victimId.toString(), false));
            return committedBatch(
                    tx, new AdvanceBatch(List.copyOf(views), List.copyOf(completed), List.of()), true);
        })).thenCompose(this::finishBatch);
    }

    /**
     * Credits whole currency units only when the team's net player deposits rise above the highest
     * net already credited (the high-water mark). Withdrawing and re-depositing the same money
     * therefore earns nothing twice.
     */
    CompletionStage<List<ProgressView>> recordVerifiedDeposit(
            UUID teamId,
            UUID actorId,
            UUID ledgerTransactionId
    ) {
        return database.supply(connection -> database.transaction(connection, tx -> {
            // Only a successful DEPOSIT ledger row for this team, made by this actor and without
            // excluded reason words, is considered.
            if (!isValidPlayerDeposit(tx, teamId, actorId, ledgerTransactionId)) {
                return AdvanceBatch.EMPTY;
            }
            String eventKey = "bank-deposit:" + ledgerTransactionId;
            // Records the ledger transaction as an event with amount 0, so the same ledger row is
            // processed at most once. The later contribution passes a null key so this is not
            // recorded twice.
            if (!acceptEvent(tx, eventKey, teamId,
                    ChallengeDefinition.ProgressSource.BANK_NET_DEPOSIT, 0L)) {
                return AdvanceBatch.EMPTY;
            }
            // A negative net (more withdrawn than deposited) is treated as 0, so it never lowers
            // what has to be exceeded.
            BigDecimal currentNet = validDepositNet(tx, teamId).max(BigDecimal.ZERO);
            DepositState state = depositState(tx, teamId);
            BigDecimal delta = BigDecimal.ZERO;
            // Compare-and-set loop on the high-water row. If another writer already raised the
            // mark to the current net or beyond, nothing remains to credit. A lost update rereads
            // the state and tries again, up to CAS_ATTEMPTS times.
            for (int attempt = 0; attempt < CAS_ATTEMPTS; attempt++) {
                if (currentNet.compareTo(state.highWater()) <= 0) {
                    return AdvanceBatch.EMPTY;
                }
                // Example: high water 100 and net 250.75 give a delta of 150.75, and the mark
                // becomes 250.75.
                delta = currentNet.subtract(state.highWater());
                if (updateDepositHighWater(tx, teamId, currentNet, state.revision())) {
                    break;
                }
                state = depositState(tx, teamId);
                // Throws only when the final attempt's update also lost its race.
                if (attempt == CAS_ATTEMPTS - 1) {
                    throw new ChallengeException(
                            "Concurrent deposit high-water update did not settle; retry");
                }
            }
            // Floors the delta to whole units. In the example above 150.75 contributes 150, and a
            // later delta of 0.25 contributes nothing.
            long wholeUnits = delta.setScale(0, RoundingMode.FLOOR).longValue();
            if (wholeUnits < 1L) {
                return AdvanceBatch.EMPTY;
            }
            return committedBatch(tx, contributeInTransaction(tx, teamId,
                    ChallengeDefinition.ProgressSource.BANK_NET_DEPOSIT, wholeUnits, null, null, false), true);
        })).thenCompose(this::finishBatch);
    }

    CompletionStage<List<ProgressView>> recordMemberSnapshot(UUID teamId, String eventKey) {
        return database.supply(connection -> database.transaction(connection, tx -> {
            long count;
            // COUNT(*) always returns exactly one row, so next() is not checked. Membership is
            // counted without an archived filter, but contributeInTransaction drops archived
            // teams.
            try (PreparedStatement query = tx.prepareStatement(
                    "SELECT COUNT(*) FROM nt_team_members WHERE team_id=?")) {
                query.setString(1, teamId.toString());
                try (ResultSet result = query.executeQuery()) {
                    result.next();
                    count = result.getLong(1);
                }
            }
            // setAtLeast mode means a shrinking team never lowers progress; only a new maximum
            // counts.
            return committedBatch(tx,
                    contributeInTransaction(tx, teamId, ChallengeDefinition.ProgressSource.TEAM_MEMBER_COUNT,
                            count, eventKey, null, true), true);
        })).thenCompose(this::finishBatch);
    }

    /**
     * Records a team's first visit to an enabled world and marks ENABLED_WORLD_SET_COMPLETION once
     * the team has visited every enabled world. When notifyCompletions is false, rewards are still
     * paid but no notices are produced.
     */
    CompletionStage<List<ProgressView>> recordWorldVisit(
            UUID playerId,
            UUID worldId,
            Collection<UUID> enabledWorlds,
            boolean notifyCompletions
    ) {
        return database.supply(connection -> database.transaction(connection, tx -> {
            Optional<UUID> team = teamForPlayer(tx, playerId);
            if (team.isEmpty() || !enabledWorlds.contains(worldId)) {
                return AdvanceBatch.EMPTY;
            }
            // The conflict-ignoring insert keeps the first visiting player and time for each team
            // and world pair.
            try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                    "INSERT INTO nt_challenge_world_visits"
                            + "(team_id,world_id,first_player_id,first_visit_at) VALUES(?,?,?,?)"))) {
                insert.setString(1, team.get().toString());
                insert.setString(2, worldId.toString());
                insert.setString(3, playerId.toString());
                insert.setLong(4, System.currentTimeMillis());
                insert.executeUpdate();
            }
            Set<UUID> visited = new HashSet<>();
            try (PreparedStatement query = tx.prepareStatement(
                    "SELECT world_id FROM nt_challenge_world_visits WHERE team_id=?")) {
                query.setString(1, team.get().toString());
                try (ResultSet result = query.executeQuery()) {
                    while (result.next()) {
                        visited.add(UUID.fromString(result.getString(1)));
                    }
                }
            }
            // Progress for this source is binary: 1 when the team's visited set covers all enabled
            // worlds, otherwise 0. A 0 returns from contributeInTransaction before the event key
            // is consumed, so incomplete visits do not use up the key.
            long complete = visited.containsAll(enabledWorlds) && !enabledWorlds.isEmpty() ? 1L : 0L;
            // The key ties completion to this particular world set by its hashCode. The same set
            // yields the same key and is credited once, while a set with a different hash gets a
            // fresh key.
            return committedBatch(tx, contributeInTransaction(tx, team.get(),
                    ChallengeDefinition.ProgressSource.ENABLED_WORLD_SET_COMPLETION, complete,
                    "world-set:" + team.get() + ":" + enabledWorlds.hashCode(), null, true),
                    notifyCompletions);
        })).thenCompose(this::finishBatch);
    }

    CompletionStage<ClaimResult> claim(UUID teamId, String challengeId) {
        // An unknown id fails the returned stage before any database work.
        try {
            catalog.require(challengeId);
        } catch (IllegalArgumentException unknown) {
            return CompletableFuture.failedFuture(unknown);
        }
        // Passes completedNow false, so a manual claim gives no notice for itself. Challenges that
        // complete in its cascade can still produce notices.
        return database.supply(connection -> database.transaction(connection, tx ->
                committedClaim(tx, claimInTransaction(tx, teamId, challengeId, false), true))).thenCompose(this::finishClaim);
    }

    /**
     * Builds the read-only state of every catalog challenge for a team. It runs without a
     * transaction and with create false, so viewing never inserts progress rows. A challenge with
     * no row shows as cycle 0 with progress 0. A missing or archived team fails the stage with
     * ChallengeException.
     */
    CompletionStage<List<ChallengeView>> snapshot(UUID teamId) {
        return database.supply(connection -> {
            TeamProgress team = readTeamProgress(connection, teamId);
            List<ChallengeView> views = new ArrayList<>(catalog.definitions().size());
                for (ChallengeDefinition definition : catalog.definitions()) {
                    ProgressRow row = currentProgress(connection, teamId, definition.id(), false);
                    views.add(toView(connection, team, definition, row));
                }
                return List.copyOf(views);
        });
    }

    private CompletionStage<List<ProgressView>> finishBatch(AdvanceBatch batch) {
        // Runs after the database stage has produced the batch. The listener sees notices in the
        // order they were collected, on whichever thread completes that stage.
        batch.completions().forEach(completionListener);
        return CompletableFuture.completedFuture(batch.views());
    }

    private CompletionStage<ClaimResult> finishClaim(ClaimCascade cascade) {
        cascade.completions().forEach(completionListener);
        return CompletableFuture.completedFuture(cascade.result());
    }

    /**
     * Converts completion seeds into notices while still on the transaction connection, so each
     * notice reads the level reached after all XP in the cascade. The returned batch keeps the
     * views, clears the seeds and holds the notices only if notifyCompletions is true.
     */
    private AdvanceBatch committedBatch(
            Connection tx,
            AdvanceBatch batch,
            boolean notifyCompletions
    ) throws SQLException {
        return new AdvanceBatch(batch.views(), List.of(),
                notifyCompletions
                        ? committedCompletions(tx, batch.completionSeeds())
                        : List.of());
    }

    /**
     * Same conversion as committedBatch, but for a claim result with its cascade.
     */
    private ClaimCascade committedClaim(
            Connection tx,
            ClaimCascade cascade,
            boolean notifyCompletions
    ) throws SQLException {
        return new ClaimCascade(cascade.result(), List.of(),
                notifyCompletions
                        ? committedCompletions(tx, cascade.completionSeeds())
                        : List.of());
    }

    private List<CompletionNotice> committedCompletions(
            Connection tx,
            List<CompletionSeed> seeds
    ) throws SQLException {
        if (seeds.isEmpty()) {
            return List.of();
        }
        // Caches one level read per team, because every seed for a team in a batch shares the same
        // final level.
        Map<UUID, Integer> finalLevels = new HashMap<>();
        List<CompletionNotice> notices = new ArrayList<>(seeds.size());
        for (CompletionSeed seed : seeds) {
            // Example: a claim at level 4 whose cascade ends at level 6 gives oldLevel 4 and
            // finalLevel 6. A second seed for that team with oldLevel 5 also gets finalLevel 6.
            Integer finalLevel = finalLevels.get(seed.teamId());
            if (finalLevel == null) {
                finalLevel = readTeamProgress(tx, seed.teamId()).level();
                finalLevels.put(seed.teamId(), finalLevel);
            }
            notices.add(new CompletionNotice(seed.teamId(), seed.challengeDisplayName(), seed.xpReward(),
                    seed.bankReward(), seed.oldLevel(), finalLevel));
        }
        return List.copyOf(notices);
    }

    /**
     * Applies one progress amount from one source to every catalog definition listening on that
     * source. It returns views of the changed rows and completion seeds from any claims this
     * triggers. Claims can call back into this method for the CHALLENGES_COMPLETED and TEAM_LEVEL
     * sources, so one event can cascade across several challenges.
     */
    private AdvanceBatch contributeInTransaction(
            Connection tx,
            UUID teamId,
            ChallengeDefinition.ProgressSource source,
            long amount,
            String eventKey,
            String uniqueSubject,
            boolean setAtLeast
    ) throws SQLException {
        // Amounts below 1 and inactive teams end here, before any event is recorded.
        if (amount < 1L || !teamActive(tx, teamId)) {
            return AdvanceBatch.EMPTY;
        }
        // A repeated event key yields an empty batch. Null or blank keys skip deduplication
        // entirely. The key is stored even if no definition turns out to be eligible, so the same
        // event sent again later will not count.
        if (eventKey != null && !eventKey.isBlank() && !acceptEvent(tx, eventKey, teamId, source, amount)) {
            return AdvanceBatch.EMPTY;
        }
        TeamProgress team = readTeamProgress(tx, teamId);
        List<ProgressView> views = new ArrayList<>();
        List<CompletionSeed> completed = new ArrayList<>();
            // Only definitions whose progress source matches are visited, as returned by
            // catalog.forSource.
            for (ChallengeDefinition definition : catalog.forSource(source)) {
                if (!eligible(tx, team, definition)) {
                    continue;
                }
                // Creates a cycle-0 row on first contact, so advanceWithCas always has a stored
                // row and revision to guard against.
                ProgressRow row = currentProgress(tx, teamId, definition.id(), true);
                // A claimed non-repeatable challenge is finished for good. A unique subject
                // already seen in this cycle (for example, the same kill victim) skips this
                // definition but not the others.
                if ((row.claimedAt() != null && !definition.repeatable()) || (uniqueSubject != null
                        && !acceptUniqueSubject(tx, teamId, definition.id(), row.cycle(), uniqueSubject))) {
                    continue;
                }
                // In setAtLeast mode the contribution is only the gap to amount; an amount at or
                // below current progress contributes 0 and is skipped.
                long contribution = setAtLeast ? Math.max(0L, amount - row.progress()) : amount;
                // Example: required 10, progress 8 and contribution 1 would reach 9, which is one
                // short, so the contribution becomes 2 and progress reaches 10.
                if (source == ChallengeDefinition.ProgressSource.CHALLENGES_COMPLETED
                        && row.progress() + contribution == definition.requiredProgress() - 1L) {
                    // One short of the requirement: this step also finishes the aggregate challenge.
                    contribution += 1L;
                }
                if (contribution < 1L) {
                    continue;
                }
                // completedNow is true only on the transition from incomplete to complete made by
                // this call, so a row that was already complete is never claimed twice from here.
                ProgressRow updated = advanceWithCas(tx, teamId, definition, row, contribution);
                boolean completedNow = row.completedAt() == null && updated.completedAt() != null;
                views.add(new ProgressView(
                        definition.id(), updated.cycle(), updated.progress(), definition.requiredProgress(),
                        updated.completedAt() == null ? null : Instant.ofEpochMilli(updated.completedAt()),
                        completedNow));
                // Claims the newly completed challenge immediately in the same transaction.
                // completedNow true makes the claim emit a seed for its own notice.
                if (completedNow) {
                    completed.addAll(claimInTransaction(tx, teamId, definition.id(), true)
                            .completionSeeds());
                }
            }
        return new AdvanceBatch(List.copyOf(views), List.copyOf(completed), List.of());
    }

    /**
     * Pays out the current cycle of a completed challenge and returns its result together with the
     * seeds of any challenges that complete in the cascade. Replays return the stored claim
     * flagged alreadyClaimed instead of paying again.
     */
    private ClaimCascade claimInTransaction(
            Connection tx,
            UUID teamId,
            String challengeId,
            boolean completedNow
    ) throws SQLException {
        // Throws IllegalArgumentException for an unknown id. The public claim method checks the
        // same thing earlier.
        ChallengeDefinition definition = catalog.require(challengeId);
        TeamProgress team = readTeamProgress(tx, teamId);
        ProgressRow row = currentProgress(tx, teamId, challengeId, true);
        // An incomplete current row can follow an earlier claim: a repeatable challenge gets a
        // fresh cycle row when claimed. For example, with cycle 2 claimed and cycle 3 at progress
        // 0, claiming returns cycle 2's stored claim.
        if (row.completedAt() == null) {
            Optional<ClaimCascade> existing = latestClaim(tx, teamId, definition);
            if (existing.isPresent()) {
                return existing.get();
            }
            throw new ChallengeException("Challenge is not complete");
        }
        if (row.claimedAt() != null) {
            return existingClaim(tx, teamId, definition, row);
        }
        // Locking is checked after the completion and claimed checks, so an already claimed
        // challenge stays retrievable even if the team no longer meets its requirements.
        if (!eligible(tx, team, definition)) {
            throw new ChallengeException("Challenge is locked");
        }
        // This id identifies the claim row and the bank ledger row, and forms part of the cascade
        // event keys, tying all of them to one payout.
        UUID transactionId = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Guarded by revision and claimed_at IS NULL, so only one of two racing claims updates the
        // row. The loser's update affects 0 rows.
        try (PreparedStatement update = tx.prepareStatement(
                "UPDATE nt_challenge_progress_v2 SET claimed_at=?,claim_transaction_id=?,revision=revision+1 "
                        + "WHERE team_id=? AND challenge_id=? AND cycle=? AND revision=? AND claimed_at IS NULL")) {
            update.setLong(1, now);
            update.setString(2, transactionId.toString());
            update.setString(3, teamId.toString());
            update.setString(4, challengeId);
            update.setLong(5, row.cycle());
            update.setLong(6, row.revision());
            if (update.executeUpdate() != 1) {
                // After losing the race, returns whatever claim is now stored, or asks the caller
                // to retry if the claim row is not visible yet.
                return latestClaim(tx, teamId, definition).orElseThrow(() ->
                        new ChallengeException("Challenge claim state is incomplete; retry"));
            }
        }
        // The claims table is UNIQUE on team, challenge and cycle, so a second insert for the same
        // cycle raises SQLException instead of recording a duplicate payout.
        try (PreparedStatement insert = tx.prepareStatement(
                "INSERT INTO nt_challenge_claims(transaction_id,team_id,challenge_id,cycle,"
                        + "xp_reward,bank_reward,claimed_at,server_id) VALUES(?,?,?,?,?,?,?,?)")) {
            insert.setString(1, transactionId.toString());
            insert.setString(2, teamId.toString());
            insert.setString(3, challengeId);
            insert.setLong(4, row.cycle());
            insert.setLong(5, effectiveXp(definition));
            insert.setString(6, definition.bankReward().toPlainString());
            insert.setLong(7, now);
            insert.setString(8, serverId);
            insert.executeUpdate();
        }
        long xpReward = effectiveXp(definition);
        // Returns the team's level after this XP, which feeds the TEAM_LEVEL cascade below.
        TeamProgress updatedTeam = awardExperience(tx, teamId, xpReward);
        // Zero or negative bank rewards skip the bank entirely: no balance change and no ledger
        // row.
        if (definition.bankReward().signum() > 0) {
            awardBank(tx, teamId, definition, transactionId, now);
        }
        logClaim(tx, teamId, definition, transactionId, xpReward, now);
        List<CompletionSeed> completed = new ArrayList<>();
        // team.level() was read before the XP award, so the seed records the level the team had
        // before this claim.
        if (completedNow) {
            completed.add(new CompletionSeed(teamId, definition.displayName(), xpReward,
                    definition.bankReward(), team.level()));
        }
        // The challenge id is the unique subject, so each challenge counts toward an aggregate
        // challenge at most once per aggregate cycle, even across its own repeat cycles. The
        // per-transaction key keeps each claim a distinct event.
        mergeCompleted(completed, contributeInTransaction(tx, teamId,
                ChallengeDefinition.ProgressSource.CHALLENGES_COMPLETED, 1L,
                "challenge-completed:" + transactionId, challengeId, false));
        // setAtLeast mode with the new level, so challenges that need a team level are completed
        // as soon as the XP crosses the threshold.
        mergeCompleted(completed, contributeInTransaction(tx, teamId,
                ChallengeDefinition.ProgressSource.TEAM_LEVEL, updatedTeam.level(),
                "team-level-after-claim:" + transactionId, null, true));
        // Opens the next cycle at progress 0. currentProgress reads the highest cycle, so later
        // contributions go to the new row.
        if (definition.repeatable()) {
            ensureProgressRow(tx, teamId, challengeId, row.cycle() + 1L);
        }
        ClaimResult result = new ClaimResult(transactionId, challengeId, row.cycle(), xpReward,
                definition.bankReward(), Instant.ofEpochMilli(now), false);
        return new ClaimCascade(result, List.copyOf(completed), List.of());
    }

    /**
     * Returns the stored claim for the exact cycle whose progress row is marked claimed. A
     * progress row marked claimed with no matching claim row raises a retryable error.
     */
    private ClaimCascade existingClaim(
            Connection tx,
            UUID teamId,
            ChallengeDefinition definition,
            ProgressRow row
    ) throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT transaction_id,xp_reward,bank_reward,claimed_at FROM nt_challenge_claims "
                        + "WHERE team_id=? AND challenge_id=? AND cycle=?")) {
            query.setString(1, teamId.toString());
            query.setString(2, definition.id());
            query.setLong(3, row.cycle());
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    throw new ChallengeException("Challenge claim state is incomplete; retry");
                }
                return new ClaimCascade(new ClaimResult(UUID.fromString(result.getString(1)), definition.id(),
                        row.cycle(), result.getLong(2), new BigDecimal(result.getString(3)),
                        Instant.ofEpochMilli(result.getLong(4)), true), List.of(), List.of());
            }
        }
    }

    private Optional<ClaimCascade> latestClaim(Connection tx, UUID teamId, ChallengeDefinition definition)
            throws SQLException {
        // Highest-cycle claim of this challenge for the team, regardless of the cycle's current
        // progress state.
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT transaction_id,cycle,xp_reward,bank_reward,claimed_at FROM nt_challenge_claims "
                        + "WHERE team_id=? AND challenge_id=? ORDER BY cycle DESC LIMIT 1")) {
            query.setString(1, teamId.toString());
            query.setString(2, definition.id());
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                ClaimResult claim = new ClaimResult(UUID.fromString(result.getString(1)), definition.id(),
                        result.getLong(2), result.getLong(3), new BigDecimal(result.getString(4)),
                        Instant.ofEpochMilli(result.getLong(5)), true);
                return Optional.of(new ClaimCascade(claim, List.of(), List.of()));
            }
        }
    }

    /**
     * Optimistic update of one progress row: compute the new progress, write it only if the
     * revision is unchanged and the row is unclaimed, otherwise reread and try again. A row that
     * is already completed, or that the math accepts nothing for, is returned unchanged.
     */
    private ProgressRow advanceWithCas(
            Connection tx,
            UUID teamId,
            ChallengeDefinition definition,
            ProgressRow initial,
            long contribution
    ) throws SQLException {
        ProgressRow row = initial;
        for (int attempt = 0; attempt < CAS_ATTEMPTS; attempt++) {
            if (row.completedAt() != null) {
                return row;
            }
            ChallengeProgressMath.Advance advance = ChallengeProgressMath.advance(
                    row.progress(), definition.requiredProgress(), contribution);
            if (advance.accepted() == 0L) {
                return row;
            }
            // A completedAt of 0 means "not completed" and is written as SQL NULL.
            long completedAt = advance.completedNow() ? System.currentTimeMillis() : 0L;
            try (PreparedStatement update = tx.prepareStatement(
                    "UPDATE nt_challenge_progress_v2 SET progress=?,completed_at=?,revision=revision+1 "
                            + "WHERE team_id=? AND challenge_id=? AND cycle=? AND revision=? "
                            + "AND claimed_at IS NULL")) {
                update.setLong(1, advance.progress());
                if (completedAt == 0L) {
                    update.setObject(2, null);
                } else {
                    update.setLong(2, completedAt);
                }
                update.setString(3, teamId.toString());
                update.setString(4, definition.id());
                update.setLong(5, row.cycle());
                update.setLong(6, row.revision());
                // On success, builds the new row locally instead of rereading it. The claim fields
                // are null because the update required claimed_at IS NULL, and the revision is one
                // higher, as the SQL set it.
                if (update.executeUpdate() == 1) {
                    return new ProgressRow(row.cycle(), advance.progress(),
                            completedAt == 0L ? null : completedAt, null, null, row.revision() + 1L);
                }
            }
            // Rereads with create false, because the row already exists here.
            row = currentProgress(tx, teamId, definition.id(), false);
        }
        throw new ChallengeException("Concurrent challenge progress update did not settle; retry");
    }

    /**
     * Returns the highest-cycle progress row for a team's challenge. With create true a missing
     * row is inserted as cycle 0 and read back. With create false a missing row becomes
     * ProgressRow.EMPTY without any write.
     */
    private ProgressRow currentProgress(
            Connection tx,
            UUID teamId,
            String challengeId,
            boolean create
    )
            throws SQLException {
        ProgressRow row = queryCurrentProgress(tx, teamId, challengeId);
        if (row == null && create) {
            ensureProgressRow(tx, teamId, challengeId, 0L);
            row = queryCurrentProgress(tx, teamId, challengeId);
            if (row == null) {
                throw new ChallengeException("Could not initialize challenge progress");
            }
        }
        return row == null ? ProgressRow.EMPTY : row;
    }

    private ProgressRow queryCurrentProgress(
            Connection tx,
            UUID teamId,
            String challengeId
    ) throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT cycle,progress,completed_at,claimed_at,claim_transaction_id,revision "
                        + "FROM nt_challenge_progress_v2 WHERE team_id=? AND challenge_id=? "
                        + "ORDER BY cycle DESC LIMIT 1")) {
            query.setString(1, teamId.toString());
            query.setString(2, challengeId);
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                return new ProgressRow(result.getLong(1), result.getLong(2), nullableLong(result, 3),
                        nullableLong(result, 4), result.getString(5), result.getLong(6));
            }
        }
    }

    /**
     * Inserts a zeroed row for the given cycle. Conflicts are ignored, so an existing row for that
     * cycle, including one created concurrently, is left untouched.
     */
    private void ensureProgressRow(Connection tx, UUID teamId, String challengeId, long cycle) throws SQLException {
        try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                "INSERT INTO nt_challenge_progress_v2"
                        + "(team_id,challenge_id,cycle,progress,completed_at,claimed_at,"
                        + "claim_transaction_id,revision) VALUES(?,?,?,?,?,?,?,?)"))) {
            insert.setString(1, teamId.toString());
            insert.setString(2, challengeId);
            insert.setLong(3, cycle);
            insert.setLong(4, 0L);
            insert.setObject(5, null);
            insert.setObject(6, null);
            insert.setObject(7, null);
            insert.setLong(8, 0L);
            insert.executeUpdate();
        }
    }

    private boolean eligible(Connection tx, TeamProgress team, ChallengeDefinition definition) throws SQLException {
        // A definition is ineligible if disabled, above the team's level, or waiting on an
        // unavailable integration. Only after these pass is the prerequisite policy checked.
        if (!definition.enabled() || team.level() < definition.unlockLevel()
                || !availableIntegrations.contains(definition.requiredIntegration())) {
            return false;
        }
        return definition.prerequisitePolicy()
                != ChallengeDefinition.PrerequisitePolicy.ALL_PREVIOUS_DEFAULTS
                || allPreviousClaimed(tx, team.teamId(), definition.ordinal());
    }

    /**
     * Requires at least ordinal − 1 distinct lower-ordinal challenges to have a claimed cycle. For
     * example, ordinal 5 needs four claimed challenges among ordinals 1 to 4. Ordinals of 1 or
     * less have no prerequisites.
     */
    private boolean allPreviousClaimed(Connection tx, UUID teamId, int ordinal) throws SQLException {
        int expected = ordinal - 1;
        if (expected <= 0) {
            return true;
        }
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT COUNT(DISTINCT p.challenge_id) FROM nt_challenge_progress_v2 p "
                        + "JOIN nt_challenge_definitions_v2 d ON d.id=p.challenge_id "
                        + "WHERE p.team_id=? AND p.claimed_at IS NOT NULL AND d.ordinal_number<?")) {
            query.setString(1, teamId.toString());
            query.setInt(2, ordinal);
            try (ResultSet result = query.executeQuery()) {
                result.next();
                return result.getInt(1) >= expected;
            }
        }
    }

    private TeamProgress awardExperience(Connection tx, UUID teamId, long xp) throws SQLException {
        // Zero XP skips the increment, but the level is still recomputed and mirrored. An archived
        // or missing team makes the update affect 0 rows and throws.
        if (xp > 0L) {
            try (PreparedStatement update = tx.prepareStatement(
                    "UPDATE nt_teams SET experience=experience+? WHERE id=? AND archived=0")) {
                update.setLong(1, xp);
                update.setString(2, teamId.toString());
                if (update.executeUpdate() != 1) {
                    throw new ChallengeException("Team no longer exists");
                }
            }
        }
        TeamProgress current = readTeamProgress(tx, teamId);
        // Experience is read after the increment, so the level is computed from the new total.
        int calculated = ChallengeProgressMath.levelFor(current.experience(), levelCurve);
        if (calculated > current.level()) {
            // The level < ? guard only ever raises the level, so a concurrent writer that already
            // set a higher level is not overwritten.
            try (PreparedStatement update = tx.prepareStatement(
                    "UPDATE nt_teams SET level=? WHERE id=? AND level<?")) {
                update.setInt(1, calculated);
                update.setString(2, teamId.toString());
                update.setInt(3, calculated);
                update.executeUpdate();
            }
        }
        // The returned level never drops below the stored one, even if the curve alone maps the
        // experience lower.
        int level = Math.max(current.level(), calculated);
        // Mirrors level and experience into nt_team_levels. It updates first, then on 0 rows does
        // a conflict-ignoring insert and a second update. That works whether the row was missing
        // or was inserted concurrently, and does not depend on dialect-specific upsert syntax.
        try (PreparedStatement update = tx.prepareStatement(
                "UPDATE nt_team_levels SET level=?,experience=?,updated_at=? WHERE team_id=?")) {
            update.setInt(1, level);
            update.setLong(2, current.experience());
            update.setLong(3, System.currentTimeMillis());
            update.setString(4, teamId.toString());
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                        "INSERT INTO nt_team_levels(team_id,level,experience,updated_at) VALUES(?,?,?,?)"))) {
                    insert.setString(1, teamId.toString());
                    insert.setInt(2, level);
                    insert.setLong(3, current.experience());
                    insert.setLong(4, System.currentTimeMillis());
                    insert.executeUpdate();
                }
                try (PreparedStatement retry = tx.prepareStatement(
                        "UPDATE nt_team_levels SET level=?,experience=?,updated_at=? WHERE team_id=?")) {
                    retry.setInt(1, level);
                    retry.setLong(2, current.experience());
                    retry.setLong(3, System.currentTimeMillis());
                    retry.setString(4, teamId.toString());
                    retry.executeUpdate();
                }
            }
        }
        return new TeamProgress(teamId, level, current.experience());
    }

    private void awardBank(
            Connection tx,
            UUID teamId,
            ChallengeDefinition definition,
            UUID claimId,
            long now
    ) throws SQLException {
        BigDecimal before;
        long revision;
        // SQLite does not support FOR UPDATE; on the other dialects the balance row stays locked
        // until the transaction ends.
        String lock = database.dialect() == DatabaseManager.Dialect.SQLITE ? "" : " FOR UPDATE";
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT balance,revision FROM nt_team_bank_accounts WHERE team_id=?" + lock)) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    throw new ChallengeException("Team bank is unavailable");
                }
                // Balances are stored as strings and parsed as BigDecimal, so amounts keep exact
                // decimal scale.
                before = new BigDecimal(result.getString(1));
                revision = result.getLong(2);
            }
        }
        BigDecimal after = before.add(definition.bankReward());
        // Revision guard with no retry: a concurrent balance change throws and the whole claim
        // transaction fails with it.
        try (PreparedStatement update = tx.prepareStatement(
                "UPDATE nt_team_bank_accounts SET balance=?,revision=revision+1 "
                        + "WHERE team_id=? AND revision=?")) {
            update.setString(1, after.toPlainString());
            update.setString(2, teamId.toString());
            update.setLong(3, revision);
            if (update.executeUpdate() != 1) {
                throw new ChallengeException("Concurrent team-bank reward update; retry");
            }
        }
        try (PreparedStatement ledger = tx.prepareStatement(
                "INSERT INTO nt_team_bank_transactions(id,team_id,actor_id,type,amount,balance_before,"
                        + "balance_after,server_id,created_at,reason,external_reference,success,metadata) "
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            ledger.setString(1, claimId.toString());
            ledger.setString(2, teamId.toString());
            // A null actor and the SYSTEM_ADJUSTMENT type keep challenge rewards out of
            // validDepositNet, which counts only player DEPOSIT and WITHDRAWAL rows with an actor.
            ledger.setObject(3, null);
            ledger.setString(4, "SYSTEM_ADJUSTMENT");
            ledger.setString(5, definition.bankReward().toPlainString());
            ledger.setString(6, before.toPlainString());
            ledger.setString(7, after.toPlainString());
            ledger.setString(8, serverId);
            ledger.setLong(9, now);
            ledger.setString(10, "Challenge reward: " + definition.id());
            ledger.setString(11, "challenge:" + claimId);
            ledger.setInt(12, 1);
            ledger.setString(13, "{challenge=" + definition.id() + ",cycle=claim}");
            ledger.executeUpdate();
        }
    }

    private void logClaim(
            Connection tx,
            UUID teamId,
            ChallengeDefinition definition,
            UUID claimId,
            long xp,
            long now
    ) throws SQLException {
        try (PreparedStatement insert = tx.prepareStatement(
                "INSERT INTO nt_team_logs(id,team_id,actor_id,target_id,category,action_type,server_id,"
                        + "created_at,message_key,metadata,visibility) VALUES(?,?,?,?,?,?,?,?,?,?,?)")) {
            // Log rows get their own random id, separate from the claim transaction id recorded in
            // the metadata.
            insert.setString(1, UUID.randomUUID().toString());
            insert.setString(2, teamId.toString());
            insert.setObject(3, null);
            insert.setObject(4, null);
            insert.setString(5, "CHALLENGE");
            insert.setString(6, "CHALLENGE_CLAIMED");
            insert.setString(7, serverId);
            insert.setLong(8, now);
            insert.setString(9, "challenge.claimed");
            insert.setString(10, "{challenge=" + definition.id() + ",transaction=" + claimId
                    + ",xp=" + xp + ",money=" + definition.bankReward().toPlainString() + "}");
            insert.setString(11, "PUBLIC_TEAM");
            insert.executeUpdate();
        }
    }

    private long effectiveXp(ChallengeDefinition definition) {
        // Example: base XP 25 with multiplier 1.5 gives 37.5, which HALF_UP rounds to 38.
        // longValueExact throws ArithmeticException if the product does not fit in a long.
        if (!challengeXpEnabled) {
            return 0L;
        }
        return BigDecimal.valueOf(definition.xpReward())
                .multiply(challengeXpMultiplier)
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    private ChallengeView toView(
            Connection tx,
            TeamProgress team,
            ChallengeDefinition definition,
            ProgressRow row
    ) throws SQLException {
        ChallengeState state;
        // The checks run in precedence order. Disabled and integration problems hide everything
        // else. CLAIMED and COMPLETED come before LOCKED, so finished work still shows when a team
        // no longer meets the unlock rules. LOCKED therefore means a level or prerequisite
        // shortfall.
        if (!definition.enabled()) {
            state = ChallengeState.DISABLED;
        } else if (!availableIntegrations.contains(definition.requiredIntegration())) {
            state = ChallengeState.INTEGRATION_REQUIRED;
        } else if (row.claimedAt() != null) {
            state = ChallengeState.CLAIMED;
        } else if (row.completedAt() != null) {
            state = ChallengeState.COMPLETED;
        } else if (!eligible(tx, team, definition)) {
            state = ChallengeState.LOCKED;
        } else {
            state = ChallengeState.ACTIVE;
        }
        return new ChallengeView(definition, row.progress(), row.cycle(), state,
                row.completedAt() == null ? null : Instant.ofEpochMilli(row.completedAt()),
                row.claimedAt() == null ? null : Instant.ofEpochMilli(row.claimedAt()),
                row.claimTransactionId() == null ? null : UUID.fromString(row.claimTransactionId()));
    }

    private TeamProgress readTeamProgress(Connection tx, UUID teamId) throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT level,experience FROM nt_teams WHERE id=? AND archived=0")) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    // Archived teams are treated exactly like missing ones.
                    throw new ChallengeException("Team not found");
                }
                return new TeamProgress(teamId, result.getInt(1), result.getLong(2));
            }
        }
    }

    private Optional<UUID> teamForPlayer(Connection tx, UUID playerId) throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT m.team_id FROM nt_team_members m JOIN nt_teams t ON t.id=m.team_id "
                        + "WHERE m.player_id=? AND t.archived=0")) {
            query.setString(1, playerId.toString());
            try (ResultSet result = query.executeQuery()) {
                // Only the first matching row is used; archived teams are excluded by the join.
                return result.next() ? Optional.of(UUID.fromString(result.getString(1))) : Optional.empty();
            }
        }
    }

    private boolean teamActive(Connection tx, UUID teamId) throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT 1 FROM nt_teams WHERE id=? AND archived=0")) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    private boolean acceptEvent(
            Connection tx,
            String eventKey,
            UUID teamId,
            ChallengeDefinition.ProgressSource source,
            long amount
    ) throws SQLException {
        try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                "INSERT INTO nt_challenge_events(event_key,team_id,progress_source,amount,"
                        + "accepted_at,server_id) VALUES(?,?,?,?,?,?)"))) {
            // Keys are cut to 190 characters to fit the column. Two keys that share their first
            // 190 characters count as the same event.
            insert.setString(1, truncate(eventKey, 190));
            insert.setString(2, teamId.toString());
            insert.setString(3, source.name());
            insert.setLong(4, amount);
            insert.setLong(5, System.currentTimeMillis());
            insert.setString(6, serverId);
            // Returns true only when a new row was inserted; a duplicate key inserts nothing and
            // returns false.
            return insert.executeUpdate() == 1;
        }
    }

    private boolean acceptUniqueSubject(
            Connection tx,
            UUID teamId,
            String challengeId,
            long cycle,
            String subject)
            throws SQLException {
        try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                "INSERT INTO nt_challenge_unique_subjects"
                        + "(team_id,challenge_id,cycle,subject_id,accepted_at) VALUES(?,?,?,?,?)"))) {
            insert.setString(1, teamId.toString());
            insert.setString(2, challengeId);
            insert.setLong(3, cycle);
            // Subjects are cut to 80 characters to fit the column. Deduplication is per team,
            // challenge and cycle, so a new cycle accepts the same subject again.
            insert.setString(4, truncate(subject, 80));
            insert.setLong(5, System.currentTimeMillis());
            return insert.executeUpdate() == 1;
        }
    }

    private boolean acceptKillCooldown(
            Connection tx,
            UUID teamId,
            UUID killerId,
            UUID victimId,
            long now,
            long cooldownMillis
    ) throws SQLException {
        // A negative cooldown is treated as 0.
        long threshold = now - Math.max(0L, cooldownMillis);
        // Refreshes the row only if the last accepted kill of this victim by this team is at least
        // the cooldown in the past. Example: cooldown 600000, last kill 1000000 and now 1500000
        // give a threshold of 900000, so the row is not updated.
        try (PreparedStatement update = tx.prepareStatement(
                "UPDATE nt_challenge_kill_cooldowns SET killer_id=?,last_kill_at=? "
                        + "WHERE team_id=? AND victim_id=? AND last_kill_at<=?")) {
            update.setString(1, killerId.toString());
            update.setLong(2, now);
            update.setString(3, teamId.toString());
            update.setString(4, victimId.toString());
            update.setLong(5, threshold);
            if (update.executeUpdate() == 1) {
                return true;
            }
        }
        // Reached when no row was refreshed. The insert succeeds only if no row exists, i.e. this
        // team's first kill of this victim. Otherwise the existing row is within the cooldown, the
        // insert is ignored and the kill is rejected.
        try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                "INSERT INTO nt_challenge_kill_cooldowns(team_id,victim_id,killer_id,last_kill_at) "
                        + "VALUES(?,?,?,?)"))) {
            insert.setString(1, teamId.toString());
            insert.setString(2, victimId.toString());
            insert.setString(3, killerId.toString());
            insert.setLong(4, now);
            return insert.executeUpdate() == 1;
        }
    }

    private boolean areAllies(Connection tx, UUID first, UUID second) throws SQLException {
        // Relation rows store the pair ordered by UUID string, so ordering the arguments the same
        // way finds the row whichever team is passed first.
        UUID low = first.toString().compareTo(second.toString()) <= 0 ? first : second;
        UUID high = low.equals(first) ? second : first;
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT 1 FROM nt_team_relations WHERE team_low=? AND team_high=? "
                        + "AND relation_type='ALLY' AND status='ACTIVE'")) {
            query.setString(1, low.toString());
            query.setString(2, high.toString());
            try (ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    private boolean isValidPlayerDeposit(
            Connection tx,
            UUID teamId,
            UUID actorId,
            UUID transactionId)
            throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT actor_id,type,success,reason FROM nt_team_bank_transactions "
                        + "WHERE id=? AND team_id=?")) {
            query.setString(1, transactionId.toString());
            query.setString(2, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                // The row must exist for this team, be successful and have type DEPOSIT.
                if (!result.next() || result.getInt(3) != 1
                        || !"DEPOSIT".equals(result.getString(2))) {
                    return false;
                }
                String storedActor = result.getString(1);
                if (storedActor == null || !storedActor.equals(actorId.toString())) {
                    return false;
                }
                // String.valueOf turns a null reason into "null", which contains none of the
                // excluded words, so deposits without a reason pass.
                String reason = String.valueOf(result.getString(4)).toUpperCase(Locale.ROOT);
                return !reason.contains("MIGRATION") && !reason.contains("REFUND")
                        && !reason.contains("ADMIN") && !reason.contains("SYSTEM");
            }
        }
    }

    private BigDecimal validDepositNet(Connection tx, UUID teamId) throws SQLException {
        BigDecimal net = BigDecimal.ZERO;
        // Scans all of the team's successful player deposits and withdrawals on every call; rows
        // with no actor are excluded.
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT type,amount FROM nt_team_bank_transactions WHERE team_id=? AND success=1 "
                        + "AND actor_id IS NOT NULL AND type IN ('DEPOSIT','WITHDRAWAL')")) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    BigDecimal amount = new BigDecimal(result.getString(2));
                    // Every type other than DEPOSIT here is a WITHDRAWAL because of the query's IN
                    // filter, so it is subtracted.
                    net = "DEPOSIT".equals(result.getString(1)) ? net.add(amount) : net.subtract(amount);
                }
            }
        }
        return net;
    }

    private DepositState depositState(Connection tx, UUID teamId) throws SQLException {
        // Locks the high-water row on dialects that support FOR UPDATE, so concurrent deposits for
        // a team serialize on it.
        String lock = database.dialect() == DatabaseManager.Dialect.SQLITE ? "" : " FOR UPDATE";
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT high_water,revision FROM nt_challenge_deposit_state WHERE team_id=?" + lock)) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                if (result.next()) {
                    return new DepositState(new BigDecimal(result.getString(1)), result.getLong(2));
                }
            }
        }
        // Creates a zeroed row on first use. If a concurrent insert wins, the zero state returned
        // below may be stale; the revision check in updateDepositHighWater catches that.
        try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(
                "INSERT INTO nt_challenge_deposit_state(team_id,high_water,revision,updated_at) "
                        + "VALUES(?,?,?,?)"))) {
            insert.setString(1, teamId.toString());
            insert.setString(2, "0");
            insert.setLong(3, 0L);
            insert.setLong(4, System.currentTimeMillis());
            insert.executeUpdate();
        }
        return new DepositState(BigDecimal.ZERO, 0L);
    }

    private boolean updateDepositHighWater(
            Connection tx,
            UUID teamId,
            BigDecimal highWater,
            long revision)
            throws SQLException {
        // Writes the new mark only if the revision read earlier still matches; returns whether it
        // did.
        try (PreparedStatement update = tx.prepareStatement(
                "UPDATE nt_challenge_deposit_state SET high_water=?,revision=revision+1,updated_at=? "
                        + "WHERE team_id=? AND revision=?")) {
            update.setString(1, highWater.toPlainString());
            update.setLong(2, System.currentTimeMillis());
            update.setString(3, teamId.toString());
            update.setLong(4, revision);
            return update.executeUpdate() == 1;
        }
    }

    private boolean wasPlayerPlaced(Connection tx, UUID worldId, int x, int y, int z) throws SQLException {
        try (PreparedStatement query = tx.prepareStatement(
                "SELECT 1 FROM nt_challenge_placed_blocks "
                        + "WHERE world_id=? AND block_x=? AND block_y=? AND block_z=?")) {
            query.setString(1, worldId.toString());
            query.setInt(2, x);
            query.setInt(3, y);
            query.setInt(4, z);
            try (ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    private void deletePlacedBlock(Connection tx, UUID worldId, int x, int y, int z) throws SQLException {
        try (PreparedStatement delete = tx.prepareStatement(
                "DELETE FROM nt_challenge_placed_blocks WHERE world_id=? AND block_x=? AND block_y=? AND "
                        + "block_z=?")) {
            delete.setString(1, worldId.toString());
            delete.setInt(2, x);
            delete.setInt(3, y);
            delete.setInt(4, z);
            delete.executeUpdate();
        }
    }

    private void createSchema(Connection tx) throws SQLException {
        // Every statement uses IF NOT EXISTS, so initialize can run on each start. Primary and
        // unique keys set the deduplication grain: event key, subject per team, challenge and
        // cycle, cooldown per team and victim, marker per block coordinate, visit per team and
        // world, claim per team, challenge and cycle.
        List<String> statements = List.of(
                "CREATE TABLE IF NOT EXISTS nt_challenge_definitions_v2 (id VARCHAR(64) PRIMARY KEY,"
                        + "ordinal_number INTEGER NOT NULL UNIQUE,display_name VARCHAR(128) NOT NULL,"
                        + "description VARCHAR(1024) NOT NULL,tier VARCHAR(16) NOT NULL,"
                        + "required_progress BIGINT NOT NULL,xp_reward BIGINT NOT NULL,"
                        + "bank_reward VARCHAR(48) NOT NULL,required_integration VARCHAR(64) NOT NULL,"
                        + "repeatable INTEGER NOT NULL,enabled INTEGER NOT NULL,progress_source VARCHAR(64) NOT NULL,"
                        + "anti_farming_policy VARCHAR(64) NOT NULL,unlock_level INTEGER NOT NULL,"
                        + "prerequisite_policy VARCHAR(48) NOT NULL,updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS nt_challenge_progress_v2 (team_id VARCHAR(36) NOT NULL,"
                        + "challenge_id VARCHAR(64) NOT NULL,cycle BIGINT NOT NULL,progress BIGINT NOT NULL,"
                        + "completed_at BIGINT,claimed_at BIGINT,claim_transaction_id VARCHAR(36),"
                        + "revision BIGINT NOT NULL,PRIMARY KEY(team_id,challenge_id,cycle),"
                        + "UNIQUE(claim_transaction_id))",
                "CREATE TABLE IF NOT EXISTS nt_challenge_claims (transaction_id VARCHAR(36) PRIMARY KEY,"
                        + "team_id VARCHAR(36) NOT NULL,challenge_id VARCHAR(64) NOT NULL,"
                        + "cycle BIGINT NOT NULL,xp_reward BIGINT NOT NULL,bank_reward VARCHAR(48) NOT NULL,"
                        + "claimed_at BIGINT NOT NULL,server_id VARCHAR(64) NOT NULL,"
                        + "UNIQUE(team_id,challenge_id,cycle))",
                "CREATE TABLE IF NOT EXISTS nt_challenge_events (event_key VARCHAR(190) PRIMARY KEY,"
                        + "team_id VARCHAR(36) NOT NULL,progress_source VARCHAR(64) NOT NULL,"
                        + "amount BIGINT NOT NULL,accepted_at BIGINT NOT NULL,server_id VARCHAR(64) NOT NULL)",
                "CREATE TABLE IF NOT EXISTS nt_challenge_unique_subjects (team_id VARCHAR(36) NOT NULL,"
                        + "challenge_id VARCHAR(64) NOT NULL,cycle BIGINT NOT NULL,subject_id VARCHAR(80) NOT NULL,"
                        + "accepted_at BIGINT NOT NULL,PRIMARY KEY(team_id,challenge_id,cycle,subject_id))",
                "CREATE TABLE IF NOT EXISTS nt_challenge_kill_cooldowns (team_id VARCHAR(36) NOT NULL,"
                        + "victim_id VARCHAR(36) NOT NULL,killer_id VARCHAR(36) NOT NULL,"
                        + "last_kill_at BIGINT NOT NULL,PRIMARY KEY(team_id,victim_id))",
                "CREATE TABLE IF NOT EXISTS nt_challenge_placed_blocks (world_id VARCHAR(36) NOT NULL,"
                        + "block_x INTEGER NOT NULL,block_y INTEGER NOT NULL,block_z INTEGER NOT NULL,"
                        + "player_id VARCHAR(36) NOT NULL,placed_at BIGINT NOT NULL,"
                        + "PRIMARY KEY(world_id,block_x,block_y,block_z))",
                "CREATE TABLE IF NOT EXISTS nt_challenge_world_visits (team_id VARCHAR(36) NOT NULL,"
                        + "world_id VARCHAR(36) NOT NULL,first_player_id VARCHAR(36) NOT NULL,"
                        + "first_visit_at BIGINT NOT NULL,PRIMARY KEY(team_id,world_id))",
                "CREATE TABLE IF NOT EXISTS nt_challenge_deposit_state (team_id VARCHAR(36) PRIMARY KEY,"
                        + "high_water VARCHAR(48) NOT NULL,revision BIGINT NOT NULL,updated_at BIGINT NOT NULL)");
        // Statements run in list order on the transaction connection.
        try (Statement statement = tx.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private void persistDefinition(Connection tx, ChallengeDefinition value) throws SQLException {
        String updateSql = "UPDATE nt_challenge_definitions_v2 SET ordinal_number=?,display_name=?,"
                + "description=?,tier=?,required_progress=?,xp_reward=?,bank_reward=?,"
                + "required_integration=?,repeatable=?,enabled=?,progress_source=?,anti_farming_policy=?,"
                + "unlock_level=?,prerequisite_policy=?,updated_at=? WHERE id=?";
        // An update affecting one row means the definition already existed and is now refreshed.
        try (PreparedStatement update = tx.prepareStatement(updateSql)) {
            bindDefinition(update, value, false);
            if (update.executeUpdate() == 1) {
                return;
            }
        }
        String insertSql = "INSERT INTO nt_challenge_definitions_v2(id,ordinal_number,"
                + "display_name,description,tier,required_progress,xp_reward,bank_reward,"
                + "required_integration,repeatable,enabled,progress_source,anti_farming_policy,"
                + "unlock_level,prerequisite_policy,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Conflicts are ignored, so an insert skipped because the row appeared in between returns
        // 0 and falls through to the final update.
        try (PreparedStatement insert = tx.prepareStatement(ignoreConflicts(insertSql))) {
            bindDefinition(insert, value, true);
            if (insert.executeUpdate() == 1) {
                return;
            }
        }
        try (PreparedStatement retry = tx.prepareStatement(updateSql)) {
            bindDefinition(retry, value, false);
            retry.executeUpdate();
        }
    }

    private static void bindDefinition(PreparedStatement statement, ChallengeDefinition value, boolean insert)
            throws SQLException {
        // The parameter order must match both SQL strings: the insert binds id first, while the
        // update binds it last for the WHERE clause.
        int index = 1;
        if (insert) {
            statement.setString(index++, value.id());
        }
        statement.setInt(index++, value.ordinal());
        statement.setString(index++, value.displayName());
        statement.setString(index++, value.description());
        statement.setString(index++, value.tier().name());
        statement.setLong(index++, value.requiredProgress());
        statement.setLong(index++, value.xpReward());
        statement.setString(index++, value.bankReward().toPlainString());
        statement.setString(index++, value.requiredIntegration());
        statement.setInt(index++, value.repeatable() ? 1 : 0);
        statement.setInt(index++, value.enabled() ? 1 : 0);
        statement.setString(index++, value.progressSource().name());
        statement.setString(index++, value.antiFarmingPolicy());
        statement.setInt(index++, value.unlockLevel());
        statement.setString(index++, value.prerequisitePolicy().name());
        statement.setLong(index++, System.currentTimeMillis());
        // After the loop, index points at the final placeholder, the WHERE id.
        if (!insert) {
            statement.setString(index, value.id());
        }
    }

    private static NavigableMap<Integer, Long> loadLevelCurve(ConfigManager configs) {
        ConfigurationSection levels = configs.get("levels.yml").getConfigurationSection("levels");
        if (levels == null) {
            throw new IllegalArgumentException("levels.yml is missing the levels section");
        }
        NavigableMap<Integer, Long> result = new TreeMap<>();
        long previous = -1L;
        // Keys must be integers, or parseInt throws NumberFormatException. They are sorted
        // numerically, so "10" comes after "9".
        List<Integer> keys = levels.getKeys(false).stream()
                .map(Integer::parseInt)
                .sorted()
                .toList();
        for (int level : keys) {
            // A missing required-xp reads as -1 and fails the check below.
            long required = levels.getLong(level + ".required-xp", -1L);
            // Each level must be at least 1 with non-negative XP, and after level 1 the XP must
            // strictly increase. For example, 1:0, 2:100, 3:100 fails at level 3.
            if (level < 1 || required < 0L || (required <= previous && level != 1)) {
                throw new IllegalArgumentException(
                        "levels.yml cumulative curve must strictly increase after level 1");
            }
            result.put(level, required);
            previous = required;
        }
        // The curve must include level 1 and reach level 50 or higher.
        if (!result.containsKey(1) || result.lastKey() < 50) {
            throw new IllegalArgumentException(
                    "levels.yml must define a cumulative curve through at least level 50");
        }
        return result;
    }

    private String ignoreConflicts(String insertSql) {
        // A switch expression over the enum with no default, so it must list every Dialect
        // constant.
        return switch (database.dialect()) {
            // MySQL and MariaDB use INSERT IGNORE, rewriting only the first INSERT INTO.
            case MYSQL, MARIADB -> insertSql.replaceFirst("INSERT INTO", "INSERT IGNORE INTO");
            // SQLite and PostgreSQL append ON CONFLICT DO NOTHING. Either way, a skipped insert
            // reports 0 affected rows, which the accept methods rely on.
            case SQLITE, POSTGRESQL -> insertSql + " ON CONFLICT DO NOTHING";
        };
    }

    private static Long nullableLong(ResultSet result, int column) throws SQLException {
        long value = result.getLong(column);
        // getLong returns 0 for SQL NULL, so wasNull tells a stored 0 apart from a missing value.
        return result.wasNull() ? null : value;
    }

    private static String truncate(String value, int maximum) {
        // Cuts by Java char count, matching the VARCHAR sizes used for event keys and subjects.
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    /**
     * Appends a batch's views and seeds to the running lists of a multi-source event.
     */
    private static void merge(
            List<ProgressView> views,
            List<CompletionSeed> completed,
            AdvanceBatch batch
    ) {
        views.addAll(batch.views());
        completed.addAll(batch.completionSeeds());
    }

    /**
     * Keeps only the seeds. Progress views produced by a claim's cascade are not returned to
     * callers.
     */
    private static void mergeCompleted(List<CompletionSeed> completed, AdvanceBatch batch) {
        completed.addAll(batch.completionSeeds());
    }

    enum ChallengeState {
        DISABLED,
        INTEGRATION_REQUIRED,
        LOCKED,
        ACTIVE,
        COMPLETED,
        CLAIMED
    }

    /**
     * One entry per definition advanced by a contribution. completedNow is true only for the call
     * that made it complete.
     */
    record ProgressView(
            String challengeId,
            long cycle,
            long progress,
            long requiredProgress,
            Instant completedAt,
            boolean completedNow
    ) {
    }

    record ChallengeView(
            ChallengeDefinition definition,
            long progress,
            long cycle,
            ChallengeState state,
            Instant completedAt,
            Instant claimedAt,
            UUID claimTransactionId
    ) {
    }

    /**
     * alreadyClaimed is true when the result was read back from a stored claim rather than paid by
     * this call.
     */
    record ClaimResult(
            UUID transactionId,
            String challengeId,
            long cycle,
            long xpReward,
            BigDecimal bankReward,
            Instant claimedAt,
            boolean alreadyClaimed
    ) {
    }

    /**
     * oldLevel is the team level before the triggering claim; finalLevel is the level after every
     * award in the same transaction.
     */
    record CompletionNotice(
            UUID teamId,
            String challengeDisplayName,
            long effectiveXp,
            BigDecimal bankReward,
            int oldLevel,
            int finalLevel
    ) {
    }

    private record TeamProgress(UUID teamId, int level, long experience) {
    }

    private record TeamSnapshot(UUID teamId, int level, long memberCount) {
    }

    private record DepositState(BigDecimal highWater, long revision) {
    }

    /**
     * Timestamps are epoch milliseconds and null while unset. revision guards every
     * compare-and-set update of the row.
     */
    private record ProgressRow(
            long cycle, long progress, Long completedAt, Long claimedAt, String claimTransactionId, long revision
    ) {
        /**
         * Stands for "no stored row" in read-only paths: cycle 0, progress 0, nothing completed or
         * claimed.
         */
        private static final ProgressRow EMPTY = new ProgressRow(
                0L, 0L, null, null, null, 0L);
    }

    /**
     * Notice data captured at claim time. The final level is added later by committedCompletions.
     */
    private record CompletionSeed(
            UUID teamId,
            String challengeDisplayName,
            long xpReward,
            BigDecimal bankReward,
            int oldLevel) {
    }

    /**
     * Within a transaction, batches carry seeds and leave completions empty. committedBatch swaps
     * the seeds for completions before the batch leaves the transaction.
     */
    private record AdvanceBatch(
            List<ProgressView> views,
            List<CompletionSeed> completionSeeds,
            List<CompletionNotice> completions
    ) {
        /**
         * Shared empty result returned by every early exit.
         */
        private static final AdvanceBatch EMPTY = new AdvanceBatch(List.of(), List.of(), List.of());
    }

    private record ClaimCascade(
            ClaimResult result,
            List<CompletionSeed> completionSeeds,
            List<CompletionNotice> completions
    ) {
    }

    /**
     * Adapts DatabaseManager to SqlExecutor. operation::apply converts each SqlOperation into the
     * functional type DatabaseManager's methods accept.
     */
    private static final class DatabaseSqlExecutor implements SqlExecutor {
        private final DatabaseManager database;

        private DatabaseSqlExecutor(DatabaseManager database) {
            this.database = Objects.requireNonNull(database, "database");
        }

        @Override
        public <T> CompletionStage<T> supply(SqlOperation<T> operation) {
            return database.supply(operation::apply);
        }

        @Override
        public <T> T transaction(Connection connection, SqlOperation<T> operation) throws SQLException {
            return database.transaction(connection, operation::apply);
        }

        @Override
        public DatabaseManager.Dialect dialect() {
            return database.dialect();
        }
    }

    /**
     * Unchecked, so it can be thrown from SqlOperation bodies alongside SQLException. Messages
     * ending in "retry" mark lost races rather than invalid requests.
     */
    static final class ChallengeException extends RuntimeException {
        ChallengeException(String message) {
            super(message);
        }
    }
}
