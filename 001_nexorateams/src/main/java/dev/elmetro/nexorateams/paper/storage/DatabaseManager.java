/*
 * Sets up and runs the SQL storage: builds a Hikari pool for SQLite, MariaDB, MySQL or PostgreSQL
 * from database.yml, then on one connection creates missing tables, indexes and columns and
 * migrates colour, role and bounty data in a single transaction. Once the future from initialize
 * completes, queries go through supply, which borrows a pooled connection on a dedicated executor
 * and records query count, latency and the last failure, or through transaction for
 * commit-or-rollback work on a given connection. The migration helpers share that one connection
 * and run in a fixed order, as later steps read what earlier ones wrote. close stops the pool,
 * then the executor.
 */
package dev.elmetro.nexorateams.paper.storage;

import dev.elmetro.nexorateams.api.model.FixedTeamRole;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;
import dev.elmetro.nexorateams.core.role.FixedRoleMigrationPolicy;
import dev.elmetro.nexorateams.core.role.FixedRolePermissions;
import dev.elmetro.nexorateams.libs.com.zaxxer.hikari.HikariConfig;
import dev.elmetro.nexorateams.libs.com.zaxxer.hikari.HikariDataSource;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.config.TeamColorPalette;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * initialize and supply write state on executor threads while callers on other threads read it, so
 * the mutable fields are volatile or atomic.
 */
public final class DatabaseManager implements AutoCloseable {
    private final JavaPlugin plugin;
    private final ConfigManager configs;
    /**
     * Every asynchronous task of this class runs on this pool rather than on the calling thread,
     * so database waits don't block the caller.
     */
    private final ExecutorService executor;
    /**
     * Both counters are bumped from several executor threads at once, hence atomics;
     * averageLatency divides the second by the first.
     */
    private final AtomicLong queryCount = new AtomicLong();
    private final AtomicLong totalLatencyNanos = new AtomicLong();
    /**
     * Null until initialize builds the pool; requireDataSource and the metric getters check for
     * that.
     */
    private volatile HikariDataSource dataSource;
    /**
     * Set from database.yml at the start of initialize and null before that.
     */
    private volatile Dialect dialect;
    /**
     * Last failure seen by initialize or supply; this class never clears it, so a single failure
     * keeps healthy() false from then on.
     */
    private volatile Throwable lastError;

