/*
 * Implements the whole team API on one object over SQL tables: teams, membership, invites and
 * applications, the fixed OWNER/ADMIN/MEMBER roles, bank, homes and warps, relations, settings,
 * limits, vault leases, archive and restore, and admin overrides. Each public operation checks
 * what it can up front, then hands its work to database.supply, usually wrapped in
 * database.transaction so reads and writes share one connection. Inside, most player actions
 * resolve the caller with requireMember, check a role permission row, apply domain rules, write,
 * and append an nt_team_logs row. Rule failures are ServiceException, returned at once through
 * failed stages or thrown inside the database work. All operations share the config values, the
 * limit cache, the colour palette and the external limit provider.
 */
package dev.elmetro.nexorateams.paper.service;

import dev.elmetro.nexorateams.api.NexoraTeamsAPI;
import dev.elmetro.nexorateams.api.TeamBankService;
import dev.elmetro.nexorateams.api.TeamChallengeService;
import dev.elmetro.nexorateams.api.TeamHomeService;
import dev.elmetro.nexorateams.api.TeamLimitService;
import dev.elmetro.nexorateams.api.TeamQueryService;
import dev.elmetro.nexorateams.api.TeamRelationService;
import dev.elmetro.nexorateams.api.TeamRoleService;
import dev.elmetro.nexorateams.api.TeamService;
import dev.elmetro.nexorateams.api.TeamWarpService;
import dev.elmetro.nexorateams.api.model.BankTransactionView;
import dev.elmetro.nexorateams.api.model.FixedTeamRole;
import dev.elmetro.nexorateams.api.model.LimitType;
import dev.elmetro.nexorateams.api.model.MemberLimitMode;
import dev.elmetro.nexorateams.api.model.MemberView;
import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.api.model.RelationType;
import dev.elmetro.nexorateams.api.model.RoleView;
import dev.elmetro.nexorateams.api.model.TeamLocationView;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.api.model.TransactionType;
import dev.elmetro.nexorateams.core.limit.LimitResolver;
import dev.elmetro.nexorateams.core.limit.MemberLimitPolicy;
import dev.elmetro.nexorateams.core.role.FixedRolePermissions;
import dev.elmetro.nexorateams.core.role.RolePolicy;
import dev.elmetro.nexorateams.core.validation.TeamNameNormalizer;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.config.TeamColorPalette;
import dev.elmetro.nexorateams.paper.storage.DatabaseManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Every facet accessor below returns this same instance. All facets therefore share its
 * configuration, limit cache and palette, and a caller holding the bank or limit facet reaches the
 * same object the team and role operations use.
 */
public final class NexoraService implements NexoraTeamsAPI, TeamService, TeamQueryService, TeamBankService, TeamRelationService, TeamHomeService, TeamWarpService, TeamRoleService, TeamLimitService {
    private final DatabaseManager database;
    private final ConfigManager configs;
    private final String version;
    private final String serverId;
    private final int minName;
    private final int maxName;
    private final int minTag;
    private final int maxTag;
    private final int similarityDistance;
    private final int moneyScale;
    private final long inviteMillis;
    private final long applicationMillis;
    private final int maximumOwners;
    private final int maximumAdmins;
    private final MemberLimitMode memberLimitMode;
    private final boolean defaultTeamPvp;
    /**
     * Volatile so reloadTeamColors can swap in a new palette while database work reads it; each
     * reader sees either the old palette or the new one whole. readTeam resolves every team's
     * colour through it at read time, so a reload changes how existing teams are shown without
     * touching their rows.
     */
    private volatile TeamColorPalette teamColors;
    private final Set<String> blockedWords;
    /**
     * The constructor gives both maps an entry for every LimitType, and after that they are only
     * read. defaults feeds the configured base into LimitResolver. hardCaps is passed to the
     * resolver and to the external provider, and setLimitOverride uses it as the top of the
     * allowed override range.
     */
    private final Map<LimitType, Integer> defaults = new EnumMap<>(LimitType.class);
    private final Map<LimitType, Integer> hardCaps = new EnumMap<>(LimitType.class);
    private final List<RoleDefinition> defaultRoles;
    private final LimitResolver limitResolver = new LimitResolver();
    /**
     * Caches resolved limits under the key teamId + ":" + the type's string form. Only resolve and
     * resolveAll fill it. Entries stay until something removes them: invalidate drops a team's
     * "teamId:" entries, archive and setProgression drop by the bare team id prefix,
     * setLimitOverride drops one key, and installing a provider clears everything. mutateBank,
     * createLocation, ensureMemberCapacity and the alliance checks call resolveLimitSync directly
     * and do not use the cache.
     */
    private final Map<String, Integer> limitCache = new ConcurrentHashMap<>();
    /**
     * Starts as NONE, which always answers empty, so no external contribution reaches
     * LimitResolver until a provider is installed.
     */
    private volatile ExternalLimitProvider externalLimitProvider = ExternalLimitProvider.NONE;
    /**
     * Set later through challengeService(value). Until then challenges() throws, so anything that
     * calls it must run after that setter.
     */
    private volatile TeamChallengeService challengeService;

    /**
     * Reads every tunable once. Later config edits take effect only in a new instance, except the
     * colour palette, which reloadTeamColors can replace. Several values fall back in two steps:
     * first the main config key, then a key in a named file such as roles.yml or limits.yml, then
     * a literal.
     */
    public NexoraService(DatabaseManager database, ConfigManager configs, String version) {
        this.database = database; this.configs = configs; this.version = version;
        this.serverId = configs.main().getString("server-id", "survival-1");
        this.minName = configs.main().getInt("teams.name.minimum-length", 3);
        this.maxName = configs.main().getInt("teams.name.maximum-length", 20);
        this.minTag = configs.main().getInt("teams.tag.minimum-length", 2);
        this.maxTag = configs.main().getInt("teams.tag.maximum-length", 6);
        // Negative values become 0. A value of 0 turns off the near-duplicate name check in
        // ensureNameAvailable, leaving only exact matches.
        this.similarityDistance = Math.max(0, configs.main().getInt("teams.name.similarity-distance", 1));
        // Negative settings become 0, which means whole units. money() and zero() apply this scale
        // to every amount that is stored or compared.
        this.moneyScale = Math.max(0, configs.main().getInt("bank.scale", 2));
        // Invites last one hour, which is 3,600,000 ms. Applications last seven days, which is
        // 604,800,000 ms. Neither value is read from config.
        this.inviteMillis = ChronoUnit.HOURS.getDuration().toMillis();
        this.applicationMillis = ChronoUnit.DAYS.getDuration().multipliedBy(7).toMillis();
        // The configured owner cap is clamped into 1..2: a setting of 5 yields 2, and 0 yields 1.
        // The cap guards promotions to OWNER in validateRoleTransition, transfer and
        // adminSetOwner.
        this.maximumOwners = Math.max(1, Math.min(2, configs.main().getInt("team-roles.maximum-owners", configs.get("roles.yml").getInt("team-roles.maximum-owners", 2))));
        // Clamped into 0..3. With 0, no MEMBER can be promoted to ADMIN and no OWNER can be
        // demoted, because validateRoleTransition compares the admin count with this cap before
        // either step.
        this.maximumAdmins = Math.max(0, Math.min(3, configs.main().getInt("team-roles.maximum-admins", configs.get("roles.yml").getInt("team-roles.maximum-admins", 3))));
        // Decides which rows ensureMemberCapacity counts. TOTAL_TEAM_SIZE counts every member row;
        // REGULAR_MEMBERS, the fallback value, counts only rows holding the MEMBER role.
        this.memberLimitMode = MemberLimitMode.parse(configs.main().getString("team-limits.member-limit-mode", configs.get("limits.yml").getString("member-limit-mode", "REGULAR_MEMBERS")));
        // Only seeds team_pvp_enabled for teams created afterwards; existing rows keep their
        // stored flag.
        this.defaultTeamPvp = configs.main().getBoolean("team-pvp.default-enabled", false);
        this.teamColors = TeamColorPalette.from(configs);
        // Reserved words are normalized once here, so validateName can compare them with the
        // normalized candidate by plain substring search.
        this.blockedWords = configs.get("blocked-words.yml").getStringList("reserved").stream().map(TeamNameNormalizer::normalize).collect(Collectors.toUnmodifiableSet());
        for (LimitType type : LimitType.values()) {
            // MEMBERS is the one type read from the main config first
            // (team-limits.default-members), then from limits.yml defaults.members, then from
            // defaultFor. Every other type reads limits.yml defaults.<key>, with defaultFor as the
            // fallback. Hard caps always come from limits.yml hard-caps.<key> or hardCapFor.
            int configured = type == LimitType.MEMBERS ? configs.main().getInt("team-limits.default-members", configs.get("limits.yml").getInt("defaults.members", defaultFor(type))) : configs.get("limits.yml").getInt("defaults." + type.key(), defaultFor(type));
            defaults.put(type, configured);
            hardCaps.put(type, configs.get("limits.yml").getInt("hard-caps." + type.key(), hardCapFor(type)));
        }
        // Built once from roles.yml. createDefaultRoles copies these definitions into fresh role
        // rows for each new team, so a team keeps the permissions it was created with.
        this.defaultRoles = loadRoles(configs);
    }

    /**
     * A null provider is stored as NONE. The whole cache is cleared because any cached value may
     * include the old provider's answer.
     */
    public void externalLimitProvider(ExternalLimitProvider provider) { this.externalLimitProvider = provider == null ? ExternalLimitProvider.NONE : provider; limitCache.clear(); }
    @Override public String version() { return version; }
    @Override public TeamService teams() { return this; }
    @Override public TeamQueryService queries() { return this; }
    @Override public TeamBankService bank() { return this; }
    @Override public TeamRelationService relations() { return this; }
    @Override public TeamHomeService homes() { return this; }
    @Override public TeamWarpService warps() { return this; }
    @Override public TeamRoleService roles() { return this; }
    @Override public TeamLimitService limits() { return this; }
    /**
     * Throws IllegalStateException instead of returning null while no challenge service is
     * registered.
     */
    @Override public TeamChallengeService challenges() { TeamChallengeService value = challengeService; if (value == null) throw new IllegalStateException("Challenge service is not ready"); return value; }
    public void challengeService(TeamChallengeService value) { this.challengeService = Objects.requireNonNull(value, "value"); }
    public TeamColorPalette teamColors() { return teamColors; }
    /**
     * Rebuilds the palette from the current configs. Stored color_id values are mapped through the
     * new palette on the next read, and changeTeamColor and updateVisual validate against it from
     * then on.
     */
    public void reloadTeamColors() { teamColors = TeamColorPalette.from(configs); }