    public DatabaseManager(JavaPlugin plugin, ConfigManager configs) {
        this.plugin = plugin;
        this.configs = configs;
        // A value of 0 or below becomes 1, e.g. -2 gives max(1, -2) = 1 thread; a missing key
        // gives 4.
        int threads = Math.max(1, configs.main().getInt("performance.database-threads", 4));
        // All threads share one name, and as daemon threads they don't keep the JVM alive.
        this.executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "NexoraTeams-Database");
            thread.setDaemon(true);
            return thread;
        });
    }

    public CompletableFuture<Void> initialize() {
        // The whole setup runs on the executor and any failure fails the returned future; callers
        // must wait for it before using supply, whose future otherwise fails because dataSource is
        // still null.
        return CompletableFuture.runAsync(() -> {
            try {
                FileConfiguration database = configs.get("database.yml");
                // The type is upper-cased with Locale.ROOT before Dialect.valueOf, so "sqlite"
                // works; an unknown name throws IllegalArgumentException, which the catch below
                // records and rewraps.
                dialect = Dialect.valueOf(database.getString("type", "SQLITE").toUpperCase(Locale.ROOT));
                HikariConfig config = new HikariConfig();
                config.setPoolName("NexoraTeams-" + dialect);
                config.setConnectionTimeout(database.getLong("pool.connection-timeout-ms", 10_000L));
                // SQLite gets exactly one pooled connection as both maximum and minimum, so every
                // query on that file goes through a single connection; server databases read
                // pool.maximum-size and pool.minimum-idle, defaulting to 10 and 2.
                config.setMaximumPoolSize(dialect == Dialect.SQLITE ? 1 : database.getInt("pool.maximum-size", 10));
                config.setMinimumIdle(dialect == Dialect.SQLITE ? 1 : database.getInt("pool.minimum-idle", 2));
                // Auto-commit is the pool default; migrate and transaction switch it off on their
                // connection and restore it afterwards.
                config.setAutoCommit(true);
                configureUrl(config, database);
                dataSource = new HikariDataSource(config);
                // This first connection serves the SQLite settings and the schema migration, and
                // goes back to the pool when the block ends.
                try (Connection connection = dataSource.getConnection()) {
                    if (dialect == Dialect.SQLITE) {
                        try (Statement statement = connection.createStatement()) {
                            // foreign_keys and busy_timeout are per-connection SQLite settings
                            // applied to this connection, while journal_mode=WAL is kept in the
                            // database file; busy_timeout makes SQLite wait up to 10000 ms on a
                            // locked database before failing.
                            statement.execute("PRAGMA foreign_keys=ON");
                            statement.execute("PRAGMA journal_mode=WAL");
                            statement.execute("PRAGMA busy_timeout=10000");
                        }
                    }
                    // The full schema and data upgrade runs in one transaction on this same
                    // connection.
                    migrate(connection);
                }
            } catch (RuntimeException | SQLException error) {
                // Stored before rethrowing so healthy() and lastError() report the failure; the
                // IllegalStateException completes the returned future exceptionally.
                lastError = error;
                throw new IllegalStateException("Failed to initialize " + dialect + " storage", error);
            }
        }, executor);
    }

    /**
     * Writes the JDBC URL, driver class and, for server databases, credentials into config; the
     * dialect field must already be set.
     */
    private void configureUrl(HikariConfig config, FileConfiguration database) {
        if (dialect == Dialect.SQLITE) {
            // The configured file name is placed inside the plugin's data folder and its absolute
            // path goes into the URL, e.g. nexorateams.db becomes jdbc:sqlite:<data
            // folder>/nexorateams.db.
            File file = new File(plugin.getDataFolder(), database.getString("sqlite-file", "nexorateams.db"));
            config.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            config.setDriverClassName("org.sqlite.JDBC");
            return;
        }
        String host = database.getString("host", "127.0.0.1");
        // The default port depends on the dialect: 5432 for PostgreSQL, 3306 for MariaDB and
        // MySQL.
        int port = database.getInt("port", dialect == Dialect.POSTGRESQL ? 5432 : 3306);
        String name = database.getString("database", "nexorateams");
        String parameters = database.getString("parameters", "");
        String suffix = parameters.isBlank() ? "" : "?" + parameters;
        String scheme = switch (dialect) {
            case MARIADB -> "mariadb";
            case MYSQL -> "mysql";
            case POSTGRESQL -> "postgresql";
            // Only SQLITE reaches this branch, and it has already returned above.
            default -> throw new IllegalStateException();
        };
        config.setJdbcUrl("jdbc:" + scheme + "://" + host + ":" + port + "/" + name + suffix);
        // A missing username or password becomes an empty string rather than null.
        config.setUsername(Objects.requireNonNullElse(database.getString("username"), ""));
        config.setPassword(Objects.requireNonNullElse(database.getString("password"), ""));
        // The driver classes are named under the same dev.elmetro.nexorateams.libs prefix as the
        // Hikari classes imported here.
        config.setDriverClassName(switch (dialect) {
            case MARIADB -> "dev.elmetro.nexorateams.libs.org.mariadb.jdbc.Driver";
            case MYSQL -> "dev.elmetro.nexorateams.libs.com.mysql.cj.jdbc.Driver";
            case POSTGRESQL -> "dev.elmetro.nexorateams.libs.org.postgresql.Driver";
            default -> throw new IllegalStateException();
        });
    }

    /**
     * Brings an empty or older database to schema version 4. Most steps check before they change,
     * through IF NOT EXISTS, metadata lookups or existence queries, but the fixed-role sync
     * rewrites role rows, role permissions and member roles on every run.
     */
    private void migrate(Connection connection) throws SQLException {
        // Binary columns of nt_team_vaults use BYTEA on PostgreSQL and BLOB elsewhere; the type is
        // spliced into that statement with formatted().
        String blob = dialect == Dialect.POSTGRESQL ? "BYTEA" : "BLOB";
        // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so columns added to these
        // definitions reach older databases only through ensureColumn below. Both nt_team_bounties
        // and nt_team_bounties_v2 are created because migrateBountiesV2 copies rows from the first
        // into the second.
        List<String> statements = List.of(
                """
                CREATE TABLE IF NOT EXISTS nt_schema_version (
                    version INTEGER NOT NULL,
                    installed_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_teams (
                    id VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(64) NOT NULL,
                    normalized_name VARCHAR(64) NOT NULL,
                    name_key VARCHAR(80) NOT NULL UNIQUE,
                    tag VARCHAR(16) NOT NULL,
                    normalized_tag VARCHAR(16) NOT NULL,
                    tag_key VARCHAR(48) NOT NULL UNIQUE,
                    owner_id VARCHAR(36) NOT NULL,
                    primary_owner_id VARCHAR(36),
                    team_pvp_enabled INTEGER NOT NULL DEFAULT 0,
                    recruitment_mode VARCHAR(24) NOT NULL,
                    level INTEGER NOT NULL,
                    experience BIGINT NOT NULL,
                    archived INTEGER NOT NULL,
                    archived_at BIGINT,
                    created_at BIGINT NOT NULL,
                    description VARCHAR(1024) NOT NULL,
                    color VARCHAR(16) NOT NULL,
                    icon VARCHAR(64) NOT NULL,
                    color_id VARCHAR(64) NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_roles (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    name VARCHAR(48) NOT NULL,
                    weight INTEGER NOT NULL,
                    icon VARCHAR(64) NOT NULL,
                    color VARCHAR(16) NOT NULL,
                    is_default INTEGER NOT NULL,
                    is_system INTEGER NOT NULL,
                    daily_withdrawal VARCHAR(40) NOT NULL,
                    UNIQUE(team_id, name)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_role_permissions (
                    role_id VARCHAR(36) NOT NULL,
                    permission VARCHAR(64) NOT NULL,
                    PRIMARY KEY(role_id, permission)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_members (
                    player_id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    role_id VARCHAR(36) NOT NULL,
                    joined_at BIGINT NOT NULL,
                    last_seen BIGINT NOT NULL,
                    note VARCHAR(512) NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_membership_history (
                    id VARCHAR(36) PRIMARY KEY,
                    player_id VARCHAR(36) NOT NULL,
                    team_id VARCHAR(36) NOT NULL,
                    joined_at BIGINT NOT NULL,
                    left_at BIGINT,
                    reason VARCHAR(128) NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_invites (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    actor_id VARCHAR(36) NOT NULL,
                    target_id VARCHAR(36) NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL,
                    status VARCHAR(16) NOT NULL,
                    UNIQUE(team_id, target_id, status)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_applications (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    player_id VARCHAR(36) NOT NULL,
                    message VARCHAR(1024) NOT NULL,
                    answers TEXT NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL,
                    status VARCHAR(16) NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_bans (
                    team_id VARCHAR(36) NOT NULL,
                    player_id VARCHAR(36) NOT NULL,
                    actor_id VARCHAR(36) NOT NULL,
                    reason VARCHAR(512) NOT NULL,
                    created_at BIGINT NOT NULL,
                    PRIMARY KEY(team_id, player_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_homes (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    name VARCHAR(48) NOT NULL,
                    normalized_name VARCHAR(48) NOT NULL,
                    world_id VARCHAR(36) NOT NULL,
                    x DOUBLE PRECISION NOT NULL,
                    y DOUBLE PRECISION NOT NULL,
                    z DOUBLE PRECISION NOT NULL,
                    yaw REAL NOT NULL,
                    pitch REAL NOT NULL,
                    creator_id VARCHAR(36) NOT NULL,
                    created_at BIGINT NOT NULL,
                    icon VARCHAR(64) NOT NULL,
                    description VARCHAR(512) NOT NULL,
                    minimum_role_weight INTEGER NOT NULL,
                    teleport_price VARCHAR(40) NOT NULL,
                    warmup_seconds INTEGER NOT NULL,
                    cooldown_seconds INTEGER NOT NULL,
                    enabled INTEGER NOT NULL,
                    revision BIGINT NOT NULL,
                    UNIQUE(team_id, normalized_name)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_warps (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    name VARCHAR(48) NOT NULL,
                    normalized_name VARCHAR(48) NOT NULL,
                    world_id VARCHAR(36) NOT NULL,
                    x DOUBLE PRECISION NOT NULL,
                    y DOUBLE PRECISION NOT NULL,
                    z DOUBLE PRECISION NOT NULL,
                    yaw REAL NOT NULL,
                    pitch REAL NOT NULL,
                    creator_id VARCHAR(36) NOT NULL,
                    created_at BIGINT NOT NULL,
                    icon VARCHAR(64) NOT NULL,
                    description VARCHAR(512) NOT NULL,
                    minimum_role_weight INTEGER NOT NULL,
                    teleport_price VARCHAR(40) NOT NULL,
                    warmup_seconds INTEGER NOT NULL,
                    cooldown_seconds INTEGER NOT NULL,
                    enabled INTEGER NOT NULL,
                    revision BIGINT NOT NULL,
                    password_hash VARCHAR(255),
                    expires_at BIGINT,
                    category VARCHAR(32) NOT NULL,
                    visit_count BIGINT NOT NULL,
                    UNIQUE(team_id, normalized_name)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_relations (
                    team_low VARCHAR(36) NOT NULL,
                    team_high VARCHAR(36) NOT NULL,
                    relation_type VARCHAR(16) NOT NULL,
                    status VARCHAR(16) NOT NULL,
                    actor_team VARCHAR(36) NOT NULL,
                    created_at BIGINT NOT NULL,
                    updated_at BIGINT NOT NULL,
                    PRIMARY KEY(team_low, team_high)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_bank_accounts (
                    team_id VARCHAR(36) PRIMARY KEY,
                    balance VARCHAR(48) NOT NULL,
                    frozen INTEGER NOT NULL,
                    revision BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_bank_transactions (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    actor_id VARCHAR(36),
                    type VARCHAR(32) NOT NULL,
                    amount VARCHAR(48) NOT NULL,
                    balance_before VARCHAR(48) NOT NULL,
                    balance_after VARCHAR(48) NOT NULL,
                    server_id VARCHAR(64) NOT NULL,
                    created_at BIGINT NOT NULL,
                    reason VARCHAR(256) NOT NULL,
                    external_reference VARCHAR(128) NOT NULL,
                    success INTEGER NOT NULL,
                    metadata TEXT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_vaults (
                    team_id VARCHAR(36) PRIMARY KEY,
                    payload %s,
                    checksum VARCHAR(64),
                    revision BIGINT NOT NULL,
                    backup_payload %s,
                    updated_at BIGINT NOT NULL,
                    lease_token VARCHAR(64),
                    lease_server VARCHAR(64),
                    lease_player VARCHAR(36),
                    lease_expires_at BIGINT
                )
                """.formatted(blob, blob),
                """
                CREATE TABLE IF NOT EXISTS nt_team_logs (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36),
                    actor_id VARCHAR(36),
                    target_id VARCHAR(36),
                    category VARCHAR(32) NOT NULL,
                    action_type VARCHAR(64) NOT NULL,
                    server_id VARCHAR(64) NOT NULL,
                    created_at BIGINT NOT NULL,
                    message_key VARCHAR(128) NOT NULL,
                    metadata TEXT NOT NULL,
                    visibility VARCHAR(32) NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_stats (
                    team_id VARCHAR(36) NOT NULL,
                    stat_key VARCHAR(64) NOT NULL,
                    stat_value VARCHAR(64) NOT NULL,
                    PRIMARY KEY(team_id, stat_key)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_member_stats (
                    team_id VARCHAR(36) NOT NULL,
                    player_id VARCHAR(36) NOT NULL,
                    stat_key VARCHAR(64) NOT NULL,
                    stat_value VARCHAR(64) NOT NULL,
                    PRIMARY KEY(team_id, player_id, stat_key)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_levels (
                    team_id VARCHAR(36) PRIMARY KEY,
                    level INTEGER NOT NULL,
                    experience BIGINT NOT NULL,
                    updated_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_challenges (
                    id VARCHAR(64) PRIMARY KEY,
                    type VARCHAR(48) NOT NULL,
                    period VARCHAR(24) NOT NULL,
                    target BIGINT NOT NULL,
                    enabled INTEGER NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_challenge_progress (
                    team_id VARCHAR(36) NOT NULL,
                    challenge_id VARCHAR(64) NOT NULL,
                    progress BIGINT NOT NULL,
                    claimed INTEGER NOT NULL,
                    revision BIGINT NOT NULL,
                    PRIMARY KEY(team_id, challenge_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_bounties (
                    id VARCHAR(36) PRIMARY KEY,
                    creator_team VARCHAR(36) NOT NULL,
                    target_team VARCHAR(36) NOT NULL,
                    reward VARCHAR(48) NOT NULL,
                    required_kills INTEGER NOT NULL,
                    current_kills INTEGER NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL,
                    status VARCHAR(24) NOT NULL,
                    winner_team VARCHAR(36)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_bounties_v2 (
                    id VARCHAR(36) PRIMARY KEY,
                    creator_team VARCHAR(36) NOT NULL,
                    target_team VARCHAR(36) NOT NULL,
                    target_owner_id VARCHAR(36) NOT NULL,
                    target_owner_name VARCHAR(64) NOT NULL,
                    reward VARCHAR(48) NOT NULL,
                    created_by VARCHAR(36) NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL,
                    status VARCHAR(24) NOT NULL,
                    winner_team VARCHAR(36),
                    completion_transaction VARCHAR(36),
                    owner_change_policy VARCHAR(40) NOT NULL,
                    refund_transaction VARCHAR(36),
                    completed_at BIGINT
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_bounty_kill_cooldowns (
                    killer_id VARCHAR(36) NOT NULL,
                    victim_id VARCHAR(36) NOT NULL,
                    last_kill BIGINT NOT NULL,
                    PRIMARY KEY(killer_id,victim_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_definitions_v2 (
                    id VARCHAR(64) PRIMARY KEY,
                    ordinal_number INTEGER NOT NULL UNIQUE,
                    display_name VARCHAR(128) NOT NULL,
                    description VARCHAR(1024) NOT NULL,
                    tier VARCHAR(16) NOT NULL,
                    required_progress BIGINT NOT NULL,
                    xp_reward BIGINT NOT NULL,
                    bank_reward VARCHAR(48) NOT NULL,
                    required_integration VARCHAR(64) NOT NULL,
                    repeatable INTEGER NOT NULL,
                    enabled INTEGER NOT NULL,
                    progress_source VARCHAR(64) NOT NULL,
                    anti_farming_policy VARCHAR(64) NOT NULL,
                    unlock_level INTEGER NOT NULL,
                    prerequisite_policy VARCHAR(48) NOT NULL,
                    updated_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_progress_v2 (
                    team_id VARCHAR(36) NOT NULL,
                    challenge_id VARCHAR(64) NOT NULL,
                    cycle BIGINT NOT NULL,
                    progress BIGINT NOT NULL,
                    completed_at BIGINT,
                    claimed_at BIGINT,
                    claim_transaction_id VARCHAR(36),
                    revision BIGINT NOT NULL,
                    PRIMARY KEY(team_id,challenge_id,cycle),
                    UNIQUE(claim_transaction_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_claims (
                    transaction_id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    challenge_id VARCHAR(64) NOT NULL,
                    cycle BIGINT NOT NULL,
                    xp_reward BIGINT NOT NULL,
                    bank_reward VARCHAR(48) NOT NULL,
                    claimed_at BIGINT NOT NULL,
                    server_id VARCHAR(64) NOT NULL,
                    UNIQUE(team_id,challenge_id,cycle)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_events (
                    event_key VARCHAR(190) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    progress_source VARCHAR(64) NOT NULL,
                    amount BIGINT NOT NULL,
                    accepted_at BIGINT NOT NULL,
                    server_id VARCHAR(64) NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_unique_subjects (
                    team_id VARCHAR(36) NOT NULL,
                    challenge_id VARCHAR(64) NOT NULL,
                    cycle BIGINT NOT NULL,
                    subject_id VARCHAR(80) NOT NULL,
                    accepted_at BIGINT NOT NULL,
                    PRIMARY KEY(team_id,challenge_id,cycle,subject_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_kill_cooldowns (
                    team_id VARCHAR(36) NOT NULL,
                    victim_id VARCHAR(36) NOT NULL,
                    killer_id VARCHAR(36) NOT NULL,
                    last_kill_at BIGINT NOT NULL,
                    PRIMARY KEY(team_id,victim_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_placed_blocks (
                    world_id VARCHAR(36) NOT NULL,
                    block_x INTEGER NOT NULL,
                    block_y INTEGER NOT NULL,
                    block_z INTEGER NOT NULL,
                    player_id VARCHAR(36) NOT NULL,
                    placed_at BIGINT NOT NULL,
                    PRIMARY KEY(world_id,block_x,block_y,block_z)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_world_visits (
                    team_id VARCHAR(36) NOT NULL,
                    world_id VARCHAR(36) NOT NULL,
                    first_player_id VARCHAR(36) NOT NULL,
                    first_visit_at BIGINT NOT NULL,
                    PRIMARY KEY(team_id,world_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_challenge_deposit_state (
                    team_id VARCHAR(36) PRIMARY KEY,
                    high_water VARCHAR(48) NOT NULL,
                    revision BIGINT NOT NULL,
                    updated_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_seasons (
                    id VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(64) NOT NULL,
                    status VARCHAR(24) NOT NULL,
                    started_at BIGINT NOT NULL,
                    ended_at BIGINT
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_season_stats (
                    season_id VARCHAR(36) NOT NULL,
                    team_id VARCHAR(36) NOT NULL,
                    snapshot TEXT NOT NULL,
                    rank INTEGER,
                    PRIMARY KEY(season_id, team_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_limit_overrides (
                    team_id VARCHAR(36) NOT NULL,
                    limit_type VARCHAR(32) NOT NULL,
                    amount BIGINT NOT NULL,
                    PRIMARY KEY(team_id, limit_type)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_temporary_bonuses (
                    id VARCHAR(36) PRIMARY KEY,
                    team_id VARCHAR(36) NOT NULL,
                    limit_type VARCHAR(32) NOT NULL,
                    amount BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_team_settings (
                    team_id VARCHAR(36) NOT NULL,
                    setting_key VARCHAR(64) NOT NULL,
                    setting_value VARCHAR(256) NOT NULL,
                    PRIMARY KEY(team_id, setting_key)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_player_preferences (
                    player_id VARCHAR(36) NOT NULL,
                    preference_key VARCHAR(64) NOT NULL,
                    preference_value VARCHAR(256) NOT NULL,
                    PRIMARY KEY(player_id, preference_key)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_network_servers (
                    server_id VARCHAR(64) PRIMARY KEY,
                    plugin_version VARCHAR(32) NOT NULL,
                    protocol_version INTEGER NOT NULL,
                    last_heartbeat BIGINT NOT NULL,
                    available INTEGER NOT NULL
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_archived_teams (
                    team_id VARCHAR(36) PRIMARY KEY,
                    archived_at BIGINT NOT NULL,
                    purge_after BIGINT NOT NULL,
                    reason VARCHAR(256) NOT NULL,
                    snapshot TEXT NOT NULL,
                    restored_at BIGINT
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_migration_records (
                    provider VARCHAR(64) NOT NULL,
                    source_id VARCHAR(128) NOT NULL,
                    target_id VARCHAR(36) NOT NULL,
                    imported_at BIGINT NOT NULL,
                    PRIMARY KEY(provider, source_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_role_migration_backup (
                    player_id VARCHAR(36) NOT NULL,
                    team_id VARCHAR(36) NOT NULL,
                    role_id VARCHAR(36) NOT NULL,
                    role_name VARCHAR(48) NOT NULL,
                    role_weight INTEGER NOT NULL,
                    migrated_at BIGINT NOT NULL,
                    PRIMARY KEY(player_id, team_id)
                )
                """,
                """
                CREATE TABLE IF NOT EXISTS nt_role_permission_migration_backup (
                    role_id VARCHAR(36) NOT NULL,
                    permission VARCHAR(64) NOT NULL,
                    migrated_at BIGINT NOT NULL,
                    PRIMARY KEY(role_id, permission)
                )
                """);
        // Auto-commit is off for the whole run so every table, index, column and data change
        // commits together at the end or is rolled back on SQLException; the finally restores
        // auto-commit before the connection returns to the pool.
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) statement.execute(sql);
            // Indexes are looked up by name only, so changing the columns listed for an existing
            // index name has no effect on databases that already have that index.
            ensureIndex(connection, "idx_nt_members_team", "nt_team_members", "team_id", false);
            ensureIndex(connection, "idx_nt_invites_target_expiry", "nt_team_invites", "target_id,expires_at", false);
            ensureIndex(connection, "idx_nt_applications_team_status", "nt_team_applications", "team_id,status", false);
            ensureIndex(connection, "idx_nt_logs_team_time", "nt_team_logs", "team_id,created_at", false);
            ensureIndex(connection, "idx_nt_transactions_team_time", "nt_team_bank_transactions", "team_id,created_at", false);
            ensureIndex(connection, "idx_nt_relations_pair", "nt_team_relations", "team_low,team_high", false);
            // The only unique index here: each completion_transaction value may appear once among
            // bounties, while several rows may hold NULL on all four supported databases.
            ensureIndex(connection, "idx_nt_bounty_completion_tx", "nt_team_bounties_v2", "completion_transaction", true);
            ensureIndex(connection, "idx_nt_bounty_target_owner", "nt_team_bounties_v2", "target_owner_id,status,expires_at", false);
            ensureIndex(connection, "idx_nt_bounty_creator_status", "nt_team_bounties_v2", "creator_team,status,created_at", false);
            // These add columns that older nt_teams tables lack; on a newly created table they
            // already exist and nothing happens. They must come before the UPDATE and the colour
            // migration, which read these columns. color_id is added nullable, so old rows start
            // with NULL and are filled by migrateTeamColors.
            ensureColumn(connection, "nt_teams", "primary_owner_id", "VARCHAR(36)");
            ensureColumn(connection, "nt_teams", "team_pvp_enabled", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "nt_teams", "color_id", "VARCHAR(64)");
            // Backfills the primary owner from owner_id where it is NULL or empty, so the later
            // COALESCE(primary_owner_id,owner_id) reads see a value.
            statement.executeUpdate("UPDATE nt_teams SET primary_owner_id=owner_id WHERE primary_owner_id IS NULL OR primary_owner_id=''");
            // The palette is built from the current config, and only teams with a blank color_id
            // are changed.
            int migratedColors = migrateTeamColors(connection, TeamColorPalette.from(configs));
            if (migratedColors > 0) {
                plugin.getLogger().info("Migrated team color IDs for " + migratedColors + " team(s)");
            }
            // Fixed roles run before the bounty copy, so the owners copied into bounties are the
            // ones migrateFixedRoles may have just repaired through syncPrimaryOwner.
            migrateFixedRoles(connection);
            migrateBountiesV2(connection);
            // Recorded last and inside the same transaction, so the version row only changes if
            // every step above succeeded.
            updateSchemaVersion(connection, 4);
            connection.commit();
        } catch (SQLException error) {
            // Only SQLException leads to this rollback.
            connection.rollback();
            throw error;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Logs only when a column was actually added.
     */
    private void ensureColumn(Connection connection, String table, String column, String definition) throws SQLException {
        if (!addColumnIfMissing(connection, table, column, definition)) return;
        plugin.getLogger().info("Database migration added " + table + "." + column);
    }

    /**
     * Returns false when the table already has the column and true after adding it with ALTER
     * TABLE. JDBC metadata patterns match the stored case of a name, which differs between
     * databases, so the exact name and its upper-case form are both tried, and column names
     * compare ignoring case. Table, column and definition are joined into the SQL text as given,
     * not bound as parameters.
     */
    static boolean addColumnIfMissing(Connection connection, String table, String column, String definition)
            throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        for (String tablePattern : List.of(table, table.toUpperCase(Locale.ROOT))) {
            // A null schema and a null column pattern select every column of the table in any
            // schema of the connection's current catalog.
            try (ResultSet columns = metadata.getColumns(connection.getCatalog(), null, tablePattern, null)) {
                while (columns.next()) {
                    if (column.equalsIgnoreCase(columns.getString("COLUMN_NAME"))) return false;
                }
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        return true;
    }

    /**
     * Creates the index only when no index of that name exists on the table, checked in both name
     * cases as in addColumnIfMissing; columns is a comma list placed inside the parentheses as
     * given.
     */
    private void ensureIndex(Connection connection, String index, String table, String columns, boolean unique) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        for (String tablePattern : List.of(table, table.toUpperCase(Locale.ROOT))) {
            // unique=false asks for every index, not only unique ones, and approximate=false asks
            // for exact results.
            try (ResultSet values = metadata.getIndexInfo(connection.getCatalog(), null, tablePattern, false, false)) {
                while (values.next()) {
                    if (index.equalsIgnoreCase(values.getString("INDEX_NAME"))) return;
                }
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + index + " ON " + table + "(" + columns + ")");
        }
    }

    /**
     * Gives each team whose color_id is null or blank a palette ID matched from its stored hex
     * colour, or the palette default when none matches, and rewrites color to that entry's hex.
     * All rows are read before any update. The result counts batched statements not reported as
     * EXECUTE_FAILED, not rows, so a statement that matched no row still adds one.
     */
    static int migrateTeamColors(Connection connection, TeamColorPalette palette) throws SQLException {
        List<TeamColorMigration> migrations = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT id,color,color_id FROM nt_teams")) {
            while (result.next()) {
                String current = result.getString(3);
                // Teams that already have a colour ID are left alone, which is why a second run
                // returns 0.
                if (current != null && !current.isBlank()) continue;
                String id = palette.idForHex(result.getString(2)).orElse(palette.defaultId());
                migrations.add(new TeamColorMigration(result.getString(1), id, palette.resolve(id).hex()));
            }
        }
        if (migrations.isEmpty()) return 0;
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE nt_teams SET color_id=?,color=? WHERE id=? AND (color_id IS NULL OR color_id='')")) {
            for (TeamColorMigration migration : migrations) {
                update.setString(1, migration.colorId());
                update.setString(2, migration.hex());
                update.setString(3, migration.teamId());
                update.addBatch();
            }
            int changed = 0;
            for (int result : update.executeBatch()) if (result != Statement.EXECUTE_FAILED) changed++;
            return changed;
        }
    }

    /**
     * Copies legacy bounty rows into nt_team_bounties_v2, skipping any id already there, so a
     * rerun adds nothing. The inner joins drop legacy bounties whose creator or target team row no
     * longer exists, and legacy rows stay in place. Each copy targets the target team's current
     * owner and records the creator team's owner as created_by.
     */
    private void migrateBountiesV2(Connection connection) throws SQLException {
        List<LegacyBounty> legacy = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("""
                SELECT b.id,b.creator_team,b.target_team,b.reward,b.created_at,b.expires_at,b.status,b.winner_team,
                       COALESCE(target.primary_owner_id,target.owner_id),
                       COALESCE(creator.primary_owner_id,creator.owner_id)
                FROM nt_team_bounties b
                JOIN nt_teams target ON target.id=b.target_team
                JOIN nt_teams creator ON creator.id=b.creator_team
                """)) {
            while (result.next()) {
                legacy.add(new LegacyBounty(
                        result.getString(1), result.getString(2), result.getString(3), result.getString(4),
                        result.getLong(5), result.getLong(6), result.getString(7), result.getString(8),
                        result.getString(9), result.getString(10)));
            }
        }
        // Every copied row gets the same policy from bounties.yml, CANCEL_AND_REFUND when the key
        // is absent.
        String policy = configs.get("bounties.yml").getString("owner-change-policy", "CANCEL_AND_REFUND");
        int migrated = 0;
        for (LegacyBounty value : legacy) {
            // An id already present in the new table counts as done and is not added to the
            // migrated count.
            try (PreparedStatement exists = connection.prepareStatement(
                    "SELECT 1 FROM nt_team_bounties_v2 WHERE id=?")) {
                exists.setString(1, value.id());
                try (ResultSet row = exists.executeQuery()) {
                    if (row.next()) continue;
                }
            }
            // Known statuses are kept upper-cased, e.g. "active" becomes ACTIVE; null, empty or
            // any other value, e.g. "PAID", becomes CANCELLED.
            String status = switch (value.status() == null ? "" : value.status().toUpperCase(Locale.ROOT)) {
                case "ACTIVE", "COMPLETED", "CANCELLED", "EXPIRED" -> value.status().toUpperCase(Locale.ROOT);
                default -> "CANCELLED";
            };
            // Completed rows get a fresh random transaction id, which keeps them distinct under
            // the unique index on completion_transaction; other statuses store NULL.
            String completionTransaction = status.equals("COMPLETED") ? UUID.randomUUID().toString() : null;
            // Non-active rows get an end time clamped between creation and expiry: created 1000,
            // expires 5000 and now 3000 give max(1000, min(3000, 5000)) = 3000; now 9000 gives
            // 5000; expiry 500 before creation 1000 gives 1000.
            Long completedAt = status.equals("ACTIVE") ? null
                    : Math.max(value.createdAt(), Math.min(System.currentTimeMillis(), value.expiresAt()));
            try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO nt_team_bounties_v2(id,creator_team,target_team,target_owner_id,target_owner_name,reward,created_by,
                created_at,expires_at,status,winner_team,completion_transaction,owner_change_policy,refund_transaction,completed_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,NULL,?)
                """)) {
                insert.setString(1, value.id());
                insert.setString(2, value.creatorTeam());
                insert.setString(3, value.targetTeam());
                insert.setString(4, value.targetOwner());
                // The owner UUID string also fills target_owner_name, as nt_team_bounties holds no
                // owner name.
                insert.setString(5, value.targetOwner());
                insert.setString(6, value.reward());
                insert.setString(7, value.creatorOwner());
                insert.setLong(8, value.createdAt());
                insert.setLong(9, value.expiresAt());
                insert.setString(10, status);
                insert.setString(11, value.winnerTeam());
                insert.setString(12, completionTransaction);
                insert.setString(13, policy);
                // setNull with BIGINT is used for ACTIVE rows because setLong cannot take null.
                if (completedAt == null) insert.setNull(14, Types.BIGINT);
                else insert.setLong(14, completedAt);
                insert.executeUpdate();
            }
            migrated++;
        }
        if (migrated > 0) {
            plugin.getLogger().info("Migrated " + migrated + " legacy bounty record(s) into owner-targeted bounty storage");
        }
    }

    /**
     * MAX over an empty table yields NULL, which getInt reads as 0, so a fresh table gets an
     * insert; a lower stored version, e.g. 3, is raised to 4 on every row below 4; an equal or
     * higher version is left alone, so this never lowers the version.
     */
    private void updateSchemaVersion(Connection connection, int version) throws SQLException {
        int current = 0;
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT MAX(version) FROM nt_schema_version")) {
            if (result.next()) current = result.getInt(1);
        }
        if (current == 0) {
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO nt_schema_version(version, installed_at) VALUES(?,?)")) {
                insert.setInt(1, version);
                insert.setLong(2, System.currentTimeMillis());
                insert.executeUpdate();
            }
        } else if (current < version) {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE nt_schema_version SET version=?,installed_at=? WHERE version<?")) {
                update.setInt(1, version);
                update.setLong(2, System.currentTimeMillis());
                update.setInt(3, version);
                update.executeUpdate();
            }
        }
    }

    /**
     * Moves every team onto the fixed roles: ensures their role rows, backs up each member's old
     * role, lets FixedRoleMigrationPolicy pick a fixed role per member under the owner and admin
     * caps, writes those roles and the primary owner back, and logs the policy's warnings.
     * Archived teams instead have their archived membership snapshot rewritten.
     */
    private void migrateFixedRoles(Connection connection) throws SQLException {
        // Caps are read from the main config with roles.yml as the fallback default, then clamped:
        // owners to 1..2 and admins to 0..3, e.g. 5 owners becomes 2, 0 owners becomes 1, -1
        // admins becomes 0.
        int maximumOwners = Math.max(1, Math.min(2, configs.main().getInt("team-roles.maximum-owners",
                configs.get("roles.yml").getInt("team-roles.maximum-owners", 2))));
        int maximumAdmins = Math.max(0, Math.min(3, configs.main().getInt("team-roles.maximum-admins",
                configs.get("roles.yml").getInt("team-roles.maximum-admins", 3))));
        Map<FixedTeamRole, RoleSeed> seeds = fixedRoleSeeds();
        // All team rows are read into a list before any update, so this result set is closed
        // before other statements run on the connection. A non-UUID id or owner throws
        // IllegalArgumentException and stops the migration.
        List<TeamOwner> teams = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT id,COALESCE(primary_owner_id,owner_id),archived FROM nt_teams")) {
            while (result.next()) {
                teams.add(new TeamOwner(UUID.fromString(result.getString(1)), UUID.fromString(result.getString(2)),
                        result.getInt(3) != 0));
            }
        }
        for (TeamOwner team : teams) {
            Map<FixedTeamRole, UUID> roleIds = ensureFixedRoles(connection, team.teamId(), seeds);
            // Archived teams still get fixed role rows above, but their memberships come from the
            // archive snapshot instead of nt_team_members.
            if (team.archived()) {
                migrateArchivedSnapshot(connection, team, roleIds, maximumOwners, maximumAdmins);
                continue;
            }
            UUID primaryOwner = team.primaryOwner();
            List<FixedRoleMigrationPolicy.LegacyMember> members = readLegacyMembers(connection, team.teamId());
            // readLegacyMembers joins on nt_team_roles, so a primary owner whose role row is gone
            // counts as absent here.
            boolean primaryPresent = false;
            for (FixedRoleMigrationPolicy.LegacyMember member : members) {
                if (member.playerId().equals(primaryOwner)) {
                    primaryPresent = true;
                    break;
                }
            }
            if (!primaryPresent) {
                primaryOwner = repairMissingPrimaryOwner(connection, team, roleIds.get(FixedTeamRole.OWNER), members);
                // Reread so that a membership inserted by the repair appears in the list used
                // below.
                members = readLegacyMembers(connection, team.teamId());
            }
            // null means no owner could be recovered; that team is skipped and its members keep
            // their old roles.
            if (primaryOwner == null) continue;
            // Backups are taken before the role update so they hold the pre-migration role_id; an
            // existing backup is kept, so later runs don't replace the first one.
            for (FixedRoleMigrationPolicy.LegacyMember member : members) {
                backupLegacyRole(connection, team.teamId(), member);
            }
            FixedRoleMigrationPolicy.Result result = FixedRoleMigrationPolicy.migrate(
                    members,
                    primaryOwner,
                    maximumOwners,
                    maximumAdmins);
            // One batched update per team; an assigned player without a matching membership row in
            // this team updates nothing.
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE nt_team_members SET role_id=? WHERE player_id=? AND team_id=?")) {
                for (Map.Entry<UUID, FixedTeamRole> assignment : result.assignments().entrySet()) {
                    update.setString(1, roleIds.get(assignment.getValue()).toString());
                    update.setString(2, assignment.getKey().toString());
                    update.setString(3, team.teamId().toString());
                    update.addBatch();
                }
                update.executeBatch();
            }
            // Writes the possibly repaired primary owner into both owner columns.
            syncPrimaryOwner(connection, team.teamId(), primaryOwner);
            for (String warning : result.warnings()) writeMigrationWarning(connection, team.teamId(), warning);
        }
    }

    /**
     * Rewrites the team's unrestored archive snapshot so each stored role id points at a fixed
     * role id. The snapshot is a comma list of player=role UUID pairs, e.g. "p1=r1,p2=r2", and
     * entries get join orders 0, 1, and so on in list order. A malformed entry or id logs one
     * warning and returns without rewriting, though backups for earlier entries are already
     * written.
     */
    private void migrateArchivedSnapshot(Connection connection, TeamOwner team, Map<FixedTeamRole, UUID> roleIds,
                                         int maximumOwners, int maximumAdmins) throws SQLException {
        String snapshot;
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT snapshot FROM nt_archived_teams WHERE team_id=? AND restored_at IS NULL")) {
            query.setString(1, team.teamId().toString());
            try (ResultSet result = query.executeQuery()) {
                // No unrestored archive row means there is nothing to rewrite.
                if (!result.next()) return;
                snapshot = result.getString(1);
            }
        }
        if (snapshot == null || snapshot.isBlank()) return;
        List<FixedRoleMigrationPolicy.LegacyMember> members = new ArrayList<>();
        long joinOrder = 0L;
        for (String entry : snapshot.split(",")) {
            // The limit of 2 keeps everything after the first "=" in the role part, so a second
            // "=" ends up in a string that fails UUID parsing.
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                writeMigrationWarning(connection, team.teamId(), "Archived membership snapshot contains an invalid entry");
                return;
            }
            UUID playerId;
            UUID roleId;
            try {
                playerId = UUID.fromString(parts[0]);
                roleId = UUID.fromString(parts[1]);
            } catch (IllegalArgumentException error) {
                writeMigrationWarning(connection, team.teamId(), "Archived membership snapshot contains an invalid identifier");
                return;
            }
            // A role id no longer found in nt_team_roles is treated as MEMBER with weight 0.
            String roleName = "MEMBER";
            int roleWeight = 0;
            try (PreparedStatement role = connection.prepareStatement(
                    "SELECT name,weight FROM nt_team_roles WHERE id=?")) {
                role.setString(1, roleId.toString());
                try (ResultSet result = role.executeQuery()) {
                    if (result.next()) {
                        roleName = result.getString(1);
                        roleWeight = result.getInt(2);
                    }
                }
            }
            // This overload takes the role id from the snapshot rather than reading it from
            // nt_team_members.
            backupLegacyRole(connection, team.teamId(), playerId, roleId, roleName, roleWeight);
            members.add(new FixedRoleMigrationPolicy.LegacyMember(playerId, roleName, roleWeight, joinOrder++));
        }
        FixedRoleMigrationPolicy.Result result = FixedRoleMigrationPolicy.migrate(
                members,
                team.primaryOwner(),
                maximumOwners,
                maximumAdmins);
        // Entries are rebuilt in the original order, each player mapped to the id of the fixed
        // role the policy assigned.
        List<String> entries = new ArrayList<>();
        for (FixedRoleMigrationPolicy.LegacyMember member : members) {
            entries.add(member.playerId() + "=" + roleIds.get(result.assignments().get(member.playerId())));
        }
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE nt_archived_teams SET snapshot=? WHERE team_id=? AND restored_at IS NULL")) {
            update.setString(1, String.join(",", entries));
            update.setString(2, team.teamId().toString());
            update.executeUpdate();
        }
        for (String warning : result.warnings()) writeMigrationWarning(connection, team.teamId(), warning);
    }

    /**
     * Builds the icon, colour, default flag and permission set of each fixed role. Permissions
     * come from FixedRolePermissions; the admin options are read from roles.yml, except team PvP
     * toggling, which is read from the main config. Of the three seeds, only MEMBER is the default
     * role.
     */
    private Map<FixedTeamRole, RoleSeed> fixedRoleSeeds() {
        FileConfiguration roles = configs.get("roles.yml");
        FixedRolePermissions.AdminOptions admin = new FixedRolePermissions.AdminOptions(
                roles.getBoolean("team-roles.admin-permissions.delete-homes", false),
                roles.getBoolean("team-roles.admin-permissions.delete-warps", false),
                roles.getBoolean("team-roles.admin-permissions.withdraw-bank", false),
                roles.getBoolean("team-roles.admin-permissions.create-bounties", false),
                configs.main().getBoolean("team-pvp.admin-can-toggle", false));
        Map<FixedTeamRole, RoleSeed> values = new EnumMap<>(FixedTeamRole.class);
        values.put(FixedTeamRole.OWNER, new RoleSeed("NETHER_STAR", "#9D4EDD", false,
                FixedRolePermissions.forRole(FixedTeamRole.OWNER, admin)));
        values.put(FixedTeamRole.ADMIN, new RoleSeed("DIAMOND_SWORD", "#C77DFF", false,
                FixedRolePermissions.forRole(FixedTeamRole.ADMIN, admin)));
        values.put(FixedTeamRole.MEMBER, new RoleSeed("PLAYER_HEAD", "#F4F4F4", true,
                FixedRolePermissions.forRole(FixedTeamRole.MEMBER, admin)));
        return values;
    }

    /**
     * Returns the role id of each fixed role of a team, creating missing role rows. Existing rows
     * are matched by FixedTeamRole.canonical on their name; names it rejects are skipped, and when
     * two rows match one fixed role the first row returned wins. All team roles are then reset to
     * non-default and non-system before the fixed ones are synced back, so only fixed roles end up
     * as system roles.
     */
    private Map<FixedTeamRole, UUID> ensureFixedRoles(Connection connection, UUID teamId,
                                                      Map<FixedTeamRole, RoleSeed> seeds) throws SQLException {
        Map<FixedTeamRole, UUID> roleIds = new EnumMap<>(FixedTeamRole.class);
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT id,name FROM nt_team_roles WHERE team_id=?")) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    try {
                        FixedTeamRole role = FixedTeamRole.canonical(result.getString(2));
                        roleIds.putIfAbsent(role, UUID.fromString(result.getString(1)));
                    } catch (IllegalArgumentException ignored) {
                        // Roles that do not map to a fixed role are skipped.
                    }
                }
            }
        }
        for (FixedTeamRole fixed : FixedTeamRole.values()) {
            // A fixed role with no matching row gets a new random id here; roleExists is false for
            // it, so the row is inserted with is_system=1 and a daily withdrawal of 0.00.
            UUID roleId = roleIds.computeIfAbsent(fixed, ignored -> UUID.randomUUID());
            if (!roleExists(connection, roleId)) {
                try (PreparedStatement insert = connection.prepareStatement("""
                        INSERT INTO nt_team_roles(id,team_id,name,weight,icon,color,is_default,is_system,daily_withdrawal)
                        VALUES(?,?,?,?,?,?,?,?,?)
                        """)) {
                    RoleSeed seed = seeds.get(fixed);
                    insert.setString(1, roleId.toString());
                    insert.setString(2, teamId.toString());
                    insert.setString(3, fixed.name());
                    insert.setInt(4, fixed.weight());
                    insert.setString(5, seed.icon());
                    insert.setString(6, seed.color());
                    insert.setInt(7, seed.defaultRole() ? 1 : 0);
                    insert.setInt(8, 1);
                    insert.setString(9, "0.00");
                    insert.executeUpdate();
                }
            }
        }
        // The reset must come before the sync; run after it, it would clear the flags the sync has
        // just set on the fixed roles.
        try (PreparedStatement reset = connection.prepareStatement(
                "UPDATE nt_team_roles SET is_default=0,is_system=0 WHERE team_id=?")) {
            reset.setString(1, teamId.toString());
            reset.executeUpdate();
        }
        for (FixedTeamRole fixed : FixedTeamRole.values()) {
            syncFixedRole(connection, roleIds.get(fixed), fixed, seeds.get(fixed));
        }
        return roleIds;
    }

    /**
     * True when any role row has this id, whatever its team.
     */
    private boolean roleExists(Connection connection, UUID roleId) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM nt_team_roles WHERE id=?")) {
            query.setString(1, roleId.toString());
            try (ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * Forces the role row to its fixed name, weight and seed look, and replaces its permissions
     * with the seed set. Old permissions are backed up before the delete, which would otherwise
     * lose them. This runs on every migration, so edits to these roles are overwritten each time
     * initialize runs.
     */
    private void syncFixedRole(Connection connection, UUID roleId, FixedTeamRole role, RoleSeed seed)
            throws SQLException {
        try (PreparedStatement update = connection.prepareStatement("""
                UPDATE nt_team_roles
                SET name=?,weight=?,icon=?,color=?,is_default=?,is_system=1,daily_withdrawal=?
                WHERE id=?
                """)) {
            // Writing role.name() also renames a row that canonical matched under another spelling
            // to the fixed name.
            update.setString(1, role.name());
            update.setInt(2, role.weight());
            update.setString(3, seed.icon());
            update.setString(4, seed.color());
            update.setInt(5, seed.defaultRole() ? 1 : 0);
            update.setString(6, "0.00");
            update.setString(7, roleId.toString());
            update.executeUpdate();
        }
        backupRolePermissions(connection, roleId);
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM nt_team_role_permissions WHERE role_id=?")) {
            delete.setString(1, roleId.toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO nt_team_role_permissions(role_id,permission) VALUES(?,?)")) {
            // Inserted as one batch from the seed set, with each permission stored as its enum
            // name.
            for (TeamRolePermission permission : seed.permissions()) {
                insert.setString(1, roleId.toString());
                insert.setString(2, permission.name());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Copies the role's current permissions into the backup table, skipping role and permission
     * pairs already stored, so repeated runs add no duplicates and keep the first migrated_at.
     */
    private void backupRolePermissions(Connection connection, UUID roleId) throws SQLException {
        List<String> permissions = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT permission FROM nt_team_role_permissions WHERE role_id=?")) {
            query.setString(1, roleId.toString());
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) permissions.add(result.getString(1));
            }
        }
        for (String permission : permissions) {
            try (PreparedStatement exists = connection.prepareStatement(
                    "SELECT 1 FROM nt_role_permission_migration_backup WHERE role_id=? AND permission=?")) {
                exists.setString(1, roleId.toString());
                exists.setString(2, permission);
                try (ResultSet result = exists.executeQuery()) {
                    if (result.next()) continue;
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO nt_role_permission_migration_backup(role_id,permission,migrated_at) VALUES(?,?,?)")) {
                insert.setString(1, roleId.toString());
                insert.setString(2, permission);
                insert.setLong(3, System.currentTimeMillis());
                insert.executeUpdate();
            }
        }
    }

    /**
     * Lists a team's members with their current role name and weight, using joined_at as join
     * order. The inner join leaves out members whose role_id matches no role row, and a non-UUID
     * player_id throws IllegalArgumentException.
     */
    private List<FixedRoleMigrationPolicy.LegacyMember> readLegacyMembers(Connection connection, UUID teamId)
            throws SQLException {
        List<FixedRoleMigrationPolicy.LegacyMember> members = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement("""
                SELECT m.player_id,r.name,r.weight,m.joined_at
                FROM nt_team_members m
                JOIN nt_team_roles r ON r.id=m.role_id
                WHERE m.team_id=?
                """)) {
            query.setString(1, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    members.add(new FixedRoleMigrationPolicy.LegacyMember(
                            UUID.fromString(result.getString(1)),
                            result.getString(2),
                            result.getInt(3),
                            result.getLong(4)));
                }
            }
        }
        return members;
    }

    /**
     * Saves a member's current role id, name and weight once per player and team; if a backup
     * already exists or the player has no membership row in that team, nothing is written.
     */
    private void backupLegacyRole(Connection connection, UUID teamId,
                                  FixedRoleMigrationPolicy.LegacyMember member) throws SQLException {
        try (PreparedStatement exists = connection.prepareStatement(
                "SELECT 1 FROM nt_role_migration_backup WHERE player_id=? AND team_id=?")) {
            exists.setString(1, member.playerId().toString());
            exists.setString(2, teamId.toString());
            try (ResultSet result = exists.executeQuery()) {
                if (result.next()) return;
            }
        }
        String roleId = null;
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT m.role_id FROM nt_team_members m WHERE m.player_id=? AND m.team_id=?")) {
            query.setString(1, member.playerId().toString());
            query.setString(2, teamId.toString());
            try (ResultSet result = query.executeQuery()) {
                if (result.next()) roleId = result.getString(1);
            }
        }
        if (roleId == null) return;
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO nt_role_migration_backup(player_id,team_id,role_id,role_name,role_weight,migrated_at)
                VALUES(?,?,?,?,?,?)
                """)) {
            insert.setString(1, member.playerId().toString());
            insert.setString(2, teamId.toString());
            insert.setString(3, roleId);
            insert.setString(4, member.roleName());
            insert.setInt(5, member.weight());
            insert.setLong(6, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /**
     * The same once-only backup, but with the role id given by the caller instead of read from
     * nt_team_members.
     */
    private void backupLegacyRole(Connection connection, UUID teamId, UUID playerId, UUID roleId,
                                  String roleName, int roleWeight) throws SQLException {
        try (PreparedStatement exists = connection.prepareStatement(
                "SELECT 1 FROM nt_role_migration_backup WHERE player_id=? AND team_id=?")) {
            exists.setString(1, playerId.toString());
            exists.setString(2, teamId.toString());
            try (ResultSet result = exists.executeQuery()) {
                if (result.next()) return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO nt_role_migration_backup(player_id,team_id,role_id,role_name,role_weight,migrated_at)
                VALUES(?,?,?,?,?,?)
                """)) {
            insert.setString(1, playerId.toString());
            insert.setString(2, teamId.toString());
            insert.setString(3, roleId.toString());
            insert.setString(4, roleName);
            insert.setInt(5, roleWeight);
            insert.setLong(6, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /**
     * Called when the primary owner is not among the team's listed members. If the owner has no
     * membership row at all, they are added to this team with the OWNER role, a history row is
     * written and the owner is returned. Otherwise the member with the highest role weight becomes
     * primary owner; with no members, null is returned and the caller skips the team.
     */
    private UUID repairMissingPrimaryOwner(Connection connection, TeamOwner team, UUID ownerRoleId,
                                           List<FixedRoleMigrationPolicy.LegacyMember> members) throws SQLException {
        // player_id is the primary key of nt_team_members, so this finds at most one row,
        // whichever team it belongs to.
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT team_id FROM nt_team_members WHERE player_id=?")) {
            query.setString(1, team.primaryOwner().toString());
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    long now = System.currentTimeMillis();
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO nt_team_members(player_id,team_id,role_id,joined_at,last_seen,note) VALUES(?,?,?,?,?,?)")) {
                        insert.setString(1, team.primaryOwner().toString());
                        insert.setString(2, team.teamId().toString());
                        insert.setString(3, ownerRoleId.toString());
                        insert.setLong(4, now);
                        insert.setLong(5, now);
                        insert.setString(6, "Recovered by fixed-role migration");
                        insert.executeUpdate();
                    }
                    try (PreparedStatement history = connection.prepareStatement("""
                            INSERT INTO nt_team_membership_history(id,player_id,team_id,joined_at,left_at,reason)
                            VALUES(?,?,?,?,?,?)
                            """)) {
                        history.setString(1, UUID.randomUUID().toString());
                        history.setString(2, team.primaryOwner().toString());
                        history.setString(3, team.teamId().toString());
                        history.setLong(4, now);
                        // left_at stays NULL for the recovered membership.
                        history.setObject(5, null);
                        history.setString(6, "ROLE_MIGRATION_OWNER_RECOVERY");
                        history.executeUpdate();
                    }
                    writeMigrationWarning(connection, team.teamId(), "Primary owner membership was missing and was restored");
                    return team.primaryOwner();
                }
            }
        }
        if (!members.isEmpty()) {
            // Stream.max keeps the earlier element on equal weights, e.g. weights 100, 100, 0 pick
            // the first member with 100.
            UUID replacement = members.stream()
                    .max(Comparator.comparingInt(FixedRoleMigrationPolicy.LegacyMember::weight))
                    .orElseThrow().playerId();
            syncPrimaryOwner(connection, team.teamId(), replacement);
            writeMigrationWarning(connection, team.teamId(), "Primary owner belonged to another team; highest-ranked existing member became primary owner");
            return replacement;
        }
        writeMigrationWarning(connection, team.teamId(), "Active team has no recoverable owner membership");
        return null;
    }

    /**
     * Sets owner_id and primary_owner_id to the same player.
     */
    private void syncPrimaryOwner(Connection connection, UUID teamId, UUID owner) throws SQLException {
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE nt_teams SET owner_id=?,primary_owner_id=? WHERE id=?")) {
            update.setString(1, owner.toString());
            update.setString(2, owner.toString());
            update.setString(3, teamId.toString());
            update.executeUpdate();
        }
    }

    /**
     * Logs the warning and stores it as an ADMIN_ONLY team log entry with no actor or target;
     * server_id comes from the main config, survival-1 when unset, and the text is placed in the
     * metadata string between "{warning=" and "}".
     */
    private void writeMigrationWarning(Connection connection, UUID teamId, String warning) throws SQLException {
        plugin.getLogger().warning("Fixed-role migration for team " + teamId + ": " + warning);
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO nt_team_logs(id,team_id,actor_id,target_id,category,action_type,server_id,created_at,message_key,metadata,visibility)
                VALUES(?,?,?,?,?,?,?,?,?,?,?)
                """)) {
            insert.setString(1, UUID.randomUUID().toString());
            insert.setString(2, teamId.toString());
            insert.setString(3, null);
            insert.setString(4, null);
            insert.setString(5, "MIGRATION");
            insert.setString(6, "ROLE_MIGRATION_WARNING");
            insert.setString(7, configs.main().getString("server-id", "survival-1"));
            insert.setLong(8, System.currentTimeMillis());
            insert.setString(9, "migration.roles.warning");
            insert.setString(10, "{warning=" + warning + "}");
            insert.setString(11, "ADMIN_ONLY");
            insert.executeUpdate();
        }
    }

    /**
     * Team id, effective primary owner (primary_owner_id, else owner_id) and archived flag, as
     * read by migrateFixedRoles.
     */
    private record TeamOwner(UUID teamId, UUID primaryOwner, boolean archived) {}

    /**
     * Seed values that ensureFixedRoles and syncFixedRole write onto each fixed role row.
     */
    private record RoleSeed(String icon, String color, boolean defaultRole, Set<TeamRolePermission> permissions) {
    }

    /**
     * One joined legacy bounty row; targetOwner and creatorOwner are the effective owners of the
     * target and creator teams.
     */
    private record LegacyBounty(String id, String creatorTeam, String targetTeam, String reward,
                                long createdAt, long expiresAt, String status, String winnerTeam,
                                String targetOwner, String creatorOwner) {
    }

    /**
     * Pending colour change for one team, collected before the batch update.
     */
    private record TeamColorMigration(String teamId, String colorId, String hex) {
    }

    /**
     * Lets supply and transaction take lambdas that throw SQLException.
     */
    @FunctionalInterface
    public interface SqlFunction<T, R> {
        R apply(T input) throws SQLException;
    }

    /**
     * Runs the operation on the executor with a pooled connection that is closed, returning it to
     * the pool, when it ends. SQLException is stored as lastError and rethrown as
     * StorageException, while a RuntimeException passes through unrecorded. Count and elapsed time
     * are added in finally, so failures count too, including a call before initialize, which fails
     * with IllegalStateException.
     */
    public <T> CompletableFuture<T> supply(SqlFunction<Connection, T> operation) {
        return CompletableFuture.supplyAsync(() -> {
            long start = System.nanoTime();
            try (Connection connection = requireDataSource().getConnection()) {
                return operation.apply(connection);
            } catch (SQLException error) {
                lastError = error;
                throw new StorageException("Database operation failed", error);
            } finally {
                queryCount.incrementAndGet();
                totalLatencyNanos.addAndGet(System.nanoTime() - start);
            }
        }, executor);
    }

    /**
     * Runs the operation on the caller's connection with auto-commit off, commits on success,
     * rolls back on SQLException or RuntimeException, then restores the earlier auto-commit
     * setting. Called inside another transaction on the same connection, its commit also commits
     * the outer work done so far.
     */
    public <T> T transaction(Connection connection, SqlFunction<Connection, T> operation) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = operation.apply(connection);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException error) {
            connection.rollback();
            throw error;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    public Dialect dialect() {
        return dialect;
    }

    /**
     * False before initialize, after close, or once any error has been recorded.
     */
    public boolean healthy() {
        return dataSource != null && !dataSource.isClosed() && lastError == null;
    }

    public Throwable lastError() {
        return lastError;
    }

    public long queryCount() {
        return queryCount.get();
    }

    /**
     * Integer mean: 30,000,000 ns over 3 queries gives 10 ms; with no queries it returns zero
     * instead of dividing by zero.
     */
    public Duration averageLatency() {
        long count = queryCount.get();
        return count == 0 ? Duration.ZERO : Duration.ofNanos(totalLatencyNanos.get() / count);
    }

    /**
     * Read from Hikari's pool MXBean; 0 before initialize.
     */
    public int activeConnections() {
        return dataSource == null ? 0 : dataSource.getHikariPoolMXBean().getActiveConnections();
    }

    /**
     * Counts threads waiting for a free pooled connection; 0 before initialize.
     */
    public int pendingConnections() {
        return dataSource == null ? 0 : dataSource.getHikariPoolMXBean().getThreadsAwaitingConnection();
    }

    /**
     * Reads the volatile field once so the null check and the return see the same pool.
     */
    private HikariDataSource requireDataSource() {
        HikariDataSource value = dataSource;
        if (value == null) throw new IllegalStateException("Database is not initialized");
        return value;
    }

    @Override
    public void close() {
        HikariDataSource value = dataSource;
        if (value != null) value.close();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * Names must match the database.yml type value after upper-casing.
     */
    public enum Dialect { SQLITE, MARIADB, MYSQL, POSTGRESQL }

    /**
     * Unchecked, so it can leave the supply lambda; callers using join() see it wrapped in a
     * CompletionException.
     */
    public static final class StorageException extends RuntimeException {
        public StorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