    /**
     * Name and tag are validated before any database work, so bad input fails at once. The tag's
     * length limits are checked before its spaces are removed, and the tag is upper-cased only
     * when it is stored.
     */
    @Override public CompletionStage<TeamView> create(UUID ownerId, String rawName, String rawTag, RecruitmentMode mode) {
        String name;
        String tag;
        try {
            name = validateName(rawName, minName, maxName, "team name");
            tag = validateName(rawTag, minTag, maxTag, "team tag").replace(" ", "");
        } catch (ServiceException invalid) {
            return CompletableFuture.failedFuture(invalid);
        }
        // The normalized forms drive every uniqueness check and lookup; the display forms are only
        // stored for showing.
        String normalizedName = TeamNameNormalizer.normalize(name);
        String normalizedTag = TeamNameNormalizer.normalize(tag);
        // Everything runs in one transaction on tx. The owner must be in no team, and the name and
        // tag must be free. Then the team row, its role rows, the owner's membership, the bank
        // account and a log entry are written, and finally the team is read back.
        return database.supply(connection -> database.transaction(connection, tx -> {
            if (findPlayerTeam(tx, ownerId).isPresent()) throw new ServiceException("You already belong to a team");
            // self is null for a new team, so no existing row is skipped. Passing normalizedTag
            // makes the same call check the tag as well.
            ensureNameAvailable(tx, name, normalizedName, normalizedTag, null);
            UUID teamId = UUID.randomUUID(); long now = System.currentTimeMillis();
            var defaultColor = teamColors.defaultColor();
            // name_key and tag_key start equal to the normalized forms; archive later overwrites
            // them with an archived: marker and restore writes them back. The tag column holds the
            // upper-cased tag, while normalized_tag keeps the normalized one. A new team starts at
            // level 1 with 0 experience, icon NETHER_STAR, and the palette's default colour hex
            // and id.
            try (PreparedStatement statement = tx.prepareStatement("INSERT INTO nt_teams(id,name,normalized_name,name_key,tag,normalized_tag,tag_key,owner_id,primary_owner_id,team_pvp_enabled,recruitment_mode,level,experience,archived,created_at,description,color,icon,color_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                int i = 1; statement.setString(i++, teamId.toString()); statement.setString(i++, name); statement.setString(i++, normalizedName); statement.setString(i++, normalizedName); statement.setString(i++, tag.toUpperCase(Locale.ROOT)); statement.setString(i++, normalizedTag); statement.setString(i++, normalizedTag); statement.setString(i++, ownerId.toString()); statement.setString(i++, ownerId.toString()); statement.setInt(i++, defaultTeamPvp ? 1 : 0); statement.setString(i++, mode.name()); statement.setInt(i++, 1); statement.setLong(i++, 0); statement.setInt(i++, 0); statement.setLong(i++, now); statement.setString(i++, ""); statement.setString(i++, defaultColor.hex()); statement.setString(i++, "NETHER_STAR"); statement.setString(i, defaultColor.id()); statement.executeUpdate();
            }
            // Maps each role name to its new id. The owner gets the OWNER id, which exists because
            // loadRoles makes one definition per FixedTeamRole value, OWNER among them.
            Map<String, UUID> roles = createDefaultRoles(tx, teamId);
            UUID ownerRole = roles.get("OWNER"); insertMember(tx, ownerId, teamId, ownerRole, now, "TEAM_CREATED");
            // The account starts at zero, written at the configured scale, and at revision 0. That
            // revision is the value mutateBank's guarded update first compares against.
            try (PreparedStatement statement = tx.prepareStatement("INSERT INTO nt_team_bank_accounts(team_id,balance,frozen,revision) VALUES(?,?,?,?)")) { statement.setString(1, teamId.toString()); statement.setString(2, zero().toPlainString()); statement.setInt(3, 0); statement.setLong(4, 0); statement.executeUpdate(); }
            log(tx, teamId, ownerId, null, "TEAM", "TEAM_CREATED", "team.created", "PUBLIC_TEAM", Map.of("name", name));
            // Reading back through findTeam gives the caller the same joined view as every other
            // query, including a member count of 1 and a zero balance.
            return findTeam(tx, teamId).orElseThrow();
        }));
    }

    /**
     * Self-invites fail before touching the database. Inside the transaction the actor needs
     * INVITE_MEMBER, and the target must be in no team and not be banned from the actor's team.
     */
    @Override public CompletionStage<Void> invite(UUID actorId, UUID targetId) {
        if (actorId.equals(targetId)) return failed("You cannot invite yourself");
        // Any earlier invite from this team to the target is deleted first, so each pair has at
        // most one row and a later accept or deny can record its status. The new invite expires one hour later.
        return database.supply(connection -> database.transaction(connection, tx -> { MemberContext actor = requireMember(tx, actorId); requirePermission(tx, actor, TeamRolePermission.INVITE_MEMBER); if (findPlayerTeam(tx, targetId).isPresent()) throw new ServiceException("That player already belongs to a team"); if (isBanned(tx, actor.teamId(), targetId)) throw new ServiceException("That player is banned from the team"); try (PreparedStatement delete = tx.prepareStatement("DELETE FROM nt_team_invites WHERE team_id=? AND target_id=?")) { delete.setString(1, actor.teamId().toString()); delete.setString(2, targetId.toString()); delete.executeUpdate(); } long now=System.currentTimeMillis(); try (PreparedStatement statement = tx.prepareStatement("INSERT INTO nt_team_invites(id,team_id,actor_id,target_id,created_at,expires_at,status) VALUES(?,?,?,?,?,?,?)")) { statement.setString(1, UUID.randomUUID().toString()); statement.setString(2, actor.teamId().toString()); statement.setString(3, actorId.toString()); statement.setString(4, targetId.toString()); statement.setLong(5, now); statement.setLong(6, now + inviteMillis); statement.setString(7, "PENDING"); statement.executeUpdate(); } log(tx, actor.teamId(), actorId, targetId, "MEMBER", "MEMBER_INVITED", "member.invited", "PRIVILEGED_TEAM", Map.of()); return null; }));
    }

    /**
     * Runs the shared private acceptInvite steps in their own transaction. acceptInviteByName uses
     * the same steps after it resolves a team by name.
     */
    @Override public CompletionStage<Void> acceptInvite(UUID targetId, UUID teamId) { return database.supply(connection -> database.transaction(connection, tx -> { acceptInvite(tx, targetId, teamId); return null; })); }

    /**
     * Resolves the name through its normalized form, so any spelling that normalizes the same
     * finds the team; archived teams are not found. The result is the team re-read after the join,
     * so its member count includes the new member.
     */
    public CompletionStage<TeamView> acceptInviteByName(UUID targetId, String teamName) {
        String normalized = TeamNameNormalizer.normalize(teamName);
        return database.supply(connection -> database.transaction(connection, tx -> { TeamView team = findTeamByNormalizedName(tx, normalized).orElseThrow(() -> new ServiceException("That team does not exist")); acceptInvite(tx, targetId, team.id()); return findTeam(tx, team.id()).orElseThrow(); }));
    }

    /**
     * The checks run in a fixed order: the player must be in no team, a PENDING invite must exist
     * and not have expired, the player must not be banned, and the team must have room. Only then
     * is the member row added with the MEMBER role and the invite marked ACCEPTED.
     */
    private void acceptInvite(Connection tx, UUID targetId, UUID teamId) throws SQLException {
        if (findPlayerTeam(tx, targetId).isPresent()) throw new ServiceException("You already belong to a team");
        // An invite counts as expired when expires_at is at or before now. For example, an invite
        // created at time t with the one-hour lifetime is rejected from t + 3,600,000 onward.
        // Expired rows keep status PENDING; this method refuses them, and invites() hides them.
        long now=System.currentTimeMillis(); try (PreparedStatement invite = tx.prepareStatement("SELECT expires_at FROM nt_team_invites WHERE team_id=? AND target_id=? AND status='PENDING'")) { invite.setString(1, teamId.toString()); invite.setString(2, targetId.toString()); try (ResultSet result = invite.executeQuery()) { if(!result.next()) throw new ServiceException("No pending invitation from that team"); if(result.getLong(1)<=now) throw new ServiceException("That invitation has expired"); } }
        // defaultRole resolves the team's MEMBER role row. Marking the invite ACCEPTED after the
        // insert stops it from being accepted again, because both the select and this update match
        // only PENDING rows.
        if (isBanned(tx, teamId, targetId)) throw new ServiceException("You are banned from that team"); ensureMemberCapacity(tx, teamId); UUID role=defaultRole(tx, teamId); insertMember(tx, targetId, teamId, role, now, "INVITE_ACCEPTED"); try(PreparedStatement accept=tx.prepareStatement("UPDATE nt_team_invites SET status='ACCEPTED' WHERE team_id=? AND target_id=? AND status='PENDING'")){accept.setString(1,teamId.toString()); accept.setString(2,targetId.toString()); accept.executeUpdate();} log(tx,teamId,targetId,null,"MEMBER","MEMBER_JOINED","member.joined","PUBLIC_TEAM",Map.of("method","invite"));
    }

    /**
     * Runs as a single update without a transaction. It does not look at expiry, so an expired
     * invite that is still PENDING can be denied. Zero updated rows means there was no pending
     * invite.
     */
    public CompletionStage<Void> denyInvite(UUID targetId, UUID teamId) { return database.supply(connection -> { try(PreparedStatement statement=connection.prepareStatement("UPDATE nt_team_invites SET status='DENIED' WHERE team_id=? AND target_id=? AND status='PENDING'")){statement.setString(1,teamId.toString()); statement.setString(2,targetId.toString()); if(statement.executeUpdate()==0)throw new ServiceException("No pending invitation"); return null;} }); }
    /**
     * Only PUBLIC teams can be joined this way. The order is: the joiner is in no team, the team
     * exists under the normalized name, its mode is PUBLIC, the joiner is not banned, and the team
     * has room. The new member gets the MEMBER role, and the team is re-read for the result.
     */
    public CompletionStage<TeamView> joinPublic(UUID playerId, String teamName) { return database.supply(connection -> database.transaction(connection, tx -> { if(findPlayerTeam(tx,playerId).isPresent()) throw new ServiceException("You already belong to a team"); TeamView team=findTeamByNormalizedName(tx,TeamNameNormalizer.normalize(teamName)).orElseThrow(()->new ServiceException("That team does not exist")); if(team.recruitmentMode()!=RecruitmentMode.PUBLIC) throw new ServiceException("That team is not open to public joining"); if(isBanned(tx,team.id(),playerId)) throw new ServiceException("You are banned from that team"); ensureMemberCapacity(tx,team.id()); insertMember(tx,playerId,team.id(),defaultRole(tx,team.id()),System.currentTimeMillis(),"PUBLIC_JOIN"); log(tx,team.id(),playerId,null,"MEMBER","MEMBER_JOINED","member.joined","PUBLIC_TEAM",Map.of("method","public")); return findTeam(tx,team.id()).orElseThrow(); })); }
    /**
     * The message is stripped before the 500-character check, so surrounding spaces do not count;
     * null becomes an empty message. Any earlier PENDING application from this player to that team
     * is deleted, leaving one open application per pair. The new one stores an empty JSON object
     * as answers and expires seven days later.
     */
    public CompletionStage<Void> apply(UUID playerId, String teamName, String message) { String safe=message==null ? "" : message.strip(); if(safe.length()>500) return failed("Application message is too long"); return database.supply(connection -> database.transaction(connection, tx -> { if(findPlayerTeam(tx,playerId).isPresent()) throw new ServiceException("You already belong to a team"); TeamView team=findTeamByNormalizedName(tx,TeamNameNormalizer.normalize(teamName)).orElseThrow(()->new ServiceException("That team does not exist")); if(team.recruitmentMode()!=RecruitmentMode.APPLICATION) throw new ServiceException("That team is not accepting applications"); if(isBanned(tx,team.id(),playerId)) throw new ServiceException("You are banned from that team"); try(PreparedStatement clear=tx.prepareStatement("DELETE FROM nt_team_applications WHERE team_id=? AND player_id=? AND status='PENDING'")){clear.setString(1,team.id().toString()); clear.setString(2,playerId.toString()); clear.executeUpdate();} long now=System.currentTimeMillis(); try(PreparedStatement insert=tx.prepareStatement("INSERT INTO nt_team_applications(id,team_id,player_id,message,answers,created_at,expires_at,status) VALUES(?,?,?,?,?,?,?,?)")){insert.setString(1,UUID.randomUUID().toString()); insert.setString(2,team.id().toString()); insert.setString(3,playerId.toString()); insert.setString(4,safe); insert.setString(5,"{}"); insert.setLong(6,now); insert.setLong(7,now+applicationMillis); insert.setString(8,"PENDING"); insert.executeUpdate();} log(tx,team.id(),playerId,null,"MEMBER","APPLICATION_CREATED","application.created","PRIVILEGED_TEAM",Map.of()); return null; })); }
    /**
     * Capacity is checked before the application is marked ACCEPTED. The update matches only
     * PENDING rows whose expires_at is after now, so an application older than seven days reports
     * "No active application" and no member is added.
     */
    public CompletionStage<Void> acceptApplication(UUID actorId, UUID applicantId) { return database.supply(connection -> database.transaction(connection, tx -> { MemberContext actor=requireMember(tx,actorId); requirePermission(tx,actor,TeamRolePermission.ACCEPT_APPLICATION); if(findPlayerTeam(tx,applicantId).isPresent()) throw new ServiceException("Applicant already belongs to a team"); ensureMemberCapacity(tx,actor.teamId()); try(PreparedStatement update=tx.prepareStatement("UPDATE nt_team_applications SET status='ACCEPTED' WHERE team_id=? AND player_id=? AND status='PENDING' AND expires_at>?")){update.setString(1,actor.teamId().toString()); update.setString(2,applicantId.toString()); update.setLong(3,System.currentTimeMillis()); if(update.executeUpdate()==0) throw new ServiceException("No active application");} insertMember(tx,applicantId,actor.teamId(),defaultRole(tx,actor.teamId()),System.currentTimeMillis(),"APPLICATION_ACCEPTED"); log(tx,actor.teamId(),actorId,applicantId,"MEMBER","APPLICATION_ACCEPTED","application.accepted","PUBLIC_TEAM",Map.of()); return null; })); }
    /**
     * Needs DENY_APPLICATION and uses the same unexpired PENDING match as acceptance. No
     * membership change follows.
     */
    public CompletionStage<Void> denyApplication(UUID actorId, UUID applicantId) { return database.supply(connection -> database.transaction(connection, tx -> { MemberContext actor=requireMember(tx,actorId); requirePermission(tx,actor,TeamRolePermission.DENY_APPLICATION); try(PreparedStatement update=tx.prepareStatement("UPDATE nt_team_applications SET status='DENIED' WHERE team_id=? AND player_id=? AND status='PENDING' AND expires_at>?")){update.setString(1,actor.teamId().toString()); update.setString(2,applicantId.toString()); update.setLong(3,System.currentTimeMillis()); if(update.executeUpdate()==0) throw new ServiceException("No active application");} log(tx,actor.teamId(),actorId,applicantId,"MEMBER","APPLICATION_DENIED","application.denied","PRIVILEGED_TEAM",Map.of()); return null; })); }

    /**
     * An OWNER may leave only while another OWNER exists. If the leaver is also the primary owner,
     * the earliest-joined other OWNER becomes primary before the member row is removed; an owner
     * who is not primary simply leaves. Membership history closes with reason LEFT.
     */
    @Override public CompletionStage<Void> leave(UUID playerId) { return database.supply(connection -> database.transaction(connection, tx -> { MemberContext member=requireMember(tx,playerId); TeamView team=findTeam(tx,member.teamId()).orElseThrow(); if(roleOf(member)==FixedTeamRole.OWNER){ if(countRole(tx,member.teamId(),FixedTeamRole.OWNER)<=1) throw new ServiceException("The final owner cannot leave"); if(team.ownerId().equals(playerId)) setPrimaryOwner(tx,member.teamId(),findOtherOwner(tx,member.teamId(),playerId)); } removeMember(tx,member,"LEFT"); log(tx,member.teamId(),playerId,null,"MEMBER","MEMBER_LEFT","member.left","PUBLIC_TEAM",Map.of()); return null; })); }
    /**
     * The reason is sanitized before any database work. The checks are: both players in teams, the
     * same team, not self, the permission for ban or kick, then RolePolicy.canKick on the two
     * fixed roles. A ban first writes an nt_team_bans row, which invite, acceptInvite, joinPublic
     * and apply check for; the member is removed in both cases.
     */
    public CompletionStage<Void> kick(UUID actorId, UUID targetId, String reason, boolean ban) { String safeReason=sanitizeReason(reason); return database.supply(connection -> database.transaction(connection, tx -> { MemberContext actor=requireMember(tx,actorId); MemberContext target=requireMember(tx,targetId); if(!actor.teamId().equals(target.teamId())) throw new ServiceException("That player is not in your team"); if(actorId.equals(targetId)) throw new ServiceException("You cannot kick yourself"); requirePermission(tx,actor,ban?TeamRolePermission.BAN_MEMBER:TeamRolePermission.KICK_MEMBER); if(!RolePolicy.canKick(roleOf(actor),roleOf(target))) throw new ServiceException("Your role cannot kick that team member"); if(ban){ try(PreparedStatement insert=tx.prepareStatement("INSERT INTO nt_team_bans(team_id,player_id,actor_id,reason,created_at) VALUES(?,?,?,?,?)")){insert.setString(1,actor.teamId().toString()); insert.setString(2,targetId.toString()); insert.setString(3,actorId.toString()); insert.setString(4,safeReason); insert.setLong(5,System.currentTimeMillis()); insert.executeUpdate();} } removeMember(tx,target,ban?"BANNED":"KICKED"); log(tx,actor.teamId(),actorId,targetId,"MEMBER",ban?"MEMBER_BANNED":"MEMBER_KICKED",ban?"member.banned":"member.kicked","PUBLIC_TEAM",Map.of("reason",safeReason)); return null; })); }
    /**
     * Runs on the plain connection without a transaction. Only the actor's membership and
     * UNBAN_MEMBER are checked, and a missing ban row reports "That player is not banned".
     */
    public CompletionStage<Void> unban(UUID actorId, UUID targetId) { return database.supply(connection -> { MemberContext actor=requireMember(connection,actorId); requirePermission(connection,actor,TeamRolePermission.UNBAN_MEMBER); try(PreparedStatement delete=connection.prepareStatement("DELETE FROM nt_team_bans WHERE team_id=? AND player_id=?")){delete.setString(1,actor.teamId().toString()); delete.setString(2,targetId.toString()); if(delete.executeUpdate()==0) throw new ServiceException("That player is not banned"); return null;} }); }
    /**
     * Needs the promote or demote permission and also an OWNER actor. RolePolicy supplies the role
     * one step up or down, and any IllegalStateException it throws becomes a ServiceException with
     * the same message. validateRoleTransition runs before assignFixedRole, so the caps and owner
     * rules are checked before the role row changes.
     */
    public CompletionStage<Void> changeRole(UUID actorId, UUID targetId, boolean promote) { return database.supply(connection -> database.transaction(connection, tx -> { MemberContext actor=requireMember(tx,actorId); MemberContext target=requireMember(tx,targetId); if(!actor.teamId().equals(target.teamId())) throw new ServiceException("That player is not in your team"); if(actorId.equals(targetId)) throw new ServiceException("You cannot promote or demote yourself"); requirePermission(tx,actor,promote?TeamRolePermission.PROMOTE_MEMBER:TeamRolePermission.DEMOTE_MEMBER); if(roleOf(actor)!=FixedTeamRole.OWNER) throw new ServiceException("Only an owner can change team roles"); FixedTeamRole current=roleOf(target); FixedTeamRole next; try { next = promote ? RolePolicy.promotedRole(current) : RolePolicy.demotedRole(current); } catch (IllegalStateException error) { throw new ServiceException(error.getMessage()); } validateRoleTransition(tx,actor.teamId(),targetId,current,next,promote); assignFixedRole(tx,actor.teamId(),actorId,targetId,current,next,promote?"MEMBER_PROMOTED":"MEMBER_DEMOTED","PUBLIC_TEAM"); return null; })); }
    /**
     * Makes the target the primary owner. A MEMBER target is refused. An ADMIN target is first
     * promoted to OWNER if the owner count is below maximumOwners, and an OWNER target is simply
     * made primary. The previous primary owner keeps the OWNER role, so every transfer leaves at
     * least two owners.
     */
    public CompletionStage<Void> transfer(UUID ownerId, UUID targetId) { return database.supply(connection -> database.transaction(connection,tx->{ MemberContext owner=requireMember(tx,ownerId); MemberContext target=requireMember(tx,targetId); TeamView team=findTeam(tx,owner.teamId()).orElseThrow(); if(roleOf(owner)!=FixedTeamRole.OWNER)throw new ServiceException("Only an owner can transfer ownership"); if(!owner.teamId().equals(target.teamId()))throw new ServiceException("Target is not a team member"); if(ownerId.equals(targetId))throw new ServiceException("You already are the primary owner"); FixedTeamRole targetRole=roleOf(target); if(targetRole==FixedTeamRole.MEMBER)throw new ServiceException("A member must become admin before becoming owner"); if(targetRole==FixedTeamRole.ADMIN){ if(countRole(tx,team.id(),FixedTeamRole.OWNER)>=maximumOwners)throw new ServiceException("Team owner limit reached; demote another owner first"); assignFixedRole(tx,team.id(),ownerId,targetId,FixedTeamRole.ADMIN,FixedTeamRole.OWNER,"MEMBER_PROMOTED","PUBLIC_TEAM"); } setPrimaryOwner(tx,team.id(),targetId); log(tx,team.id(),ownerId,targetId,"TEAM","OWNER_TRANSFERRED","team.owner-transferred","PUBLIC_TEAM",Map.of()); return null; })); }
    /**
     * A null actorId is the administrative path and skips the membership, DISBAND_TEAM and OWNER
     * checks. The update matches only archived=0, so a second archive fails, and it sets name_key
     * and tag_key to "archived:<id>" in place of the normalized forms. History rows close with
     * TEAM_ARCHIVED. Members are saved as a comma-joined "player=role" snapshot and then deleted.
     * Older restored archive rows are dropped, the new archive row gets purge_after 30 days
     * (2,592,000,000 ms) ahead, and the team's cached limits are removed.
     */
    @Override public CompletionStage<Void> archive(UUID actorId, UUID teamId, String reason) { return database.supply(connection->database.transaction(connection,tx->{ TeamView team=findTeam(tx,teamId).orElseThrow(()->new ServiceException("Team not found")); if(actorId!=null){ MemberContext actor=requireMember(tx,actorId); if(!actor.teamId().equals(teamId)) throw new ServiceException("Not your team"); requirePermission(tx,actor,TeamRolePermission.DISBAND_TEAM); if(roleOf(actor)!=FixedTeamRole.OWNER) throw new ServiceException("Only an owner can disband"); } long now=System.currentTimeMillis(); String marker=team.id().toString(); try(PreparedStatement update=tx.prepareStatement("UPDATE nt_teams SET archived=1,archived_at=?,name_key=?,tag_key=? WHERE id=? AND archived=0")){update.setLong(1,now); update.setString(2,"archived:"+marker); update.setString(3,"archived:"+marker); update.setString(4,marker); if(update.executeUpdate()==0) throw new ServiceException("Team is already archived");} try(PreparedStatement history=tx.prepareStatement("UPDATE nt_team_membership_history SET left_at=?,reason='TEAM_ARCHIVED' WHERE team_id=? AND left_at IS NULL")){history.setLong(1,now); history.setString(2,marker); history.executeUpdate();} List<String> memberRoles=new ArrayList<>(); try(PreparedStatement query=tx.prepareStatement("SELECT player_id,role_id FROM nt_team_members WHERE team_id=?")){query.setString(1,marker); try(ResultSet rs=query.executeQuery()){while(rs.next()) memberRoles.add(rs.getString(1)+"="+rs.getString(2));}} try(PreparedStatement delete=tx.prepareStatement("DELETE FROM nt_team_members WHERE team_id=?")){delete.setString(1,marker); delete.executeUpdate();} try(PreparedStatement restored=tx.prepareStatement("DELETE FROM nt_archived_teams WHERE team_id=? AND restored_at IS NOT NULL")){restored.setString(1,marker); restored.executeUpdate();} try(PreparedStatement archived=tx.prepareStatement("INSERT INTO nt_archived_teams(team_id,archived_at,purge_after,reason,snapshot) VALUES(?,?,?,?,?)")){archived.setString(1,marker); archived.setLong(2,now); archived.setLong(3,now+ChronoUnit.DAYS.getDuration().multipliedBy(30).toMillis()); archived.setString(4,sanitizeReason(reason)); archived.setString(5,String.join(",",memberRoles)); archived.executeUpdate();} log(tx,teamId,actorId,null,"TEAM","TEAM_ARCHIVED","team.archived","ADMIN_ONLY",Map.of("reason",sanitizeReason(reason))); limitCache.keySet().removeIf(k->k.startsWith(marker)); return null; })); }

    @Override public CompletionStage<Optional<TeamView>> findTeam(UUID teamId) { return database.supply(c->findTeam(c,teamId)); }
    /**
     * Normalizes the name first. Like every lookup built on findTeamByNormalizedName, it excludes
     * archived teams.
     */
    @Override public CompletionStage<Optional<TeamView>> findTeamByName(String name) { return database.supply(c->findTeamByNormalizedName(c,TeamNameNormalizer.normalize(name))); }
    /**
     * Returns only archived teams. If several archived teams share the normalized name, the one
     * with the latest archived_at wins. It uses the same column list as findTeam so readTeam can
     * parse the row.
     */
    public CompletionStage<Optional<TeamView>> findArchivedTeamByName(String name) { String normalized=TeamNameNormalizer.normalize(name); return database.supply(c->{ try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.normalized_name=? AND t.archived=1 ORDER BY t.archived_at DESC LIMIT 1")){s.setString(1,normalized); try(ResultSet r=s.executeQuery()){return r.next()?Optional.of(readTeam(r)):Optional.empty();}} }); }
    @Override public CompletionStage<Optional<TeamView>> findPlayerTeam(UUID playerId) { return database.supply(c->findPlayerTeam(c,playerId)); }
    /**
     * Delegates to readMembers, which clamps the page size and orders members by role weight.
     */
    @Override public CompletionStage<List<MemberView>> members(UUID teamId,int page,int pageSize) { return database.supply(c->readMembers(c,teamId,page,pageSize)); }
    /**
     * Returns every member id, oldest join first, with no paging, as an unmodifiable copy.
     */
    public CompletionStage<List<UUID>> memberIds(UUID teamId) { return database.supply(c->{ List<UUID> members=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT player_id FROM nt_team_members WHERE team_id=? ORDER BY joined_at ASC")){s.setString(1,teamId.toString()); try(ResultSet r=s.executeQuery()){while(r.next()) members.add(UUID.fromString(r.getString(1)));}} return List.copyOf(members); }); }
    /**
     * Lists active teams whose recruitment mode is not PRIVATE, highest level first and newest
     * first on ties. The page size is clamped to 1..100 and negative pages become 0: page 2 with
     * size 10 skips 20 rows, and a size of 500 becomes 100.
     */
    @Override public CompletionStage<List<TeamView>> browse(int page,int pageSize) { return database.supply(c->{ List<TeamView> out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.archived=0 AND t.recruitment_mode<>'PRIVATE' ORDER BY t.level DESC,t.created_at DESC LIMIT ? OFFSET ?")){ s.setInt(1,clampPageSize(pageSize)); s.setInt(2,Math.max(0,page)*clampPageSize(pageSize)); try(ResultSet r=s.executeQuery()){while(r.next()) out.add(readTeam(r));} } return List.copyOf(out); }); }
    /**
     * The row count is clamped to 1..10,000. Teams are ordered by level, then experience, both
     * descending, then oldest first; two teams at level 5 with 300 experience are therefore ranked
     * by creation time. Unlike browse, private teams are included.
     */
    public CompletionStage<List<TeamView>> overallLeaderboardSnapshot(int maximumTeams) { return database.supply(c->{List<TeamView> out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.archived=0 ORDER BY t.level DESC,t.experience DESC,t.created_at ASC LIMIT ?")){s.setInt(1,Math.max(1,Math.min(10_000,maximumTeams)));try(ResultSet r=s.executeQuery()){while(r.next())out.add(readTeam(r));}} return List.copyOf(out);}); }
    /**
     * Keys are lower-cased, so "Kills" and "kills" land on one key and the later row wins.
     * Map.copyOf returns an unmodifiable map with unspecified iteration order, so the
     * LinkedHashMap's row order is not carried over.
     */
    public CompletionStage<Map<String,String>> teamStatistics(UUID teamId){return database.supply(c->{Map<String,String>out=new LinkedHashMap<>(); try(PreparedStatement s=c.prepareStatement("SELECT stat_key,stat_value FROM nt_team_stats WHERE team_id=?")){s.setString(1,teamId.toString());try(ResultSet r=s.executeQuery()){while(r.next())out.put(r.getString(1).toLowerCase(Locale.ROOT),r.getString(2));}} return Map.copyOf(out);});}
    /**
     * Groups rows by player into per-player maps with lower-cased keys. Both the inner maps and
     * the outer map are returned as unmodifiable copies.
     */
    public CompletionStage<Map<UUID,Map<String,String>>> memberStatistics(UUID teamId){return database.supply(c->{Map<UUID,Map<String,String>>mutable=new LinkedHashMap<>(); try(PreparedStatement s=c.prepareStatement("SELECT player_id,stat_key,stat_value FROM nt_team_member_stats WHERE team_id=?")){s.setString(1,teamId.toString());try(ResultSet r=s.executeQuery()){while(r.next())mutable.computeIfAbsent(UUID.fromString(r.getString(1)),ignored->new LinkedHashMap<>()).put(r.getString(2).toLowerCase(Locale.ROOT),r.getString(3));}} Map<UUID,Map<String,String>>out=new LinkedHashMap<>(); mutable.forEach((id,values)->out.put(id,Map.copyOf(values))); return Map.copyOf(out);});}
    /**
     * Lists only PENDING invites whose expires_at is after now, newest first, each joined with its
     * team name.
     */
    public CompletionStage<List<InviteView>> invites(UUID targetId) { return database.supply(c->{ List<InviteView> out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT i.team_id,t.name,i.expires_at FROM nt_team_invites i JOIN nt_teams t ON t.id=i.team_id WHERE i.target_id=? AND i.status='PENDING' AND i.expires_at>? ORDER BY i.created_at DESC")){s.setString(1,targetId.toString());s.setLong(2,System.currentTimeMillis());try(ResultSet r=s.executeQuery()){while(r.next())out.add(new InviteView(UUID.fromString(r.getString(1)),r.getString(2),Instant.ofEpochMilli(r.getLong(3))));}} return List.copyOf(out); }); }
    /**
     * The normalized query is wrapped in % on both sides, so it matches anywhere inside the
     * normalized name or tag of an active team. The limit is clamped to 1..50, and results are
     * ordered by level.
     */
    public CompletionStage<List<TeamView>> search(String query,int limit){String needle="%"+TeamNameNormalizer.normalize(query)+"%";return database.supply(c->{List<TeamView>out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.archived=0 AND (t.normalized_name LIKE ? OR t.normalized_tag LIKE ?) ORDER BY t.level DESC LIMIT ?")){s.setString(1,needle);s.setString(2,needle);s.setInt(3,Math.max(1,Math.min(50,limit)));try(ResultSet r=s.executeQuery()){while(r.next())out.add(readTeam(r));}} return List.copyOf(out);});}
    /**
     * Requires VIEW_APPLICATIONS in the caller's team. Lists that team's unexpired PENDING
     * applications, oldest first.
     */
    public CompletionStage<List<ApplicationView>> applications(UUID actorId) { return database.supply(c->{ MemberContext actor=requireMember(c,actorId); requirePermission(c,actor,TeamRolePermission.VIEW_APPLICATIONS); List<ApplicationView>out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT player_id,message,created_at,expires_at FROM nt_team_applications WHERE team_id=? AND status='PENDING' AND expires_at>? ORDER BY created_at")){s.setString(1,actor.teamId().toString());s.setLong(2,System.currentTimeMillis());try(ResultSet r=s.executeQuery()){while(r.next())out.add(new ApplicationView(UUID.fromString(r.getString(1)),r.getString(2),Instant.ofEpochMilli(r.getLong(3)),Instant.ofEpochMilli(r.getLong(4))));}} return List.copyOf(out); }); }
    /**
     * Turns the two ServiceException outcomes, no team or a missing permission, into false. Other
     * exceptions, such as an SQLException, are not caught here.
     */
    public CompletionStage<Boolean> can(UUID playerId,TeamRolePermission permission){ return database.supply(c->{try{MemberContext m=requireMember(c,playerId);requirePermission(c,m,permission);return true;}catch(ServiceException ignored){return false;}}); }
    /**
     * The field must be "name", "tag" or "description"; anything else fails. Validation happens
     * before the permission check. A name change passes a null tag, so only the name is checked,
     * and the team's own row is excluded; a tag change checks only the tag. The stored tag has no
     * spaces and is upper-cased, and the description is stripped and capped at 500 characters.
     */
    public CompletionStage<Void> updateProfile(UUID actorId, String field, String value) { return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);String column;TeamRolePermission permission;String safe;switch(field){case "name"->{column="name";permission=TeamRolePermission.CHANGE_TEAM_NAME;safe=validateName(value,minName,maxName,"team name");}case "tag"->{column="tag";permission=TeamRolePermission.CHANGE_TEAM_TAG;safe=validateName(value,minTag,maxTag,"team tag").replace(" ","").toUpperCase(Locale.ROOT);}case "description"->{column="description";permission=TeamRolePermission.CHANGE_DESCRIPTION;safe=value.strip();if(safe.length()>500)throw new ServiceException("Description is too long");}default->throw new ServiceException("Unsupported profile field");} requirePermission(tx,actor,permission); if(column.equals("name")){String normalized=TeamNameNormalizer.normalize(safe);ensureNameAvailable(tx,safe,normalized,null,actor.teamId()); try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET name=?,normalized_name=?,name_key=? WHERE id=?")){s.setString(1,safe);s.setString(2,normalized);s.setString(3,normalized);s.setString(4,actor.teamId().toString());s.executeUpdate();}}else if(column.equals("tag")) {String normalized=TeamNameNormalizer.normalize(safe);ensureTagAvailable(tx,normalized,actor.teamId()); try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET tag=?,normalized_tag=?,tag_key=? WHERE id=?")){s.setString(1,safe);s.setString(2,normalized);s.setString(3,normalized);s.setString(4,actor.teamId().toString());s.executeUpdate();}} else {try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET description=? WHERE id=?")){s.setString(1,safe);s.setString(2,actor.teamId().toString());s.executeUpdate();}} log(tx,actor.teamId(),actorId,null,"SETTING","PROFILE_CHANGED","team.profile-changed","PUBLIC_TEAM",Map.of("field",field)); return null; })); }
    /**
     * The column is always one of the literals "color" or "icon", never the caller's field, so it
     * is safe to concatenate it into the SQL. The colour is matched against the raw value as
     * #RRGGBB and stored in upper case, with color_id set to the palette colour of that hex, which
     * team views show. The icon is matched after strip and upper-casing.
     */
    public CompletionStage<Void> updateVisual(UUID actorId, String field, String value) { return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);String safe=value.strip().toUpperCase(Locale.ROOT);String column;TeamRolePermission permission;String colorId=null; if(field.equals("color")){column="color";permission=TeamRolePermission.CHANGE_TEAM_COLOUR; if(!value.matches("#[0-9a-fA-F]{6}")) throw new ServiceException("Colour must be a hex value such as #9D4EDD"); safe=value.toUpperCase(Locale.ROOT); colorId=teamColors.idForHex(safe).orElseThrow(()->new ServiceException("That team color does not exist"));} else if(field.equals("icon")){column="icon";permission=TeamRolePermission.CHANGE_TEAM_ICON; if(!safe.matches("[A-Z0-9_]{2,64}")) throw new ServiceException("Invalid material name");} else throw new ServiceException("Unsupported visual field"); requirePermission(tx,actor,permission); try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET "+column+"=?"+(colorId==null?"":",color_id=?")+" WHERE id=?")){int i=1;s.setString(i++,safe);if(colorId!=null)s.setString(i++,colorId);s.setString(i,actor.teamId().toString());s.executeUpdate();} log(tx,actor.teamId(),actorId,null,"SETTING","TEAM_VISUAL_CHANGED","team.visual-changed","PUBLIC_TEAM",Map.of("field",field,"value",safe)); return null; })); }

    /**
     * Returns up to 100 bounties in which the team is creator or target, with status ACTIVE or
     * COMPLETED, newest first. winner_team may be null and goes through nullableUuid.
     */
    public CompletionStage<List<BountyView>> bounties(UUID teamId){return database.supply(c->{List<BountyView>out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT id,creator_team,target_team,reward,required_kills,current_kills,created_at,expires_at,status,winner_team FROM nt_team_bounties WHERE (creator_team=? OR target_team=?) AND status IN ('ACTIVE','COMPLETED') ORDER BY created_at DESC LIMIT 100")){s.setString(1,teamId.toString());s.setString(2,teamId.toString());try(ResultSet r=s.executeQuery()){while(r.next())out.add(new BountyView(UUID.fromString(r.getString(1)),UUID.fromString(r.getString(2)),UUID.fromString(r.getString(3)),new BigDecimal(r.getString(4)),r.getInt(5),r.getInt(6),Instant.ofEpochMilli(r.getLong(7)),Instant.ofEpochMilli(r.getLong(8)),r.getString(9),nullableUuid(r.getString(10))));}} return List.copyOf(out);});}
    /**
     * Always returns a failed stage whose ServiceException names the command to use instead.
     */
    @Deprecated(forRemoval=false) public CompletionStage<BountyView>createBounty(UUID actorId,UUID targetTeam,BigDecimal amount,int kills,long durationMillis){return failed("Legacy argument-based bounty creation is disabled; use /team bounty");}

    /**
     * Delegates to readRoles, which returns only the rows named OWNER, ADMIN or MEMBER, heaviest
     * first.
     */
    @Override public CompletionStage<List<RoleView>> roles(UUID teamId) { return database.supply(c->readRoles(c,teamId)); }
    /**
     * Always fails, because only the fixed roles exist; delete below fails in the same way.
     */
    @Override public CompletionStage<RoleView> create(UUID actorId, String name, int weight, Set<TeamRolePermission> permissions) { return failed("Custom roles are disabled; teams use OWNER, ADMIN and MEMBER"); }
    /**
     * Assigns a role by id, but only one step at a time. The role row must belong to the actor's
     * team, and the actor must be an OWNER other than the target. The direction comes from
     * comparing the fixed roles' weights. If the adjacent role RolePolicy gives for that direction
     * is not the desired one, the call fails. After that, the matching permission,
     * validateRoleTransition and assignFixedRole run as in changeRole.
     */
    @Override public CompletionStage<Void> assign(UUID actorId, UUID memberId, UUID roleId) { return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);MemberContext target=requireMember(tx,memberId);RoleView desiredView=roleById(tx,roleId);if(!actor.teamId().equals(target.teamId())||!actor.teamId().equals(desiredView.teamId()))throw new ServiceException("Role and member must be in your team");if(actorId.equals(memberId))throw new ServiceException("You cannot promote or demote yourself");if(roleOf(actor)!=FixedTeamRole.OWNER)throw new ServiceException("Only an owner can change team roles");FixedTeamRole current=roleOf(target);FixedTeamRole desired=fixedRole(desiredView.name());if(current==desired)throw new ServiceException("That player already has this role");boolean promote=desired.weight()>current.weight();FixedTeamRole adjacent;try{adjacent=promote?RolePolicy.promotedRole(current):RolePolicy.demotedRole(current);}catch(IllegalStateException error){throw new ServiceException(error.getMessage());}if(adjacent!=desired)throw new ServiceException("Role changes must follow MEMBER to ADMIN to OWNER");requirePermission(tx,actor,promote?TeamRolePermission.PROMOTE_MEMBER:TeamRolePermission.DEMOTE_MEMBER);validateRoleTransition(tx,actor.teamId(),memberId,current,desired,promote);assignFixedRole(tx,actor.teamId(),actorId,memberId,current,desired,promote?"MEMBER_PROMOTED":"MEMBER_DEMOTED","PUBLIC_TEAM");return null;})); }
    @Override public CompletionStage<Void> delete(UUID actorId, UUID roleId) { return failed("Fixed team roles cannot be deleted"); }

    /**
     * A cache hit returns a completed stage without touching the database. On a miss,
     * resolveLimitSync computes the value, which is then stored; two concurrent misses both
     * compute, and the later put wins.
     */
    @Override public CompletionStage<Integer> resolve(UUID teamId, LimitType type) { String key=teamId+":"+type; Integer cached=limitCache.get(key); if(cached!=null) return CompletableFuture.completedFuture(cached); return database.supply(c->{ int value=resolveLimitSync(c,teamId,type); limitCache.put(key,value); return value; }); }
    /**
     * Always recomputes every type, refreshes each cache entry, and returns an unmodifiable copy.
     */
    @Override public CompletionStage<Map<LimitType,Integer>> resolveAll(UUID teamId) { return database.supply(c->{ Map<LimitType,Integer>out=new EnumMap<>(LimitType.class); for(LimitType type:LimitType.values()){int value=resolveLimitSync(c,teamId,type);out.put(type,value);limitCache.put(teamId+":"+type,value);} return Map.copyOf(out); }); }
    /**
     * Removes only the keys with this team's "id:" prefix. The removal runs immediately on the
     * calling thread, and an already completed stage is returned.
     */
    @Override public CompletionStage<Void> invalidate(UUID teamId) { limitCache.keySet().removeIf(k->k.startsWith(teamId.toString()+":")); return CompletableFuture.completedFuture(null); }
    /**
     * Fails for a missing or archived team, because findTeam filters out archived rows. ROLES
     * returns 3 before any override lookup. An admin override is read as a long and capped at
     * Integer.MAX_VALUE before the int cast, so a stored 5,000,000,000 becomes 2,147,483,647.
     */
    private int resolveLimitSync(Connection c, UUID teamId, LimitType type) throws SQLException { TeamView team = findTeam(c,teamId).orElseThrow(()->new ServiceException("Team not found")); if (type == LimitType.ROLES) return 3; OptionalInt admin=OptionalInt.empty(); try(PreparedStatement s=c.prepareStatement("SELECT amount FROM nt_team_limit_overrides WHERE team_id=? AND limit_type=?")){s.setString(1,teamId.toString());s.setString(2,type.name());try(ResultSet r=s.executeQuery()){if(r.next())admin=OptionalInt.of((int)Math.min(Integer.MAX_VALUE,r.getLong(1)));}}
        // Sums only bonuses whose expires_at is still after now, so expired bonuses drop out the
        // next time the limit is computed. The sum is clamped to 0..Integer.MAX_VALUE before the
        // cast.
        int temporaryBonus=0; try(PreparedStatement s=c.prepareStatement("SELECT COALESCE(SUM(amount),0) FROM nt_team_temporary_bonuses WHERE team_id=? AND limit_type=? AND expires_at>?")){s.setString(1,teamId.toString());s.setString(2,type.name());s.setLong(3,System.currentTimeMillis());try(ResultSet r=s.executeQuery()){if(r.next())temporaryBonus=(int)Math.max(0,Math.min(Integer.MAX_VALUE,r.getLong(1)));}}
        // The provider receives the team's primary owner and the configured hard cap for this
        // type; NONE returns empty.
        OptionalInt external=externalLimitProvider.resolve(team.ownerId(),type,hardCaps.get(type));
        // Passes the override, the external answer, the configured default, the level bonus, the
        // summed temporary bonus and the hard cap to LimitResolver. The other three optional slots
        // are always empty here, and how the inputs combine is decided inside LimitResolver.
        int progression=progressionBonus(team.level(),type); return limitResolver.resolve(new LimitResolver.Input(admin,OptionalInt.empty(),external,OptionalInt.empty(),OptionalInt.empty(),defaults.get(type),progression,temporaryBonus,hardCaps.get(type))); }
    /**
     * Level 10 or above gives +2 MEMBERS and +1 HOMES and VAULT_ROWS. Levels 5 to 9 give +1
     * MEMBERS and WARPS, and lower levels give nothing. The bands do not stack: a level 12 team
     * gets no WARPS bonus, while a level 7 team does.
     */
    private int progressionBonus(int level, LimitType type) { if (level >= 10) return switch(type){case MEMBERS->2;case HOMES,VAULT_ROWS->1;default->0;}; if (level >= 5) return switch(type){case MEMBERS,WARPS->1;default->0;}; return 0; }

    /**
     * Reads the stored balance and rescales it with money(), so the answer is always at the
     * configured scale.
     */
    @Override public CompletionStage<BigDecimal> balance(UUID teamId) { return database.supply(c->bankBalance(c,teamId)); }
    /**
     * Deposit and withdraw differ only in the transaction type and the direction they pass to
     * mutateBank, which checks the actor's team and permission for both.
     */
    @Override public CompletionStage<BankTransactionView> deposit(UUID teamId, UUID actorId, BigDecimal amount, String reference) { return mutateBank(teamId,actorId,amount,TransactionType.DEPOSIT,true,reference,"Player deposit"); }
    @Override public CompletionStage<BankTransactionView> withdraw(UUID teamId, UUID actorId, BigDecimal amount, String reference) { return mutateBank(teamId,actorId,amount,TransactionType.WITHDRAWAL,false,reference,"Player withdrawal"); }
    /**
     * Each admin adjustment gets a fresh "admin:" plus random UUID reference, so it is recorded as
     * a new transaction and not matched to an earlier one. ADMIN_ADD and ADMIN_REMOVE skip the
     * membership, permission and daily-limit checks even when actorId is set.
     */
    public CompletionStage<BankTransactionView> adjustBalance(UUID teamId, UUID actorId, BigDecimal amount, boolean add, String reason) { return mutateBank(teamId,actorId,amount,add?TransactionType.ADMIN_ADD:TransactionType.ADMIN_REMOVE,add,"admin:"+UUID.randomUUID(),reason); }
    /**
     * The amount is rescaled first and must stay positive: with scale 2, 0.004 rounds to 0.00 and
     * is refused. A non-blank reference already recorded as successful for the team returns that
     * transaction unchanged, so retries do not apply twice. The account row is read FOR UPDATE
     * except on SQLite. Frozen banks, negative results and, for additions only, totals above the
     * BANK limit are refused. The update must match the revision read earlier, so a competing
     * write makes it fail. A ledger row and a log entry then record the balance before and after.
     */
    private CompletionStage<BankTransactionView> mutateBank(UUID teamId, UUID actorId, BigDecimal rawAmount, TransactionType type, boolean add, String reference, String reason) { BigDecimal amount=money(rawAmount); if(amount.signum()<=0) return failed("Amount must be positive"); String safeReference=reference==null ? "" : reference.substring(0,Math.min(128,reference.length())); return database.supply(c->database.transaction(c,tx->{ if(actorId!=null && type!=TransactionType.ADMIN_ADD && type!=TransactionType.ADMIN_REMOVE){MemberContext actor=requireMember(tx,actorId);if(!actor.teamId().equals(teamId))throw new ServiceException("Not your team");requirePermission(tx,actor,add?TeamRolePermission.DEPOSIT_BANK:TeamRolePermission.WITHDRAW_BANK);if(!add)enforceDailyWithdrawal(tx,actor,amount);} BankTransactionView existing=findTransactionByReference(tx,teamId,safeReference); if(existing!=null) return existing; String lock=database.dialect()==DatabaseManager.Dialect.SQLITE?"":" FOR UPDATE"; BigDecimal before; boolean frozen; long revision; try(PreparedStatement query=tx.prepareStatement("SELECT balance,frozen,revision FROM nt_team_bank_accounts WHERE team_id=?"+lock)){query.setString(1,teamId.toString());try(ResultSet r=query.executeQuery()){if(!r.next())throw new ServiceException("Team bank not found");before=money(new BigDecimal(r.getString(1)));frozen=r.getInt(2)!=0;revision=r.getLong(3);}} if(frozen)throw new ServiceException("The team bank is frozen"); BigDecimal after=add?before.add(amount):before.subtract(amount); if(after.signum()<0)throw new ServiceException("Insufficient team funds"); int capacity=resolveLimitSync(tx,teamId,LimitType.BANK); if(add&&after.compareTo(BigDecimal.valueOf(capacity))>0)throw new ServiceException("Team bank capacity would be exceeded"); try(PreparedStatement update=tx.prepareStatement("UPDATE nt_team_bank_accounts SET balance=?,revision=revision+1 WHERE team_id=? AND revision=?")){update.setString(1,after.toPlainString()); update.setString(2,teamId.toString()); update.setLong(3,revision); if(update.executeUpdate()!=1)throw new ServiceException("Concurrent bank update; retry the transaction");} UUID id=UUID.randomUUID(); long now=System.currentTimeMillis(); try(PreparedStatement insert=tx.prepareStatement("INSERT INTO nt_team_bank_transactions(id,team_id,actor_id,type,amount,balance_before,balance_after,server_id,created_at,reason,external_reference,success,metadata) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")){int i=1;insert.setString(i++,id.toString());insert.setString(i++,teamId.toString());insert.setString(i++,actorId==null?null:actorId.toString());insert.setString(i++,type.name());insert.setString(i++,amount.toPlainString());insert.setString(i++,before.toPlainString());insert.setString(i++,after.toPlainString());insert.setString(i++,serverId);insert.setLong(i++,now);insert.setString(i++,sanitizeReason(reason));insert.setString(i++,safeReference);insert.setInt(i++,1);insert.setString(i,"{}");insert.executeUpdate();} log(tx,teamId,actorId,null,"BANK",type.name(),"bank.transaction","PRIVILEGED_TEAM",Map.of("amount",amount.toPlainString(),"before",before.toPlainString(),"after",after.toPlainString())); return new BankTransactionView(id,teamId,actorId,type,amount,before,after,serverId,Instant.ofEpochMilli(now),sanitizeReason(reason),safeReference,true); })); }
    /**
     * Newest first, using the shared page clamp. actor_id can be null for adjustments made without
     * an actor, and nullableUuid handles it.
     */
    @Override public CompletionStage<List<BankTransactionView>> ledger(UUID teamId,int page,int pageSize) { return database.supply(c->{ List<BankTransactionView>out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT id,actor_id,type,amount,balance_before,balance_after,server_id,created_at,reason,external_reference,success FROM nt_team_bank_transactions WHERE team_id=? ORDER BY created_at DESC LIMIT ? OFFSET ?")){int size=clampPageSize(pageSize);s.setString(1,teamId.toString());s.setInt(2,size);s.setInt(3,Math.max(0,page)*size);try(ResultSet r=s.executeQuery()){while(r.next())out.add(new BankTransactionView(UUID.fromString(r.getString(1)),teamId,nullableUuid(r.getString(2)),TransactionType.valueOf(r.getString(3)),new BigDecimal(r.getString(4)),new BigDecimal(r.getString(5)),new BigDecimal(r.getString(6)),r.getString(7),Instant.ofEpochMilli(r.getLong(8)),r.getString(9),r.getString(10),r.getInt(11)!=0));}} return List.copyOf(out); }); }

    /**
     * Homes and warps share one set of helpers. The table name selects the data, and each pair of
     * calls passes its own permission and limit type.
     */
    @Override public CompletionStage<TeamLocationView> createHome(UUID actorId,String name,TeamLocationView location){ return createLocation("nt_team_homes",actorId,name,location,TeamRolePermission.CREATE_HOME,LimitType.HOMES); }
    @Override public CompletionStage<Void> deleteHome(UUID actorId,String name){ return deleteLocation("nt_team_homes",actorId,name,TeamRolePermission.DELETE_HOME); }
    @Override public CompletionStage<Optional<TeamLocationView>> findHome(UUID teamId,String name){ return findLocation("nt_team_homes",teamId,name); }
    @Override public CompletionStage<List<TeamLocationView>> listHomes(UUID teamId){ return listLocations("nt_team_homes",teamId); }
    @Override public CompletionStage<TeamLocationView> createWarp(UUID actorId,String name,TeamLocationView location){ return createLocation("nt_team_warps",actorId,name,location,TeamRolePermission.CREATE_WARP,LimitType.WARPS); }
    @Override public CompletionStage<Void> deleteWarp(UUID actorId,String name){ return deleteLocation("nt_team_warps",actorId,name,TeamRolePermission.DELETE_WARP); }
    @Override public CompletionStage<Optional<TeamLocationView>> findWarp(UUID teamId,String name){ return findLocation("nt_team_warps",teamId,name); }
    @Override public CompletionStage<List<TeamLocationView>> listWarps(UUID teamId){ return listLocations("nt_team_warps",teamId); }

    /**
     * After validateName the name must be 1 to 24 characters, and it is matched by its normalized
     * form. The team's row count in the table must be below the HOMES or WARPS limit: with a limit
     * of 3 and 3 rows, the create fails. Warp rows get four extra columns: no password, no expiry,
     * category MISCELLANEOUS and a visit count of 0. A null icon is stored as ENDER_PEARL, a null
     * description as empty, and a null price as zero.
     */
    private CompletionStage<TeamLocationView> createLocation(String table, UUID actorId, String rawName, TeamLocationView location, TeamRolePermission permission, LimitType type) { String name; try{name=validateName(rawName,1,24,type==LimitType.HOMES?"home name":"warp name");}catch(ServiceException invalid){return CompletableFuture.failedFuture(invalid);} String normalized=TeamNameNormalizer.normalize(name); return database.supply(c->database.transaction(c,tx->{ MemberContext actor=requireMember(tx,actorId); requirePermission(tx,actor,permission); int current=count(tx,"SELECT COUNT(*) FROM "+table+" WHERE team_id=?",actor.teamId()); if(current>=resolveLimitSync(tx,actor.teamId(),type)) throw new ServiceException("Team "+type.key()+" limit reached"); UUID id=UUID.randomUUID(); long now=System.currentTimeMillis(); String base="INSERT INTO "+table+"(id,team_id,name,normalized_name,world_id,x,y,z,yaw,pitch,creator_id,created_at,icon,description,minimum_role_weight,teleport_price,warmup_seconds,cooldown_seconds,enabled,revision"; String values=" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"; if(table.equals("nt_team_warps")){base+=",password_hash,expires_at,category,visit_count";values+=",?,?,?,?";} base+=")"; values+=")"; try(PreparedStatement s=tx.prepareStatement(base+values)){int i=1;s.setString(i++,id.toString());s.setString(i++,actor.teamId().toString());s.setString(i++,name);s.setString(i++,normalized);s.setString(i++,location.worldId().toString());s.setDouble(i++,location.x());s.setDouble(i++,location.y());s.setDouble(i++,location.z());s.setFloat(i++,location.yaw());s.setFloat(i++,location.pitch());s.setString(i++,actorId.toString());s.setLong(i++,now);s.setString(i++,location.icon()==null?"ENDER_PEARL":location.icon());s.setString(i++,location.description()==null?"":location.description());s.setInt(i++,location.minimumRoleWeight());s.setString(i++,money(location.teleportPrice()==null?BigDecimal.ZERO:location.teleportPrice()).toPlainString());s.setInt(i++,location.warmupSeconds());s.setInt(i++,location.cooldownSeconds());s.setInt(i++,1);s.setLong(i++,0); if(table.equals("nt_team_warps")){s.setString(i++,null);s.setObject(i++,null);s.setString(i++,"MISCELLANEOUS");s.setLong(i,0);} s.executeUpdate();} String category=type==LimitType.HOMES?"HOME":"WARP"; log(tx,actor.teamId(),actorId,null,category,category+"_CREATED",category.toLowerCase(Locale.ROOT)+".created","PUBLIC_TEAM",Map.of("name",name)); return new TeamLocationView(id,actor.teamId(),name,location.worldId(),location.x(),location.y(),location.z(),location.yaw(),location.pitch(),actorId,Instant.ofEpochMilli(now),location.icon(),location.description(),location.minimumRoleWeight(),money(location.teleportPrice()==null?BigDecimal.ZERO:location.teleportPrice()),location.warmupSeconds(),location.cooldownSeconds(),true,0); })); }
    /**
     * Editing reuses the create permissions, and moveLocation changes only position and rotation.
     */
    public CompletionStage<TeamLocationView> editHome(UUID actorId,String name,TeamLocationView location){ return moveLocation("nt_team_homes",actorId,name,location,TeamRolePermission.CREATE_HOME); }
    public CompletionStage<TeamLocationView> editWarp(UUID actorId,String name,TeamLocationView location){ return moveLocation("nt_team_warps",actorId,name,location,TeamRolePermission.CREATE_WARP); }
    /**
     * The update bumps revision and is keyed on the team and the normalized name; zero updated
     * rows means there is no such location. The row is then re-read with locationSelect, so the
     * result carries the stored values, including the icon and price that this call leaves alone.
     */
    private CompletionStage<TeamLocationView> moveLocation(String table,UUID actorId,String rawName,TeamLocationView location,TeamRolePermission permission){return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);requirePermission(tx,actor,permission);String normalized=TeamNameNormalizer.normalize(rawName);try(PreparedStatement s=tx.prepareStatement("UPDATE "+table+" SET world_id=?,x=?,y=?,z=?,yaw=?,pitch=?,revision=revision+1 WHERE team_id=? AND normalized_name=?")){int i=1;s.setString(i++,location.worldId().toString());s.setDouble(i++,location.x());s.setDouble(i++,location.y());s.setDouble(i++,location.z());s.setFloat(i++,location.yaw());s.setFloat(i++,location.pitch());s.setString(i++,actor.teamId().toString());s.setString(i,normalized);if(s.executeUpdate()==0)throw new ServiceException("Location does not exist");}try(PreparedStatement s=tx.prepareStatement(locationSelect(table)+" WHERE team_id=? AND normalized_name=?")){s.setString(1,actor.teamId().toString());s.setString(2,normalized);try(ResultSet r=s.executeQuery()){r.next();return readLocation(r);}}}));}
    /**
     * The log category comes from the table name's suffix, and the name is logged as given, not in
     * normalized form.
     */
    private CompletionStage<Void> deleteLocation(String table,UUID actorId,String rawName,TeamRolePermission permission){return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);requirePermission(tx,actor,permission);try(PreparedStatement s=tx.prepareStatement("DELETE FROM "+table+" WHERE team_id=? AND normalized_name=?")){s.setString(1,actor.teamId().toString());s.setString(2,TeamNameNormalizer.normalize(rawName));if(s.executeUpdate()==0)throw new ServiceException("Location does not exist");}String category=table.endsWith("homes")?"HOME":"WARP";log(tx,actor.teamId(),actorId,null,category,category+"_DELETED",category.toLowerCase(Locale.ROOT)+".deleted","PUBLIC_TEAM",Map.of("name",rawName));return null;}));} 
    /**
     * The id may belong to a player or a team. If it names a player in an active team, that team
     * is used; otherwise the id is taken as a team id. Disabled rows are not returned.
     */
    private CompletionStage<Optional<TeamLocationView>> findLocation(String table,UUID teamOrPlayerId,String name){return database.supply(c->{UUID teamId=findPlayerTeam(c,teamOrPlayerId).map(TeamView::id).orElse(teamOrPlayerId);try(PreparedStatement s=c.prepareStatement(locationSelect(table)+" WHERE team_id=? AND normalized_name=? AND enabled=1")){s.setString(1,teamId.toString());s.setString(2,TeamNameNormalizer.normalize(name));try(ResultSet r=s.executeQuery()){return r.next()?Optional.of(readLocation(r)):Optional.empty();}}});} 
    /**
     * Resolves the player-or-team id the same way as findLocation, returns only enabled rows, and
     * sorts them by display name.
     */
    private CompletionStage<List<TeamLocationView>> listLocations(String table,UUID teamOrPlayerId){return database.supply(c->{UUID teamId=findPlayerTeam(c,teamOrPlayerId).map(TeamView::id).orElse(teamOrPlayerId);List<TeamLocationView>out=new ArrayList<>();try(PreparedStatement s=c.prepareStatement(locationSelect(table)+" WHERE team_id=? AND enabled=1 ORDER BY name")){s.setString(1,teamId.toString());try(ResultSet r=s.executeQuery()){while(r.next())out.add(readLocation(r));}}return List.copyOf(out);});} 
    /**
     * The column order here must match the indices that readLocation reads, from 1 for id to 19
     * for revision.
     */
    private static String locationSelect(String table){return "SELECT id,team_id,name,world_id,x,y,z,yaw,pitch,creator_id,created_at,icon,description,minimum_role_weight,teleport_price,warmup_seconds,cooldown_seconds,enabled,revision FROM "+table;}

    /**
     * NEUTRAL is refused; removeRelation handles removal. ENEMY needs DECLARE_ENEMY, and every
     * other type needs REQUEST_ALLIANCE. Each pair is stored once under the ids ordered by lower
     * and higher, and any existing row for the pair is deleted first, whatever its status. ALLY
     * and TRUCE are written PENDING for the other team to answer, while other types are ACTIVE at
     * once. actor_team records the requesting team, which respond matches.
     */
    @Override public CompletionStage<Void> request(UUID actorId,UUID targetTeamId,RelationType type){ if(type==RelationType.NEUTRAL) return failed("Use relationship removal instead"); return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);requirePermission(tx,actor,type==RelationType.ENEMY?TeamRolePermission.DECLARE_ENEMY:TeamRolePermission.REQUEST_ALLIANCE);if(actor.teamId().equals(targetTeamId))throw new ServiceException("A team cannot relate to itself");if(findTeam(tx,targetTeamId).isEmpty())throw new ServiceException("Target team does not exist");if(type==RelationType.ALLY)requireAllianceRoom(tx,actor.teamId(),targetTeamId); UUID low=lower(actor.teamId(),targetTeamId); UUID high=higher(actor.teamId(),targetTeamId); try(PreparedStatement delete=tx.prepareStatement("DELETE FROM nt_team_relations WHERE team_low=? AND team_high=?")){delete.setString(1,low.toString());delete.setString(2,high.toString());delete.executeUpdate();} long now=System.currentTimeMillis(); String status=(type==RelationType.ALLY||type==RelationType.TRUCE)?"PENDING":"ACTIVE"; try(PreparedStatement insert=tx.prepareStatement("INSERT INTO nt_team_relations(team_low,team_high,relation_type,status,actor_team,created_at,updated_at) VALUES(?,?,?,?,?,?,?)")){insert.setString(1,low.toString());insert.setString(2,high.toString());insert.setString(3,type.name());insert.setString(4,status);insert.setString(5,actor.teamId().toString());insert.setLong(6,now);insert.setLong(7,now);insert.executeUpdate();} log(tx,actor.teamId(),actorId,null,"RELATION","RELATION_REQUESTED","relation.requested","PUBLIC_TEAM",Map.of("target",targetTeamId.toString(),"type",type.name())); return null;})); }
    /**
     * The pending row must name sourceTeamId as its actor_team, so only the team that received a
     * request can answer it, not the one that sent it. ACCEPT_ALLIANCE also covers truce requests.
     * A denied row stays as DENIED until the next request or removal deletes the pair. Accepting
     * an alliance checks both teams' ACTIVE alliance counts against their ALLIES limit again.
     */
    @Override public CompletionStage<Void> respond(UUID actorId,UUID sourceTeamId,boolean accept){ return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);requirePermission(tx,actor,TeamRolePermission.ACCEPT_ALLIANCE);UUID low=lower(actor.teamId(),sourceTeamId);UUID high=higher(actor.teamId(),sourceTeamId);if(accept){String type=null;try(PreparedStatement s=tx.prepareStatement("SELECT relation_type FROM nt_team_relations WHERE team_low=? AND team_high=? AND actor_team=? AND status='PENDING'")){s.setString(1,low.toString());s.setString(2,high.toString());s.setString(3,sourceTeamId.toString());try(ResultSet r=s.executeQuery()){if(r.next())type=r.getString(1);}}if(RelationType.ALLY.name().equals(type))requireAllianceRoom(tx,actor.teamId(),sourceTeamId);}try(PreparedStatement update=tx.prepareStatement("UPDATE nt_team_relations SET status=?,updated_at=? WHERE team_low=? AND team_high=? AND actor_team=? AND status='PENDING'")){update.setString(1,accept?"ACTIVE":"DENIED");update.setLong(2,System.currentTimeMillis());update.setString(3,low.toString());update.setString(4,high.toString());update.setString(5,sourceTeamId.toString());if(update.executeUpdate()==0)throw new ServiceException("No pending relationship request");} log(tx,actor.teamId(),actorId,null,"RELATION",accept?"RELATION_ACCEPTED":"RELATION_DENIED","relation.responded","PUBLIC_TEAM",Map.of("source",sourceTeamId.toString())); return null;})); }
    /**
     * Each ACTIVE row is mapped to the team on the other side of the pair, so the result is seen
     * from teamId's side. The returned map is unmodifiable, with no guaranteed order.
     */
    @Override public CompletionStage<Map<UUID,RelationType>> relationships(UUID teamId){return database.supply(c->{Map<UUID,RelationType>out=new LinkedHashMap<>();try(PreparedStatement s=c.prepareStatement("SELECT team_low,team_high,relation_type FROM nt_team_relations WHERE (team_low=? OR team_high=?) AND status='ACTIVE'")){s.setString(1,teamId.toString());s.setString(2,teamId.toString());try(ResultSet r=s.executeQuery()){while(r.next()){UUID low=UUID.fromString(r.getString(1));UUID high=UUID.fromString(r.getString(2));out.put(low.equals(teamId)?high:low,RelationType.valueOf(r.getString(3)));}}}return Map.copyOf(out);});} 
    /**
     * Deletes the pair's row in any status, so it also withdraws or clears pending and denied
     * requests.
     */
    public CompletionStage<Void> removeRelation(UUID actorId,UUID otherTeam){return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);requirePermission(tx,actor,TeamRolePermission.REMOVE_ALLIANCE);UUID low=lower(actor.teamId(),otherTeam),high=higher(actor.teamId(),otherTeam);try(PreparedStatement d=tx.prepareStatement("DELETE FROM nt_team_relations WHERE team_low=? AND team_high=?")){d.setString(1,low.toString());d.setString(2,high.toString());if(d.executeUpdate()==0)throw new ServiceException("Relationship not found");}log(tx,actor.teamId(),actorId,null,"RELATION","RELATION_REMOVED","relation.removed","PUBLIC_TEAM",Map.of("target",otherTeam.toString()));return null;}));} 
    /**
     * Reads the flag of an active team; an archived or missing team fails with "Team not found".
     */
    public CompletionStage<Boolean> teamPvp(UUID teamId){return database.supply(c->{try(PreparedStatement s=c.prepareStatement("SELECT team_pvp_enabled FROM nt_teams WHERE id=? AND archived=0")){s.setString(1,teamId.toString());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("Team not found");return r.getInt(1)!=0;}}});} 
    /**
     * Decides by fixed role, not by the permission table: OWNER always may toggle, ADMIN only when
     * adminCanToggle is true, and MEMBER never. Asking for the current value returns it without
     * writing or logging. The update matches the value just read, so a change made in between
     * leaves zero rows and the call fails.
     */
    public CompletionStage<Boolean> setTeamPvp(UUID actorId,boolean enabled,boolean adminCanToggle){return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);FixedTeamRole role=roleOf(actor);if(role!=FixedTeamRole.OWNER&&(role!=FixedTeamRole.ADMIN||!adminCanToggle)){throw new ServiceException("Your team role cannot toggle Team PvP");}boolean current;try(PreparedStatement q=tx.prepareStatement("SELECT team_pvp_enabled FROM nt_teams WHERE id=? AND archived=0")){q.setString(1,actor.teamId().toString());try(ResultSet r=q.executeQuery()){if(!r.next())throw new ServiceException("Team not found");current=r.getInt(1)!=0;}}if(current==enabled)return enabled;try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET team_pvp_enabled=? WHERE id=? AND team_pvp_enabled=?")){s.setInt(1,enabled?1:0);s.setString(2,actor.teamId().toString());s.setInt(3,current?1:0);if(s.executeUpdate()!=1)throw new ServiceException("Team PvP changed concurrently; try again");}log(tx,actor.teamId(),actorId,null,"SETTING","TEAM_PVP_CHANGED","team.pvp-changed","PUBLIC_TEAM",Map.of("enabled",Boolean.toString(enabled)));return enabled;}));} 
    /**
     * Answers the same role question that changeTeamColor enforces, using the palette's current
     * adminCanChange setting.
     */
    public CompletionStage<Boolean> mayChangeTeamColor(UUID actorId, boolean administrativeBypass) {
        return database.supply(connection -> { MemberContext actor = requireMember(connection, actorId); return canChangeTeamColor(roleOf(actor), administrativeBypass, teamColors.adminCanChange()); });
    }

    /**
     * The colour id is looked up in the palette, and checked to be enabled, before any database
     * work.
     */
    public CompletionStage<TeamView> changeTeamColor(UUID actorId, String requestedColorId, boolean administrativeBypass) {
        var requested = teamColors.find(requestedColorId).orElseThrow(() -> new ServiceException("That team color does not exist"));
        if (!requested.enabled()) return failed("That team color is disabled");
        return database.supply(connection -> database.transaction(connection, transaction -> {
            MemberContext actor = requireMember(transaction, actorId);
            FixedTeamRole role = roleOf(actor);
            // canChangeTeamColor decides from the fixed role, the caller's bypass flag and the
            // palette setting.
            if (!canChangeTeamColor(role, administrativeBypass, teamColors.adminCanChange())) throw new ServiceException("Only a team owner can change the team color");
            TeamView current = findTeam(transaction, actor.teamId()).orElseThrow(() -> new ServiceException("Team not found"));
            // Picking the colour already in use fails here with a message, so an unchanged row is
            // never written.
            if (current.colorId().equals(requested.id())) throw new ServiceException("That team color is already selected");
            // Writes both color_id and the hex column. The color_id<>? guard leaves the row
            // unchanged if the same colour was set in the meantime, and that case reports the same
            // error.
            try (PreparedStatement update = transaction.prepareStatement("UPDATE nt_teams SET color_id=?,color=? WHERE id=? AND color_id<>?")) {
                update.setString(1, requested.id()); update.setString(2, requested.hex()); update.setString(3, actor.teamId().toString()); update.setString(4, requested.id());
                if (update.executeUpdate() != 1) throw new ServiceException("That team color is already selected");
            }
            // The log records the old colour id, the new colour id and the hex.
            log(transaction, actor.teamId(), actorId, null, "SETTING", "TEAM_COLOR_CHANGED", "team.color-changed", "PUBLIC_TEAM", Map.of("old-color", current.colorId(), "new-color", requested.id(), "hex", requested.hex()));
            return findTeam(transaction, actor.teamId()).orElseThrow();
        }));
    }

    /**
     * True for any OWNER, for any role when administrativeBypass is set, and for ADMIN only when
     * adminCanChange is set. For example, an ADMIN with both flags false gets false, while a
     * MEMBER with the bypass flag gets true.
     */
    static boolean canChangeTeamColor(FixedTeamRole role, boolean administrativeBypass, boolean adminCanChange) { return role == FixedTeamRole.OWNER || administrativeBypass || (adminCanChange && role == FixedTeamRole.ADMIN); }

    /**
     * Boolean.parseBoolean treats only "true", in any case, as true, so a stored "yes" reads as
     * false. A missing row falls back to defaultValue.
     */
    public CompletionStage<Boolean> setting(UUID teamId,String key,boolean defaultValue){return database.supply(c->{try(PreparedStatement s=c.prepareStatement("SELECT setting_value FROM nt_team_settings WHERE team_id=? AND setting_key=?")){s.setString(1,teamId.toString());s.setString(2,key);try(ResultSet r=s.executeQuery()){return r.next()?Boolean.parseBoolean(r.getString(1)):defaultValue;}}});} 
    /**
     * Flips the current value, using defaultValue when no row exists, then replaces the row by
     * delete and insert and returns the new value. With no row and defaultValue false, the first
     * toggle stores "true".
     */
    public CompletionStage<Boolean> toggleSetting(UUID actorId,String key,TeamRolePermission permission,boolean defaultValue){return database.supply(c->database.transaction(c,tx->{MemberContext actor=requireMember(tx,actorId);requirePermission(tx,actor,permission);boolean next=!readSetting(tx,actor.teamId(),key,defaultValue);try(PreparedStatement d=tx.prepareStatement("DELETE FROM nt_team_settings WHERE team_id=? AND setting_key=?")){d.setString(1,actor.teamId().toString());d.setString(2,key);d.executeUpdate();}try(PreparedStatement s=tx.prepareStatement("INSERT INTO nt_team_settings(team_id,setting_key,setting_value) VALUES(?,?,?)")){s.setString(1,actor.teamId().toString());s.setString(2,key);s.setString(3,Boolean.toString(next));s.executeUpdate();}log(tx,actor.teamId(),actorId,null,"SETTING","SETTING_CHANGED","setting.changed","PUBLIC_TEAM",Map.of("key",key,"value",Boolean.toString(next)));return next;}));} 
    /**
     * Newest first, using the shared page clamp. metadata comes back as the Map.toString text that
     * log stored.
     */
    public CompletionStage<List<LogView>> logs(UUID teamId,int page,int pageSize){return database.supply(c->{List<LogView>out=new ArrayList<>();try(PreparedStatement s=c.prepareStatement("SELECT id,actor_id,target_id,category,action_type,server_id,created_at,message_key,metadata,visibility FROM nt_team_logs WHERE team_id=? ORDER BY created_at DESC LIMIT ? OFFSET ?")){int size=clampPageSize(pageSize);s.setString(1,teamId.toString());s.setInt(2,size);s.setInt(3,Math.max(0,page)*size);try(ResultSet r=s.executeQuery()){while(r.next())out.add(new LogView(UUID.fromString(r.getString(1)),nullableUuid(r.getString(2)),nullableUuid(r.getString(3)),r.getString(4),r.getString(5),r.getString(6),Instant.ofEpochMilli(r.getLong(7)),r.getString(8),r.getString(9),r.getString(10)));}}return List.copyOf(out);});} 

    /**
     * A null amount only removes the override. A non-null amount must lie between 0 and the type's
     * hard cap, and that check runs after the delete, inside the same transaction. Only this
     * type's cache entry is dropped, and a removal is logged with the amount "null".
     */
    public CompletionStage<Void> setLimitOverride(UUID teamId, LimitType type, Integer amount) { return database.supply(c->database.transaction(c,tx->{try(PreparedStatement d=tx.prepareStatement("DELETE FROM nt_team_limit_overrides WHERE team_id=? AND limit_type=?")){d.setString(1,teamId.toString());d.setString(2,type.name());d.executeUpdate();} if(amount!=null){if(amount<0||amount>hardCaps.get(type))throw new ServiceException("Limit must be between 0 and "+hardCaps.get(type));try(PreparedStatement i=tx.prepareStatement("INSERT INTO nt_team_limit_overrides(team_id,limit_type,amount) VALUES(?,?,?)")){i.setString(1,teamId.toString());i.setString(2,type.name());i.setInt(3,amount);i.executeUpdate();}} limitCache.remove(teamId+":"+type);log(tx,teamId,null,null,"ADMIN","LIMIT_OVERRIDE_CHANGED","admin.limit","ADMIN_ONLY",Map.of("type",type.name(),"amount",String.valueOf(amount)));return null;})); }
    /**
     * When level is given, only level is written, raised to at least 1; otherwise experience is
     * written, raised to at least 0. All of the team's cached limits are dropped because
     * progressionBonus depends on the level.
     */
    public CompletionStage<Void> setProgression(UUID teamId, Integer level, Long experience) { return database.supply(c->database.transaction(c,tx->{if(findTeam(tx,teamId).isEmpty())throw new ServiceException("Team not found");String sql=level!=null?"UPDATE nt_teams SET level=? WHERE id=?":"UPDATE nt_teams SET experience=? WHERE id=?";try(PreparedStatement s=tx.prepareStatement(sql)){if(level!=null)s.setInt(1,Math.max(1,level));else s.setLong(1,Math.max(0,experience));s.setString(2,teamId.toString());s.executeUpdate();}limitCache.keySet().removeIf(k->k.startsWith(teamId.toString()));return null;})); }
    /**
     * Nothing is written while conflicts exist: another active team now uses the normalized name
     * or tag, or a former member from the snapshot is now in some team; the report lists each
     * conflict. Otherwise the team is unarchived with its keys set back to the normalized forms.
     * Each "player=role" entry is re-inserted with that role id, or with the MEMBER role if no id
     * was stored, and the archive row gets restored_at. Archive leaves role rows in place, so the
     * stored ids still point at this team's roles.
     */
    public CompletionStage<RestoreReport> restore(UUID teamId){return database.supply(c->database.transaction(c,tx->{String name,tag,normalizedName,normalizedTag,owner;String snapshot;try(PreparedStatement q=tx.prepareStatement("SELECT t.name,t.tag,t.normalized_name,t.normalized_tag,t.owner_id,a.snapshot FROM nt_teams t JOIN nt_archived_teams a ON a.team_id=t.id WHERE t.id=? AND t.archived=1 AND a.restored_at IS NULL")){q.setString(1,teamId.toString());try(ResultSet r=q.executeQuery()){if(!r.next())throw new ServiceException("Archived team not found");name=r.getString(1);tag=r.getString(2);normalizedName=r.getString(3);normalizedTag=r.getString(4);owner=r.getString(5);snapshot=r.getString(6);}} List<String>conflicts=new ArrayList<>(); try(PreparedStatement q=tx.prepareStatement("SELECT id FROM nt_teams WHERE archived=0 AND (normalized_name=? OR normalized_tag=?)")){q.setString(1,normalizedName);q.setString(2,normalizedTag);try(ResultSet r=q.executeQuery()){while(r.next())conflicts.add("Identity is now used by team "+r.getString(1));}} List<String>members=snapshot.isBlank()?List.of():List.of(snapshot.split(",")); for(String encoded:members){String player=encoded.split("=",2)[0];try(PreparedStatement q=tx.prepareStatement("SELECT team_id FROM nt_team_members WHERE player_id=?")){q.setString(1,player);try(ResultSet r=q.executeQuery()){if(r.next())conflicts.add("Former member "+player+" is now in team "+r.getString(1));}}} if(!conflicts.isEmpty())return new RestoreReport(false,List.copyOf(conflicts),0); long now=System.currentTimeMillis(); try(PreparedStatement u=tx.prepareStatement("UPDATE nt_teams SET archived=0,archived_at=NULL,name_key=?,tag_key=? WHERE id=?")){u.setString(1,normalizedName);u.setString(2,normalizedTag);u.setString(3,teamId.toString());u.executeUpdate();} int restored=0; for(String encoded:members){String[]pieces=encoded.split("=",2);UUID player=UUID.fromString(pieces[0]);UUID role=(pieces.length==2)?UUID.fromString(pieces[1]):defaultRole(tx,teamId);insertMember(tx,player,teamId,role,now,"TEAM_RESTORED");restored++;} try(PreparedStatement u=tx.prepareStatement("UPDATE nt_archived_teams SET restored_at=? WHERE team_id=?")){u.setLong(1,now);u.setString(2,teamId.toString());u.executeUpdate();} log(tx,teamId,null,null,"ADMIN","TEAM_RESTORED","admin.restored","ADMIN_ONLY",Map.of("members",Integer.toString(restored))); return new RestoreReport(true,List.of(),restored);})); }
    /**
     * Accepts only name or tag and validates before any database work. It has no membership or
     * permission check. The name path checks exact and near matches against other active teams,
     * and the tag path checks the tag.
     */
    public CompletionStage<Void> adminUpdateProfile(UUID teamId,String field,String value){String safe=value.strip();String column;try{if(field.equals("name")){column="name";safe=validateName(value,minName,maxName,"team name");}else if(field.equals("tag")){column="tag";safe=validateName(value,minTag,maxTag,"team tag").replace(" ","").toUpperCase(Locale.ROOT);}else throw new ServiceException("Only name or tag may be changed here");}catch(ServiceException invalid){return CompletableFuture.failedFuture(invalid);}String finalSafe=safe;return database.supply(c->database.transaction(c,tx->{if(findTeam(tx,teamId).isEmpty())throw new ServiceException("Team not found");String normalized=TeamNameNormalizer.normalize(finalSafe);if(column.equals("name")){ensureNameAvailable(tx,finalSafe,normalized,null,teamId);try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET name=?,normalized_name=?,name_key=? WHERE id=?")){s.setString(1,finalSafe);s.setString(2,normalized);s.setString(3,normalized);s.setString(4,teamId.toString());s.executeUpdate();}}else{ensureTagAvailable(tx,normalized,teamId);try(PreparedStatement s=tx.prepareStatement("UPDATE nt_teams SET tag=?,normalized_tag=?,tag_key=? WHERE id=?")){s.setString(1,finalSafe);s.setString(2,normalized);s.setString(3,normalized);s.setString(4,teamId.toString());s.executeUpdate();}}return null;}));} 
    /**
     * Adds the player as MEMBER after checking that they are in no team, that the team is active
     * and that it has room. The log names the player as target and has no actor.
     */
    public CompletionStage<Void> adminAddMember(UUID teamId,UUID playerId){return database.supply(c->database.transaction(c,tx->{if(findPlayerTeam(tx,playerId).isPresent())throw new ServiceException("Player already belongs to a team");if(findTeam(tx,teamId).isEmpty())throw new ServiceException("Team not found");ensureMemberCapacity(tx,teamId);insertMember(tx,playerId,teamId,defaultRole(tx,teamId),System.currentTimeMillis(),"ADMIN_FORCE_JOIN");log(tx,teamId,null,playerId,"ADMIN","MEMBER_FORCE_ADDED","admin.member-added","ADMIN_ONLY",Map.of());return null;}));} 
    /**
     * Uses the same owner rules as leave: the last OWNER cannot be removed, and removing the
     * primary owner passes that status to the earliest-joined remaining OWNER.
     */
    public CompletionStage<Void> adminRemoveMember(UUID teamId,UUID playerId){return database.supply(c->database.transaction(c,tx->{MemberContext member=requireMember(tx,playerId);if(!member.teamId().equals(teamId))throw new ServiceException("Player is not in that team");TeamView team=findTeam(tx,teamId).orElseThrow();if(roleOf(member)==FixedTeamRole.OWNER){if(countRole(tx,teamId,FixedTeamRole.OWNER)<=1)throw new ServiceException("The final owner cannot be removed");if(team.ownerId().equals(playerId))setPrimaryOwner(tx,teamId,findOtherOwner(tx,teamId,playerId));}removeMember(tx,member,"ADMIN_REMOVED");log(tx,teamId,null,playerId,"ADMIN","MEMBER_FORCE_REMOVED","admin.member-removed","ADMIN_ONLY",Map.of());return null;}));} 
    /**
     * Works like transfer but with no acting owner. An ADMIN is promoted if the owner cap allows,
     * an OWNER is made primary directly, and the log stores the previous primary owner.
     */
    public CompletionStage<Void> adminSetOwner(UUID teamId,UUID playerId){return database.supply(c->database.transaction(c,tx->{TeamView team=findTeam(tx,teamId).orElseThrow(()->new ServiceException("Team not found"));MemberContext target=requireMember(tx,playerId);if(!target.teamId().equals(teamId))throw new ServiceException("Player is not in that team");FixedTeamRole current=roleOf(target);if(current==FixedTeamRole.MEMBER)throw new ServiceException("A member must become admin before becoming owner");if(current==FixedTeamRole.ADMIN){if(countRole(tx,teamId,FixedTeamRole.OWNER)>=maximumOwners)throw new ServiceException("Team owner limit reached");assignFixedRole(tx,teamId,null,playerId,current,FixedTeamRole.OWNER,"MEMBER_PROMOTED","ADMIN_ONLY");}setPrimaryOwner(tx,teamId,playerId);log(tx,teamId,null,playerId,"ADMIN","OWNER_FORCE_CHANGED","admin.owner-changed","ADMIN_ONLY",Map.of("previous",team.ownerId().toString()));return null;}));} 
    /**
     * Applies assign's one-step rule and role-transition checks without an acting OWNER or a
     * permission check. The role is given by name and canonicalized by fixedRole.
     */
    public CompletionStage<Void> adminSetRole(UUID teamId,UUID playerId,String roleName){return database.supply(c->database.transaction(c,tx->{MemberContext member=requireMember(tx,playerId);if(!member.teamId().equals(teamId))throw new ServiceException("Player is not in that team");FixedTeamRole current=roleOf(member);FixedTeamRole desired=fixedRole(roleName);if(current==desired)throw new ServiceException("Player already has that role");boolean promote=desired.weight()>current.weight();FixedTeamRole adjacent;try{adjacent=promote?RolePolicy.promotedRole(current):RolePolicy.demotedRole(current);}catch(IllegalStateException error){throw new ServiceException(error.getMessage());}if(adjacent!=desired)throw new ServiceException("Role changes must follow MEMBER to ADMIN to OWNER");validateRoleTransition(tx,teamId,playerId,current,desired,promote);assignFixedRole(tx,teamId,null,playerId,current,desired,promote?"MEMBER_PROMOTED":"MEMBER_DEMOTED","ADMIN_ONLY");return null;}));}
    /**
     * Deletes by normalized name from the home or warp table, and logs the name as given.
     */
    public CompletionStage<Void> adminDeleteLocation(UUID teamId,String name,boolean home){return database.supply(c->database.transaction(c,tx->{String table=home?"nt_team_homes":"nt_team_warps";try(PreparedStatement d=tx.prepareStatement("DELETE FROM "+table+" WHERE team_id=? AND normalized_name=?")){d.setString(1,teamId.toString());d.setString(2,TeamNameNormalizer.normalize(name));if(d.executeUpdate()==0)throw new ServiceException("Location not found");}log(tx,teamId,null,null,"ADMIN",home?"HOME_FORCE_DELETED":"WARP_FORCE_DELETED","admin.location","ADMIN_ONLY",Map.of("name",name));return null;}));} 
    /**
     * NEUTRAL only deletes the pair. Any other type is written ACTIVE at once, without the PENDING
     * step or the alliance-limit check that request applies, and first is recorded as actor_team.
     */
    public CompletionStage<Void> adminSetRelation(UUID first,UUID second,RelationType type){return database.supply(c->database.transaction(c,tx->{if(first.equals(second))throw new ServiceException("A team cannot relate to itself");if(findTeam(tx,first).isEmpty()||findTeam(tx,second).isEmpty())throw new ServiceException("Team not found");UUID low=lower(first,second),high=higher(first,second);try(PreparedStatement d=tx.prepareStatement("DELETE FROM nt_team_relations WHERE team_low=? AND team_high=?")){d.setString(1,low.toString());d.setString(2,high.toString());d.executeUpdate();}if(type!=RelationType.NEUTRAL){long now=System.currentTimeMillis();try(PreparedStatement i=tx.prepareStatement("INSERT INTO nt_team_relations(team_low,team_high,relation_type,status,actor_team,created_at,updated_at) VALUES(?,?,?,?,?,?,?)")){i.setString(1,low.toString());i.setString(2,high.toString());i.setString(3,type.name());i.setString(4,"ACTIVE");i.setString(5,first.toString());i.setLong(6,now);i.setLong(7,now);i.executeUpdate();}}log(tx,first,null,null,"ADMIN","RELATION_FORCE_CHANGED","admin.relation","ADMIN_ONLY",Map.of("target",second.toString(),"type",type.name()));return null;}));}

    /**
     * Takes a lease on the team's vault. With no row yet, one is created with a null payload,
     * revision 0 and the new lease. An existing lease whose expiry is after now blocks the call;
     * otherwise the update, which repeats the free-or-expired test, takes the lease, and if it
     * matches no row the vault is reported in use. With leaseMillis 30,000 at time t, the lease
     * ends at t + 30,000. The returned revision is the one the caller must commit against.
     */
    public CompletionStage<VaultData> acquireVault(UUID teamId,UUID playerId,int rows,long leaseMillis){return database.supply(c->database.transaction(c,tx->{long now=System.currentTimeMillis();String token=UUID.randomUUID().toString();VaultData current=null;try(PreparedStatement q=tx.prepareStatement("SELECT payload,revision,lease_token,lease_expires_at FROM nt_team_vaults WHERE team_id=?")){q.setString(1,teamId.toString());try(ResultSet r=q.executeQuery()){if(r.next())current=new VaultData(r.getBytes(1),r.getLong(2),r.getString(3),r.getLong(4));}}if(current==null){try(PreparedStatement i=tx.prepareStatement("INSERT INTO nt_team_vaults(team_id,payload,checksum,revision,backup_payload,updated_at,lease_token,lease_server,lease_player,lease_expires_at) VALUES(?,?,?,?,?,?,?,?,?,?)")){i.setString(1,teamId.toString());i.setBytes(2,null);i.setString(3,null);i.setLong(4,0);i.setBytes(5,null);i.setLong(6,now);i.setString(7,token);i.setString(8,serverId);i.setString(9,playerId.toString());i.setLong(10,now+leaseMillis);i.executeUpdate();}return new VaultData(null,0,token,now+leaseMillis);}if(current.leaseToken()!=null&&current.leaseExpiresAt()>now)throw new ServiceException("The team vault is currently in use");try(PreparedStatement u=tx.prepareStatement("UPDATE nt_team_vaults SET lease_token=?,lease_server=?,lease_player=?,lease_expires_at=? WHERE team_id=? AND (lease_token IS NULL OR lease_expires_at<=?)")){u.setString(1,token);u.setString(2,serverId);u.setString(3,playerId.toString());u.setLong(4,now+leaseMillis);u.setString(5,teamId.toString());u.setLong(6,now);if(u.executeUpdate()!=1)throw new ServiceException("The team vault is currently in use");}return new VaultData(current.payload(),current.revision(),token,now+leaseMillis);}));} 
    /**
     * Extends the lease to now plus leaseMillis, matching on the token alone; if no row carries
     * this token, the lease is reported lost.
     */
    public CompletionStage<Void> renewVault(UUID teamId,String token,long leaseMillis){return database.supply(c->{try(PreparedStatement u=c.prepareStatement("UPDATE nt_team_vaults SET lease_expires_at=? WHERE team_id=? AND lease_token=?")){u.setLong(1,System.currentTimeMillis()+leaseMillis);u.setString(2,teamId.toString());u.setString(3,token);if(u.executeUpdate()!=1)throw new ServiceException("Vault lease was lost");return null;}});} 
    /**
     * Oversized payloads are refused before any database work. The commit must present the current
     * token and the revision from acquireVault. In one update, the old payload moves to
     * backup_payload, the new one is stored, revision rises by one and the lease is cleared.
     * Committing revision 4 yields 5; any other revision or token updates no row and is rejected
     * as stale.
     */
    public CompletionStage<Long> commitVault(UUID teamId,UUID playerId,String token,long revision,byte[] payload,String checksum,int maxBytes){if(payload!=null&&payload.length>maxBytes)return failed("Vault payload exceeds the configured safe limit");return database.supply(c->database.transaction(c,tx->{try(PreparedStatement u=tx.prepareStatement("UPDATE nt_team_vaults SET backup_payload=payload,payload=?,checksum=?,revision=revision+1,updated_at=?,lease_token=NULL,lease_server=NULL,lease_player=NULL,lease_expires_at=NULL WHERE team_id=? AND lease_token=? AND revision=?")){u.setBytes(1,payload);u.setString(2,checksum);u.setLong(3,System.currentTimeMillis());u.setString(4,teamId.toString());u.setString(5,token);u.setLong(6,revision);if(u.executeUpdate()!=1)throw new ServiceException("Stale vault commit rejected");}log(tx,teamId,playerId,null,"VAULT","VAULT_COMMITTED","vault.committed","PRIVILEGED_TEAM",Map.of("revision",Long.toString(revision+1)));return revision+1;}));} 
    /**
     * Clears the lease only while the token still matches. A mismatch updates nothing and is not
     * reported.
     */
    public CompletionStage<Void> releaseVault(UUID teamId,String token){return database.supply(c->{try(PreparedStatement u=c.prepareStatement("UPDATE nt_team_vaults SET lease_token=NULL,lease_server=NULL,lease_player=NULL,lease_expires_at=NULL WHERE team_id=? AND lease_token=?")){u.setString(1,teamId.toString());u.setString(2,token);u.executeUpdate();return null;}});} 
    /**
     * Clears any lease on the team's vault regardless of token, leaving payload and revision
     * untouched.
     */
    public CompletionStage<Void> forceUnlockVault(UUID teamId){return database.supply(c->{try(PreparedStatement u=c.prepareStatement("UPDATE nt_team_vaults SET lease_token=NULL,lease_server=NULL,lease_player=NULL,lease_expires_at=NULL WHERE team_id=?")){u.setString(1,teamId.toString());u.executeUpdate();return null;}});}

    /**
     * All team reads share this fifteen-column layout so readTeam can parse them. primary_owner_id
     * falls back to owner_id, a missing bank account reads as balance "0", and the member count
     * comes from a subquery. Archived teams are excluded.
     */
    private Optional<TeamView> findTeam(Connection c,UUID teamId) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.id=? AND t.archived=0")){s.setString(1,teamId.toString());try(ResultSet r=s.executeQuery()){return r.next()?Optional.of(readTeam(r)):Optional.empty();}}} 
    /**
     * Exact match on normalized_name, among active teams only.
     */
    private Optional<TeamView> findTeamByNormalizedName(Connection c,String normalized) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.normalized_name=? AND t.archived=0")){s.setString(1,normalized);try(ResultSet r=s.executeQuery()){return r.next()?Optional.of(readTeam(r)):Optional.empty();}}} 
    /**
     * Joins through nt_team_members, so the result is the active team that holds the player's
     * member row.
     */
    private Optional<TeamView> findPlayerTeam(Connection c,UUID playerId) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id),t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,t.description,t.color,t.icon,t.color_id FROM nt_teams t LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id JOIN nt_team_members pm ON pm.team_id=t.id WHERE pm.player_id=? AND t.archived=0")){s.setString(1,playerId.toString());try(ResultSet r=s.executeQuery()){return r.next()?Optional.of(readTeam(r)):Optional.empty();}}} 
    /**
     * The colour comes from resolving color_id (column 15) through the current palette, and that
     * palette entry's hex is used, not the stored color column. The balance text is parsed as it
     * is, without rescaling.
     */
    private TeamView readTeam(ResultSet r)throws SQLException{var color=teamColors.resolve(r.getString(15));return new TeamView(UUID.fromString(r.getString(1)),r.getString(2),r.getString(3),UUID.fromString(r.getString(4)),RecruitmentMode.valueOf(r.getString(5)),r.getInt(6),r.getLong(7),new BigDecimal(r.getString(8)),r.getInt(9),r.getInt(10)!=0,Instant.ofEpochMilli(r.getLong(11)),r.getString(12),color.hex(),r.getString(14),color.id());}
    /**
     * Members are joined to their role rows and ordered by role weight descending, then by join
     * time, using the shared page clamp.
     */
    private List<MemberView> readMembers(Connection c,UUID teamId,int page,int pageSize) throws SQLException { List<MemberView>out=new ArrayList<>(); try(PreparedStatement s=c.prepareStatement("SELECT m.player_id,m.team_id,m.role_id,r.name,r.weight,m.joined_at,m.last_seen,m.note FROM nt_team_members m JOIN nt_team_roles r ON r.id=m.role_id WHERE m.team_id=? ORDER BY r.weight DESC,m.joined_at LIMIT ? OFFSET ?")){int size=clampPageSize(pageSize);s.setString(1,teamId.toString());s.setInt(2,size);s.setInt(3,Math.max(0,page)*size);try(ResultSet r=s.executeQuery()){while(r.next())out.add(new MemberView(UUID.fromString(r.getString(1)),UUID.fromString(r.getString(2)),UUID.fromString(r.getString(3)),r.getString(4),r.getInt(5),Instant.ofEpochMilli(r.getLong(6)),Instant.ofEpochMilli(r.getLong(7)),r.getString(8)));}} return List.copyOf(out); }
    /**
     * Finds the player by member row alone, so the caller's team is whatever that row points to;
     * the role name and weight come from the joined role row. No row means "You are not in a
     * team".
     */
    private MemberContext requireMember(Connection c,UUID playerId) throws SQLException { try(PreparedStatement s=c.prepareStatement("SELECT m.team_id,m.role_id,r.weight,r.name FROM nt_team_members m JOIN nt_team_roles r ON r.id=m.role_id WHERE m.player_id=?")){s.setString(1,playerId.toString());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("You are not in a team");return new MemberContext(playerId,UUID.fromString(r.getString(1)),UUID.fromString(r.getString(2)),r.getInt(3),r.getString(4));}}} 
    /**
     * A permission holds only when a row pairs the member's role id with the permission name. Role
     * rows belong to one team, so permissions are per team too.
     */
    private void requirePermission(Connection c,MemberContext member,TeamRolePermission permission)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT 1 FROM nt_team_role_permissions WHERE role_id=? AND permission=?")){s.setString(1,member.roleId().toString());s.setString(2,permission.name());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("Your team role cannot perform this action");}}}
    /**
     * Writes the member row and an open history row (left_at null) with the given reason;
     * removeMember and archive close that history row later.
     */
    private void insertMember(Connection c,UUID player,UUID team,UUID role,long now,String reason)throws SQLException{try(PreparedStatement s=c.prepareStatement("INSERT INTO nt_team_members(player_id,team_id,role_id,joined_at,last_seen,note) VALUES(?,?,?,?,?,?)")){s.setString(1,player.toString());s.setString(2,team.toString());s.setString(3,role.toString());s.setLong(4,now);s.setLong(5,now);s.setString(6,"");s.executeUpdate();}try(PreparedStatement s=c.prepareStatement("INSERT INTO nt_team_membership_history(id,player_id,team_id,joined_at,left_at,reason) VALUES(?,?,?,?,?,?)")){s.setString(1,UUID.randomUUID().toString());s.setString(2,player.toString());s.setString(3,team.toString());s.setLong(4,now);s.setObject(5,null);s.setString(6,reason);s.executeUpdate();}}
    /**
     * Deletes the member row by player id, then closes the open history row for that player and
     * team with the given reason and the current time.
     */
    private void removeMember(Connection c,MemberContext member,String reason)throws SQLException{long now=System.currentTimeMillis();try(PreparedStatement s=c.prepareStatement("DELETE FROM nt_team_members WHERE player_id=?")){s.setString(1,member.playerId().toString());s.executeUpdate();}try(PreparedStatement s=c.prepareStatement("UPDATE nt_team_membership_history SET left_at=?,reason=? WHERE player_id=? AND team_id=? AND left_at IS NULL")){s.setLong(1,now);s.setString(2,reason);s.setString(3,member.playerId().toString());s.setString(4,member.teamId().toString());s.executeUpdate();}}
    /**
     * Creates a new id for each role, so every team owns its own role rows. The map is keyed by
     * role name.
     */
    private Map<String,UUID> createDefaultRoles(Connection c,UUID team)throws SQLException{Map<String,UUID>result=new HashMap<>();for(RoleDefinition role:defaultRoles){UUID id=UUID.randomUUID();insertRole(c,role,team,id);result.put(role.name(),id);}return result;}
    /**
     * Writes the role row, then its permissions as one batch. daily_withdrawal is stored at the
     * money scale.
     */
    private void insertRole(Connection c,RoleDefinition role,UUID team,UUID id)throws SQLException{try(PreparedStatement s=c.prepareStatement("INSERT INTO nt_team_roles(id,team_id,name,weight,icon,color,is_default,is_system,daily_withdrawal) VALUES(?,?,?,?,?,?,?,?,?)")){s.setString(1,id.toString());s.setString(2,team.toString());s.setString(3,role.name());s.setInt(4,role.weight());s.setString(5,role.icon());s.setString(6,role.color());s.setInt(7,role.defaultRole()?1:0);s.setInt(8,role.systemRole()?1:0);s.setString(9,money(role.dailyWithdrawal()).toPlainString());s.executeUpdate();}try(PreparedStatement s=c.prepareStatement("INSERT INTO nt_team_role_permissions(role_id,permission) VALUES(?,?)")){for(TeamRolePermission permission:role.permissions()){s.setString(1,id.toString());s.setString(2,permission.name());s.addBatch();}s.executeBatch();}}
    /**
     * Returns only the three fixed names, heaviest first, each with its permissions loaded by a
     * separate query.
     */
    private List<RoleView> readRoles(Connection c,UUID team)throws SQLException{List<RoleView>out=new ArrayList<>();try(PreparedStatement s=c.prepareStatement("SELECT id,name,weight,icon,color,is_default,is_system,daily_withdrawal FROM nt_team_roles WHERE team_id=? AND name IN ('OWNER','ADMIN','MEMBER') ORDER BY weight DESC")){s.setString(1,team.toString());try(ResultSet r=s.executeQuery()){while(r.next()){UUID id=UUID.fromString(r.getString(1));out.add(new RoleView(id,team,r.getString(2),r.getInt(3),r.getString(4),r.getString(5),r.getInt(6)!=0,r.getInt(7)!=0,readPermissions(c,id),new BigDecimal(r.getString(8))));}}}return List.copyOf(out);}
    private Set<TeamRolePermission> readPermissions(Connection c,UUID role)throws SQLException{EnumSet<TeamRolePermission>out=EnumSet.noneOf(TeamRolePermission.class);try(PreparedStatement s=c.prepareStatement("SELECT permission FROM nt_team_role_permissions WHERE role_id=?")){s.setString(1,role.toString());try(ResultSet r=s.executeQuery()){while(r.next())out.add(TeamRolePermission.valueOf(r.getString(1)));}}return Set.copyOf(out);}
    /**
     * Loads any role by id, whichever team owns it; assign compares that team with the actor's.
     */
    private RoleView roleById(Connection c,UUID id)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT team_id,name,weight,icon,color,is_default,is_system,daily_withdrawal FROM nt_team_roles WHERE id=?")){s.setString(1,id.toString());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("Role not found");return new RoleView(id,UUID.fromString(r.getString(1)),r.getString(2),r.getInt(3),r.getString(4),r.getString(5),r.getInt(6)!=0,r.getInt(7)!=0,readPermissions(c,id),new BigDecimal(r.getString(8)));}}}
    /**
     * fixedRole canonicalizes the name first, so a name other than OWNER, ADMIN or MEMBER fails
     * before the query runs.
     */
    private UUID roleByName(Connection c,UUID team,String name)throws SQLException{FixedTeamRole role=fixedRole(name); try(PreparedStatement s=c.prepareStatement("SELECT id FROM nt_team_roles WHERE team_id=? AND name=?")){s.setString(1,team.toString());s.setString(2,role.name());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("Fixed role not found");return UUID.fromString(r.getString(1));}}}
    /**
     * New members always get the team's MEMBER role.
     */
    private UUID defaultRole(Connection c,UUID team)throws SQLException{return roleByName(c,team,FixedTeamRole.MEMBER.name());}
    /**
     * Exactly one row must change; zero rows means the player has no member row.
     */
    private void setMemberRole(Connection c,UUID player,UUID role)throws SQLException{try(PreparedStatement s=c.prepareStatement("UPDATE nt_team_members SET role_id=? WHERE player_id=?")){s.setString(1,role.toString());s.setString(2,player.toString());if(s.executeUpdate()!=1)throw new ServiceException("Member not found");}}
    /**
     * Reads the columns in locationSelect's order and parses teleport_price from its stored text.
     */
    private TeamLocationView readLocation(ResultSet r)throws SQLException{return new TeamLocationView(UUID.fromString(r.getString(1)),UUID.fromString(r.getString(2)),r.getString(3),UUID.fromString(r.getString(4)),r.getDouble(5),r.getDouble(6),r.getDouble(7),r.getFloat(8),r.getFloat(9),UUID.fromString(r.getString(10)),Instant.ofEpochMilli(r.getLong(11)),r.getString(12),r.getString(13),r.getInt(14),new BigDecimal(r.getString(15)),r.getInt(16),r.getInt(17),r.getInt(18)!=0,r.getLong(19));}

    /**
     * Counts either every member row or only the rows with the MEMBER role, depending on
     * memberLimitMode. It passes the count, the resolved MEMBERS limit, the MEMBER role and the
     * mode to MemberLimitPolicy.hasCapacity, and fails when that answers false. In REGULAR_MEMBERS
     * mode, owners and admins are left out of the count.
     */
    private void ensureMemberCapacity(Connection c,UUID team)throws SQLException{String sql=memberLimitMode==MemberLimitMode.TOTAL_TEAM_SIZE?"SELECT COUNT(*) FROM nt_team_members WHERE team_id=?":"SELECT COUNT(*) FROM nt_team_members m JOIN nt_team_roles r ON r.id=m.role_id WHERE m.team_id=? AND r.name='MEMBER'";int current=count(c,sql,team);if(!MemberLimitPolicy.hasCapacity(current,resolveLimitSync(c,team,LimitType.MEMBERS),FixedTeamRole.MEMBER,memberLimitMode))throw new ServiceException(memberLimitMode==MemberLimitMode.REGULAR_MEMBERS?"Team regular-member limit reached":"Team total-size limit reached");} 
    private FixedTeamRole roleOf(MemberContext member){return fixedRole(member.roleName());} 
    /**
     * A failed canonical parse becomes a ServiceException that lists the supported roles.
     */
    private static FixedTeamRole fixedRole(String name){try{return FixedTeamRole.canonical(name);}catch(IllegalArgumentException error){throw new ServiceException("Only OWNER, ADMIN and MEMBER roles are supported");}}
    /**
     * Counts the team's members whose role row has this name; 0 when no row comes back.
     */
    private int countRole(Connection c,UUID team,FixedTeamRole role)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT COUNT(*) FROM nt_team_members m JOIN nt_team_roles r ON r.id=m.role_id WHERE m.team_id=? AND r.name=?")){s.setString(1,team.toString());s.setString(2,role.name());try(ResultSet r=s.executeQuery()){return r.next()?r.getInt(1):0;}}} 
    /**
     * MEMBER to ADMIN needs fewer admins than maximumAdmins, and ADMIN to OWNER needs fewer owners
     * than maximumOwners. OWNER to ADMIN needs another owner and room for one more admin; if the
     * target is the primary owner, the earliest-joined other OWNER becomes primary here, before
     * the role changes. ADMIN to MEMBER in REGULAR_MEMBERS mode checks capacity, because the
     * target then counts as a regular member. With maximumAdmins 3 and three admins, promoting a
     * member fails.
     */
    private void validateRoleTransition(Connection c,UUID team,UUID target,FixedTeamRole current,FixedTeamRole next,boolean promote)throws SQLException{if(promote&&current==FixedTeamRole.MEMBER&&next==FixedTeamRole.ADMIN&&countRole(c,team,FixedTeamRole.ADMIN)>=maximumAdmins)throw new ServiceException("Team admin limit reached");if(promote&&current==FixedTeamRole.ADMIN&&next==FixedTeamRole.OWNER&&countRole(c,team,FixedTeamRole.OWNER)>=maximumOwners)throw new ServiceException("Team owner limit reached");if(!promote&&current==FixedTeamRole.OWNER&&next==FixedTeamRole.ADMIN){if(countRole(c,team,FixedTeamRole.OWNER)<=1)throw new ServiceException("The final owner cannot be demoted");if(countRole(c,team,FixedTeamRole.ADMIN)>=maximumAdmins)throw new ServiceException("Team admin limit reached");TeamView view=findTeam(c,team).orElseThrow();if(view.ownerId().equals(target))setPrimaryOwner(c,team,findOtherOwner(c,team,target));}if(!promote&&current==FixedTeamRole.ADMIN&&next==FixedTeamRole.MEMBER&&memberLimitMode==MemberLimitMode.REGULAR_MEMBERS)ensureMemberCapacity(c,team);} 
    /**
     * Finds the team's row for the target role, points the member at it, and logs the change with
     * the from and to names.
     */
    private void assignFixedRole(Connection c,UUID team,UUID actor,UUID target,FixedTeamRole from,FixedTeamRole to,String action,String visibility)throws SQLException{setMemberRole(c,target,roleByName(c,team,to.name()));log(c,team,actor,target,"ROLE",action,"role.changed",visibility,Map.of("from",from.name(),"to",to.name()));}
    /**
     * Picks the earliest-joined OWNER other than the excluded player. If there is none it fails,
     * so no caller can leave a team without an owner this way.
     */
    private UUID findOtherOwner(Connection c,UUID team,UUID excluded)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT m.player_id FROM nt_team_members m JOIN nt_team_roles r ON r.id=m.role_id WHERE m.team_id=? AND r.name='OWNER' AND m.player_id<>? ORDER BY m.joined_at LIMIT 1")){s.setString(1,team.toString());s.setString(2,excluded.toString());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("A team must always have at least one owner");return UUID.fromString(r.getString(1));}}} 
    /**
     * Writes owner_id and primary_owner_id together so the two always match.
     */
    private void setPrimaryOwner(Connection c,UUID team,UUID owner)throws SQLException{try(PreparedStatement s=c.prepareStatement("UPDATE nt_teams SET owner_id=?,primary_owner_id=? WHERE id=?")){s.setString(1,owner.toString());s.setString(2,owner.toString());s.setString(3,team.toString());if(s.executeUpdate()!=1)throw new ServiceException("Team not found");}}

    /**
     * Any ban row for the pair counts; bans have no expiry.
     */
    private boolean isBanned(Connection c,UUID team,UUID player)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT 1 FROM nt_team_bans WHERE team_id=? AND player_id=?")){s.setString(1,team.toString());s.setString(2,player.toString());try(ResultSet r=s.executeQuery()){return r.next();}}}
    /**
     * Binds the id as the single parameter of the given count query; returns 0 when no row comes
     * back.
     */
    private int count(Connection c,String sql,UUID id)throws SQLException{try(PreparedStatement s=c.prepareStatement(sql)){s.setString(1,id.toString());try(ResultSet r=s.executeQuery()){return r.next()?r.getInt(1):0;}}}
    /**
     * Both sides must have fewer ACTIVE alliances than their own ALLIES limit. With a limit of 2
     * and two active allies, a team can neither request nor accept another alliance. Pending
     * requests do not count.
     */
    private void requireAllianceRoom(Connection c,UUID first,UUID second)throws SQLException{if(countRelations(c,first,RelationType.ALLY)>=resolveLimitSync(c,first,LimitType.ALLIES)||countRelations(c,second,RelationType.ALLY)>=resolveLimitSync(c,second,LimitType.ALLIES))throw new ServiceException("Alliance limit reached");}
    /**
     * Counts ACTIVE rows of the type where the team is on either side of the pair.
     */
    private int countRelations(Connection c,UUID team,RelationType type)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT COUNT(*) FROM nt_team_relations WHERE (team_low=? OR team_high=?) AND relation_type=? AND status='ACTIVE'")){s.setString(1,team.toString());s.setString(2,team.toString());s.setString(3,type.name());try(ResultSet r=s.executeQuery()){return r.next()?r.getInt(1):0;}}}
    /**
     * A missing account row fails; the stored value is rescaled with money().
     */
    private BigDecimal bankBalance(Connection c,UUID team)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT balance FROM nt_team_bank_accounts WHERE team_id=?")){s.setString(1,team.toString());try(ResultSet r=s.executeQuery()){if(!r.next())throw new ServiceException("Team bank not found");return money(new BigDecimal(r.getString(1)));}}}
    /**
     * A limit of zero or less means there is no daily cap. The day starts at UTC midnight, from
     * Instant truncated to days. Only this actor's successful WITHDRAWAL rows for the team since
     * then are summed: with a limit of 1000 and 700 already withdrawn, 300 more is allowed and 400
     * is refused.
     */
    private void enforceDailyWithdrawal(Connection c,MemberContext actor,BigDecimal amount)throws SQLException{RoleView role=roleById(c,actor.roleId());if(role.dailyWithdrawalLimit().signum()<=0)return;long start=Instant.now().truncatedTo(ChronoUnit.DAYS).toEpochMilli();BigDecimal total=BigDecimal.ZERO;try(PreparedStatement s=c.prepareStatement("SELECT amount FROM nt_team_bank_transactions WHERE team_id=? AND actor_id=? AND type='WITHDRAWAL' AND success=1 AND created_at>=?")){s.setString(1,actor.teamId().toString());s.setString(2,actor.playerId().toString());s.setLong(3,start);try(ResultSet r=s.executeQuery()){while(r.next())total=total.add(new BigDecimal(r.getString(1)));}} if(total.add(amount).compareTo(role.dailyWithdrawalLimit())>0)throw new ServiceException("Daily role withdrawal limit exceeded");}
    /**
     * A blank reference skips the lookup, so such transactions are never matched. Otherwise the
     * first successful transaction with that team and reference is returned.
     */
    private BankTransactionView findTransactionByReference(Connection c,UUID team,String reference)throws SQLException{if(reference.isBlank())return null;try(PreparedStatement s=c.prepareStatement("SELECT id,actor_id,type,amount,balance_before,balance_after,server_id,created_at,reason,success FROM nt_team_bank_transactions WHERE team_id=? AND external_reference=? AND success=1")){s.setString(1,team.toString());s.setString(2,reference);try(ResultSet r=s.executeQuery()){if(!r.next())return null;return new BankTransactionView(UUID.fromString(r.getString(1)),team,nullableUuid(r.getString(2)),TransactionType.valueOf(r.getString(3)),new BigDecimal(r.getString(4)),new BigDecimal(r.getString(5)),new BigDecimal(r.getString(6)),r.getString(7),Instant.ofEpochMilli(r.getLong(8)),r.getString(9),reference,r.getInt(10)!=0);}}}
    /**
     * Parses the same way as setting(), but inside the caller's transaction.
     */
    private boolean readSetting(Connection c,UUID team,String key,boolean fallback)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT setting_value FROM nt_team_settings WHERE team_id=? AND setting_key=?")){s.setString(1,team.toString());s.setString(2,key);try(ResultSet r=s.executeQuery()){return r.next()?Boolean.parseBoolean(r.getString(1)):fallback;}}}
    /**
     * Every log row carries this server's id and the current time. metadata is stored as
     * Map.toString text such as {name=Wolves}; for several entries from Map.of, the order in that
     * text is not fixed. Null team, actor or target ids are stored as null.
     */
    private void log(Connection c,UUID team,UUID actor,UUID target,String category,String action,String messageKey,String visibility,Map<String,String>metadata)throws SQLException{try(PreparedStatement s=c.prepareStatement("INSERT INTO nt_team_logs(id,team_id,actor_id,target_id,category,action_type,server_id,created_at,message_key,metadata,visibility) VALUES(?,?,?,?,?,?,?,?,?,?,?)")){s.setString(1,UUID.randomUUID().toString());s.setString(2,team==null?null:team.toString());s.setString(3,actor==null?null:actor.toString());s.setString(4,target==null?null:target.toString());s.setString(5,category);s.setString(6,action);s.setString(7,serverId);s.setLong(8,System.currentTimeMillis());s.setString(9,messageKey);s.setString(10,metadata.toString());s.setString(11,visibility);s.executeUpdate();}}
    /**
     * Scans every active team in Java and skips the one whose id equals String.valueOf(self); with
     * self null that text is "null", so no team is skipped. An exact normalized match fails first.
     * Otherwise, when similarityDistance is above 0, a TeamNameNormalizer.levenshtein distance
     * within it also fails: stored "wolves" and a new "wolfes" are one substitution apart, so
     * distance 1 refuses the new name. The tag is checked only when normalizedTag is given.
     */
    private void ensureNameAvailable(Connection c,String display,String normalized,String normalizedTag,UUID self)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT name,normalized_name,id FROM nt_teams WHERE archived=0");ResultSet r=s.executeQuery()){while(r.next()){if(r.getString(3).equals(String.valueOf(self)))continue;String existing=r.getString(2);if(existing.equals(normalized))throw new ServiceException("A team already uses that name");if(similarityDistance>0&&TeamNameNormalizer.levenshtein(existing,normalized)<=similarityDistance)throw new ServiceException("That name is too similar to "+r.getString(1));}}if(normalizedTag!=null)ensureTagAvailable(c,normalizedTag,self);}
    /**
     * Exact match on the normalized tag among active teams other than self. With self null, the
     * id<>'null' test keeps every row, so all active teams are checked.
     */
    private void ensureTagAvailable(Connection c,String normalized,UUID self)throws SQLException{try(PreparedStatement s=c.prepareStatement("SELECT 1 FROM nt_teams WHERE normalized_tag=? AND archived=0 AND id<>?")){s.setString(1,normalized);s.setString(2,String.valueOf(self));try(ResultSet r=s.executeQuery()){if(r.next())throw new ServiceException("A team already uses that tag");}}}
    /**
     * Length is counted in code points of the display form, so a character outside the Basic
     * Multilingual Plane counts once. The normalized form must not be blank and must not contain
     * any reserved word as a substring. Returns the display form, not the normalized one.
     */
    private String validateName(String raw,int minimum,int maximum,String label){String display=TeamNameNormalizer.display(raw);int length=display.codePointCount(0,display.length());if(length<minimum||length>maximum)throw new ServiceException("The "+label+" must be "+minimum+"-"+maximum+" characters");String normalized=TeamNameNormalizer.normalize(display);if(normalized.isBlank())throw new ServiceException("The "+label+" must contain letters or numbers");for(String blocked:blockedWords)if(normalized.contains(blocked))throw new ServiceException("The "+label+" contains a reserved word");return display;}
    /**
     * Null or blank gives "No reason supplied". Control characters other than CR, LF and tab are
     * removed, the result is stripped, and it is then cut to 250 characters.
     */
    private static String sanitizeReason(String value){if(value==null||value.isBlank())return"No reason supplied";String safe=value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]","").strip();return safe.substring(0,Math.min(250,safe.length()));}
    /**
     * Rejects null and rounds to moneyScale with HALF_EVEN: with scale 2, 2.345 becomes 2.34 and
     * 2.355 becomes 2.36, each going to the even neighbour.
     */
    private BigDecimal money(BigDecimal value){if(value==null)throw new ServiceException("Amount is required");return value.setScale(moneyScale,RoundingMode.HALF_EVEN);}
    /**
     * Zero at the configured scale, so it prints as "0.00" when the scale is 2.
     */
    private BigDecimal zero(){return BigDecimal.ZERO.setScale(moneyScale);}
    /**
     * Holds page sizes to 1..100: 0 becomes 1 and 250 becomes 100.
     */
    private static int clampPageSize(int size){return Math.max(1,Math.min(100,size));}
    private static UUID nullableUuid(String value){return value==null?null:UUID.fromString(value);}
    /**
     * Orders two teams by their UUID text, so a pair always maps to the same low and high ids
     * whichever team asks. Equal ids give a.
     */
    private static UUID lower(UUID a,UUID b){return a.toString().compareTo(b.toString())<=0?a:b;}
    /**
     * Returns the other id of the pair; for equal ids it returns a, matching lower.
     */
    private static UUID higher(UUID a,UUID b){return lower(a,b).equals(a)?b:a;}
    /**
     * Wraps a message in an already failed stage, so argument checks fail without touching the
     * database.
     */
    private static <T> CompletionStage<T> failed(String message){return CompletableFuture.failedFuture(new ServiceException(message));}
    /**
     * Fallback defaults when config gives none. The switch lists every LimitType, so adding a type
     * without a case will not compile.
     */
    private static int defaultFor(LimitType type){return switch(type){case MEMBERS->10;case HOMES,WARPS->1;case VAULT_ROWS->3;case ALLIES->2;case ENEMIES->10;case ROLES->3;case APPLICATIONS->10;case BANK->1_000_000;case BOUNTIES->3;};}
    /**
     * Fallback hard caps. ROLES is 3 here as well, the same value resolveLimitSync returns for it.
     */
    private static int hardCapFor(LimitType type){return switch(type){case MEMBERS->100;case HOMES,WARPS->25;case VAULT_ROWS->6;case ALLIES->50;case ENEMIES,APPLICATIONS->100;case ROLES->3;case BANK->2_000_000_000;case BOUNTIES->25;};}
    /**
     * Builds one definition per FixedTeamRole value from roles.yml. The admin options come from
     * roles.yml, except the Team PvP toggle, which is read from the main config, and they shape
     * what FixedRolePermissions grants each role.
     */
    private static List<RoleDefinition> loadRoles(ConfigManager configs) {
        FileConfiguration yaml = configs.get("roles.yml");
        FixedRolePermissions.AdminOptions options = new FixedRolePermissions.AdminOptions(
                yaml.getBoolean("team-roles.admin-permissions.delete-homes", false),
                yaml.getBoolean("team-roles.admin-permissions.delete-warps", false),
                yaml.getBoolean("team-roles.admin-permissions.withdraw-bank", false),
                yaml.getBoolean("team-roles.admin-permissions.create-bounties", false),
                configs.main().getBoolean("team-pvp.admin-can-toggle", false));
        List<RoleDefinition> roles = new ArrayList<>();
        for (FixedTeamRole role : FixedTeamRole.values()) {
            // Keys are read under the role's enum name, for example roles.ADMIN.icon.
            String path = "roles." + role.name() + '.';
            String fallbackIcon = switch (role) { case OWNER -> "NETHER_STAR"; case ADMIN -> "DIAMOND_SWORD"; case MEMBER -> "PLAYER_HEAD"; };
            // Fallback colours for each role when roles.yml gives none.
            String fallbackColor = role == FixedTeamRole.OWNER ? "#9D4EDD" : role == FixedTeamRole.ADMIN ? "#C77DFF" : "#FFFFFF";
            // Only MEMBER is marked as the default role, and every role is a system role.
            // daily-withdrawal is parsed as a BigDecimal with default "0", which
            // enforceDailyWithdrawal treats as no cap; a non-numeric value throws
            // NumberFormatException here.
            roles.add(new RoleDefinition(role.name(), role.weight(), yaml.getString(path + "icon", fallbackIcon),
                    yaml.getString(path + "color", fallbackColor), role == FixedTeamRole.MEMBER, true,
                    FixedRolePermissions.forRole(role, options),
                    new BigDecimal(yaml.getString(path + "daily-withdrawal", "0"))));
        }
        // Unmodifiable copy, in the order of FixedTeamRole.values().
        return List.copyOf(roles);
    }
    /**
     * The compact constructor copies permissions into an unmodifiable set, and Set.copyOf also
     * rejects null elements.
     */
    private record RoleDefinition(String name,int weight,String icon,String color,boolean defaultRole,boolean systemRole,Set<TeamRolePermission>permissions,BigDecimal dailyWithdrawal){RoleDefinition{permissions=Set.copyOf(permissions);}}
    /**
     * Snapshot of the caller's member row as read by requireMember; weight and roleName come from
     * the joined role row.
     */
    private record MemberContext(UUID playerId,UUID teamId,UUID roleId,int weight,String roleName){}
    /**
     * Hook for limits supplied from outside this service. It receives the primary owner, the limit
     * type and the configured hard cap, and returns empty to contribute nothing.
     */
    @FunctionalInterface public interface ExternalLimitProvider{OptionalInt resolve(UUID owner,LimitType type,int configuredHardCap);ExternalLimitProvider NONE=(owner,type,cap)->OptionalInt.empty();}
    /**
     * Unchecked, so it can be thrown from inside the database lambdas without being declared.
     * Every rule failure in this class uses it.
     */
    public static final class ServiceException extends RuntimeException{public ServiceException(String message){super(message);}}
    public record InviteView(UUID teamId,String teamName,Instant expiresAt){}
    public record ApplicationView(UUID playerId,String message,Instant createdAt,Instant expiresAt){}
    public record BountyView(UUID id,UUID creatorTeam,UUID targetTeam,BigDecimal reward,int requiredKills,int currentKills,Instant createdAt,Instant expiresAt,String status,UUID winnerTeam){}
    public record LogView(UUID id,UUID actorId,UUID targetId,String category,String action,String serverId,Instant createdAt,String messageKey,String metadata,String visibility){}
    /**
     * conflicts is copied, so the report cannot change after it is built.
     */
    public record RestoreReport(boolean restored,List<String>conflicts,int membersRestored){public RestoreReport{conflicts=List.copyOf(conflicts);}}
    /**
     * The array is cloned on the way in and on every payload() call, so callers cannot change the
     * stored bytes or each other's copies.
     */
    public record VaultData(byte[]payload,long revision,String leaseToken,long leaseExpiresAt){public VaultData{payload=payload==null?null:payload.clone();}@Override public byte[]payload(){return payload==null?null:payload.clone();}}
}
