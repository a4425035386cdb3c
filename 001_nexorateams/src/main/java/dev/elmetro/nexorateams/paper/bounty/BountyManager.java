/*
 * Runs team-against-team bounties stored in SQL: a creating team's bank pays the reward into
 * escrow, killing the target team's primary owner pays it out, and expiry, cancellation or an
 * owner change refunds it. Public methods do their work through database.supply, and the ones that
 * change data also use database.transaction, so checks, status updates, bank adjustments and log
 * inserts share one connection. A bounty's status moves from ACTIVE to COMPLETED, PAYOUT_PENDING,
 * EXPIRED or CANCELLED, and each status-changing UPDATE is guarded by the expected current status
 * and its row count. initialize must run first to create the tables and start the periodic
 * reconcile. Settings are looked up from bounties.yml when each method runs; only serverId is read
 * once.
 */
package dev.elmetro.nexorateams.paper.bounty;

import dev.elmetro.nexorateams.api.model.RecruitmentMode;
import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.bounty.BountyPolicy;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.service.NexoraService;
import dev.elmetro.nexorateams.paper.storage.DatabaseManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class BountyManager implements AutoCloseable {
    /**
     * Column order must match the indexes readTeam reads (1 to 14). The owner falls back from
     * primary_owner_id to owner_id. The LEFT JOIN with COALESCE yields balance '0' for teams
     * without a bank row, and the subquery counts members. The trailing space matters because
     * callers append "FROM" directly.
     */
    private static final String TEAM_COLUMNS = "t.id,t.name,t.tag,COALESCE(t.primary_owner_id,t.owner_id)"
            + ",t.recruitment_mode,t.level,t.experience,COALESCE(b.balance,'0'),"
            + "(SELECT COUNT(*) FROM nt_team_members m WHERE m.team_id=t.id),t.archived,t.created_at,"
            + "t.description,t.color,t.icon ";
    /**
     * Column order must match the indexes summary reads (1 to 11); callers add the space before
     * FROM themselves.
     */
    private static final String BOUNTY_COLUMNS = "id,creator_team,target_team,target_owner_id,target_owner_name,reward,"
            + "created_at,expires_at,status,winner_team,owner_change_policy";

    private final JavaPlugin plugin;
    private final DatabaseManager database;
    private final ConfigManager configs;
    private final NexoraService service;
    /**
     * Read once at construction, defaulting to "survival-1", and written into every bank
     * transaction and log row.
     */
    private final String serverId;
    /**
     * Only when this is true can a killer with no team be paid, and even then killer-without-team
     * must be PERSONAL_BALANCE.
     */
    private final boolean personalBalanceSupported;
    /**
     * Volatile because close sets it while reconcile reads it from Bukkit's async scheduler
     * threads.
     */
    private volatile boolean closed;

    public BountyManager(JavaPlugin plugin,DatabaseManager database,ConfigManager configs,
            NexoraService service,boolean personalBalanceSupported){
        this.plugin=plugin;
        this.database=database;
        this.configs=configs;
        this.service=service;
        this.serverId=configs.main().getString("server-id","survival-1");
        this.personalBalanceSupported=personalBalanceSupported;
    }

    /**
     * Creates the bounty table and the killer/victim cooldown table if missing. Rewards are stored
     * as VARCHAR and parsed back as BigDecimal, so amounts never pass through floating point. Once
     * both statements succeed, a repeating reconcile is scheduled.
     */
    public CompletionStage<Void> initialize(){
        return database.supply(c->{
            try(Statement s=c.createStatement()){
                s.execute("CREATE TABLE IF NOT EXISTS nt_team_bounties_v2 ("
                        +"id VARCHAR(36) PRIMARY KEY,creator_team VARCHAR(36) NOT NULL,"
                        +"target_team VARCHAR(36) NOT NULL,target_owner_id VARCHAR(36) NOT NULL,"
                        +"target_owner_name VARCHAR(64) NOT NULL,reward VARCHAR(48) NOT NULL,"
                        +"created_by VARCHAR(36) NOT NULL,created_at BIGINT NOT NULL,"
                        +"expires_at BIGINT NOT NULL,status VARCHAR(24) NOT NULL,"
                        +"winner_team VARCHAR(36),completion_transaction VARCHAR(36),"
                        +"owner_change_policy VARCHAR(40) NOT NULL,"
                        +"refund_transaction VARCHAR(36),completed_at BIGINT)");
                s.execute("CREATE TABLE IF NOT EXISTS nt_bounty_kill_cooldowns ("
                        +"killer_id VARCHAR(36) NOT NULL,victim_id VARCHAR(36) NOT NULL,"
                        +"last_kill BIGINT NOT NULL,PRIMARY KEY(killer_id,victim_id))");
            }
            return null;
        }).thenRun(()->{
            // 1200 ticks is 60 seconds at Bukkit's 20 ticks per second, used as both first delay
            // and period. The task handle is not kept; after close, each run returns at once from
            // reconcile().
            if(!closed)Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,()->reconcile(),1200L,1200L);
        });
    }

    /**
     * Each configured string goes through money, so "1,000" becomes 1000.00. Zero, negative and
     * non-numeric entries are dropped silently, and the result is unmodifiable.
     */
    public List<BigDecimal> presets(){
        List<BigDecimal>out=new ArrayList<>();
        for(String raw:configs.get("bounties.yml").getStringList("preset-amounts")){
            try{
                BigDecimal amount=money(raw);
                if(amount.signum()>0)out.add(amount);
            }catch(NumberFormatException ignored){
            }
        }
        return List.copyOf(out);
    }

    /**
     * A null or blank filter matches every team; otherwise the filter must appear, ignoring case,
     * in the name or the tag. If the requester has no team, actor throws before any team is read.
     */
    public CompletionStage<List<TeamView>> eligibleTargets(UUID requester,String filter){
        String needle=filter==null?"":filter.strip().toLowerCase(Locale.ROOT);
        return database.supply(c->{
            Actor actor=actor(c,requester);
            boolean allowAllies=configs.get("bounties.yml").getBoolean("target-allies",false);
            // Clamped to at least 1, so a configured 0 or negative value still allows one active
            // bounty per target.
            int limit=Math.max(1,configs.get("bounties.yml").getInt("active-limit-per-target",3));
            List<TeamView>teams=new ArrayList<>();
            // SQL excludes the requester's own team, archived teams, teams flagged staff-hidden,
            // and teams whose primary owner is no longer a member. Rows come strongest first:
            // level, then experience, then oldest creation time.
            String sql="SELECT "+TEAM_COLUMNS+"FROM nt_teams t "
                    +"LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id "
                    +"WHERE t.archived=0 AND t.id<>? "
                    +"AND NOT EXISTS (SELECT 1 FROM nt_team_settings s WHERE s.team_id=t.id "
                    +"AND s.setting_key='staff-hidden' AND LOWER(s.setting_value)='true') "
                    +"AND EXISTS (SELECT 1 FROM nt_team_members om WHERE om.team_id=t.id "
                    +"AND om.player_id=COALESCE(t.primary_owner_id,t.owner_id)) "
                    +"ORDER BY t.level DESC,t.experience DESC,t.created_at ASC";
            try(PreparedStatement q=c.prepareStatement(sql)){
                q.setString(1,actor.teamId.toString());
                try(ResultSet rs=q.executeQuery()){while(rs.next()){
                    TeamView team=readTeam(rs);
                    // The text filter runs per row in Java, so the result keeps the SQL ordering.
                    if(!needle.isEmpty()
                            &&!team.name().toLowerCase(Locale.ROOT).contains(needle)
                            &&!team.tag().toLowerCase(Locale.ROOT).contains(needle))continue;
                    // Each candidate costs one ally lookup here and one count query below.
                    if(!allowAllies&&allied(c,actor.teamId,team.id()))continue;
                    // Only ACTIVE rows not yet past expires_at count, so an expired bounty
                    // awaiting reconcile no longer blocks the target. create applies the same test
                    // before inserting.
                    if(count(c,"SELECT COUNT(*) FROM nt_team_bounties_v2 WHERE target_team=? "
                                    +"AND status='ACTIVE' AND expires_at>?",
                            team.id(),System.currentTimeMillis())>=limit)continue;
                    teams.add(team);
                }}
            }
            return List.copyOf(teams);
        });
    }

    /**
     * Maps each target team to its number of unexpired ACTIVE bounties; teams with none are absent
     * rather than mapped to 0. The result is an unmodifiable copy.
     */
    public CompletionStage<Map<UUID,Integer>> activeTargetCounts(){
        return database.supply(c->{
            Map<UUID,Integer>out=new LinkedHashMap<>();
            try(PreparedStatement q=c.prepareStatement("SELECT target_team,COUNT(*) FROM nt_team_bounties_v2 "
                    +"WHERE status='ACTIVE' AND expires_at>? GROUP BY target_team")){
                q.setLong(1,System.currentTimeMillis());
                try(ResultSet rs=q.executeQuery()){while(rs.next())
                    out.put(UUID.fromString(rs.getString(1)),rs.getInt(2));}
            }
            return Map.copyOf(out);
        });
    }

    /**
     * No expected owner and no name, so the stored owner name becomes the owner's UUID string.
     */
    public CompletionStage<CreatedBounty> create(UUID actor,UUID targetTeam,BigDecimal reward){
        return create(actor,targetTeam,null,null,reward);
    }

    /**
     * Skips the owner-unchanged check; a blank or null name again falls back to the owner's UUID
     * string.
     */
    public CompletionStage<CreatedBounty> create(UUID actor,UUID targetTeam,String ownerName,BigDecimal reward){
        return create(actor,targetTeam,null,ownerName,reward);
    }

    /**
     * Checks run in this order on the transaction connection tx: creator role, target exists and
     * is unarchived, owner unchanged, owner still a member and team not hidden, amount range,
     * BountyPolicy decision, then the target's cap. Only after all pass does the escrow debit
     * happen, followed by the insert and the log.
     */
    public CompletionStage<CreatedBounty> create(UUID actor,UUID targetTeam,UUID expectedTargetOwner,String ownerName,BigDecimal reward){
        return database.supply(c->database.transaction(c,tx->{
            Actor creator=actor(tx,actor);
            authorizeCreation(creator);
            TeamView target=findTeam(tx,targetTeam).orElseThrow(()->new BountyException("Target team is not eligible"));
            // Lets a caller that picked the team earlier reject the request when the target's
            // primary owner has changed since then.
            if(expectedTargetOwner!=null&&!expectedTargetOwner.equals(target.ownerId()))
                throw new BountyException("The target team's primary owner changed; select the team again");
            if(target.archived())throw new BountyException("Archived teams cannot be targeted");
            if(!ownerIsMember(tx,target.id(),target.ownerId())||staffHidden(tx,target.id()))
                throw new BountyException("Target team is not eligible");
            var yaml=configs.get("bounties.yml");
            boolean allowAllies=yaml.getBoolean("target-allies",false);
            // The amount is rounded to two places HALF_UP before the range check. For example,
            // 4999.995 becomes 5000.00 and passes the default minimum of 5000.
            BigDecimal amount=money(reward);
            // Malformed minimum-amount or maximum-amount values throw NumberFormatException from
            // money.
            BigDecimal min=money(yaml.getString("minimum-amount","5000"));
            BigDecimal max=money(yaml.getString("maximum-amount","5000000"));
            if(amount.compareTo(min)<0||amount.compareTo(max)>0)
                throw new BountyException("Bounty amount must be between "+min+" and "+max);
            int activeLimit=Math.max(1,yaml.getInt("active-limit-per-team",3));
            int dailyLimit=Math.max(1,yaml.getInt("daily-creation-limit",5));
            // Truncating an Instant to days gives midnight UTC, so the daily creation limit resets
            // at UTC midnight, whatever the server's time zone.
            long dayStart=Instant.now().truncatedTo(ChronoUnit.DAYS).toEpochMilli();
            int active=count(tx,"SELECT COUNT(*) FROM nt_team_bounties_v2 WHERE creator_team=? "
                    +"AND status='ACTIVE' AND expires_at>?",creator.teamId,System.currentTimeMillis());
            // Counts every bounty created since dayStart in any status, so cancelled or expired
            // ones still use up the daily allowance.
            int today=count(tx,"SELECT COUNT(*) FROM nt_team_bounties_v2 WHERE creator_team=? AND created_at>=?",
                    creator.teamId,dayStart);
            Bank bank=bank(tx,creator.teamId);
            // The policy gets the bank balance, the amount, the ally state and both counts with
            // their limits. A rejection's reason string becomes the BountyException message.
            BountyPolicy.CreationDecision decision=BountyPolicy.create(creator.teamId,target.id(),target.ownerId(),
                    bank.balance,amount,allied(tx,creator.teamId,target.id()),allowAllies,active,activeLimit,
                    today,dailyLimit);
            if(!decision.accepted())throw new BountyException(decision.reason());
            int targetLimit=Math.max(1,yaml.getInt("active-limit-per-target",3));
            // Same unexpired-ACTIVE test as eligibleTargets, repeated here because the target may
            // have gained bounties since it was listed.
            if(count(tx,"SELECT COUNT(*) FROM nt_team_bounties_v2 WHERE target_team=? "
                    +"AND status='ACTIVE' AND expires_at>?",target.id(),System.currentTimeMillis())>=targetLimit)
                throw new BountyException("That team already has the maximum active bounties");
            UUID id=UUID.randomUUID();
            long now=System.currentTimeMillis();
            // duration-hours is at least 1 and defaults to 168. With the default: 168 × 3,600,000
            // = 604,800,000 ms, which is seven days.
            long expiry=now+Math.max(1L,yaml.getLong("duration-hours",168L))*3_600_000L;
            // The reward is held in escrow by debiting the creating team's bank up front.
            adjustBank(tx,creator.teamId,actor,amount.negate(),"BOUNTY_CREATE",
                    "Bounty escrow for "+target.name(),"bounty:create:"+id);
            // Names are stripped, and cut to 64 characters to fit the target_owner_name column.
            String storedOwner=ownerName!=null&&!ownerName.isBlank()?ownerName.strip():target.ownerId().toString();
            if(storedOwner.length()>64)storedOwner=storedOwner.substring(0,64);
            // The owner-change policy is copied onto the row, and reconcile reads it from there,
            // so a later config change does not affect existing bounties.
            String policy=policy().name();
            try(PreparedStatement q=tx.prepareStatement("INSERT INTO nt_team_bounties_v2(id,creator_team,"
                    +"target_team,target_owner_id,target_owner_name,reward,created_by,created_at,expires_at,"
                    +"status,winner_team,completion_transaction,owner_change_policy,refund_transaction,completed_at)"
                    +" VALUES(?,?,?,?,?,?,?,?,?,'ACTIVE',NULL,NULL,?,NULL,NULL)")){
                q.setString(1,id.toString());
                q.setString(2,creator.teamId.toString());
                q.setString(3,target.id().toString());
                q.setString(4,target.ownerId().toString());
                q.setString(5,storedOwner);
                // amount already has scale 2, so this stores text such as "5000.00" that summary
                // can parse back.
                q.setString(6,amount.toPlainString());
                q.setString(7,actor.toString());
                q.setLong(8,now);
                q.setLong(9,expiry);
                q.setString(10,policy);
                q.executeUpdate();
            }
            // The log is filed under the creating team, with the target owner as its target id.
            log(tx,creator.teamId,actor,target.ownerId(),"BOUNTY_CREATED",Map.of("bounty",id.toString(),
                    "targetTeam",target.id().toString(),"reward",amount.toPlainString()));
            return new CreatedBounty(id,creator.teamId,target.id(),target.ownerId(),target.name(),amount,
                    Instant.ofEpochMilli(expiry));
        }));
    }

    /**
     * activeOnly selects ACTIVE rows, including expired ones not yet reconciled; otherwise it
     * selects every other status. The team may appear as creator, target or winner. Results are
     * newest first, capped at 100. states is one of two fixed strings concatenated into the SQL.
     */
    public CompletionStage<List<BountySummary>> list(UUID teamId,boolean activeOnly){
        return database.supply(c->{
            List<BountySummary>out=new ArrayList<>();
            String states=activeOnly?"status='ACTIVE'":"status<>'ACTIVE'";
            try(PreparedStatement q=c.prepareStatement("SELECT "+BOUNTY_COLUMNS+" FROM nt_team_bounties_v2 "
                    +"WHERE (creator_team=? OR target_team=? OR winner_team=?) AND "+states
                    +" ORDER BY created_at DESC LIMIT 100")){
                q.setString(1,teamId.toString());
                q.setString(2,teamId.toString());
                q.setString(3,teamId.toString());
                try(ResultSet rs=q.executeQuery()){while(rs.next())out.add(summary(rs));}
            }
            return List.copyOf(out);
        });
    }

    /**
     * The whole completion, including the reconcile it runs first, happens in one transaction.
     */
    public CompletionStage<List<Completion>> complete(UUID victimId,UUID killerId){
        return database.supply(c->database.transaction(c,tx->complete(tx,victimId,killerId)));
    }

    /**
     * Asks only whether the victim is the owner targeted by some unexpired ACTIVE bounty. It
     * checks no killer team, ally rule or cooldown, so true does not guarantee complete will pay.
     */
    public CompletionStage<Boolean> hasActiveTarget(UUID victimId){
        return database.supply(c->count(c,"SELECT COUNT(*) FROM nt_team_bounties_v2 WHERE target_owner_id=? "
                +"AND status='ACTIVE' AND expires_at>?",victimId,System.currentTimeMillis())>0);
    }

    /**
     * Resolves the killer, reconciles, applies the cooldown, then claims each matching bounty one
     * by one. A bounty whose guarded update fails is skipped. Team killers are credited
     * immediately; team-less killers get PAYOUT_PENDING rows for the caller to settle.
     */
    private List<Completion> complete(Connection c,UUID victimId,UUID killerId) throws SQLException{
        Actor killer;
        try{killer=actor(c,killerId);}
        catch(BountyException noTeam){
            // A team-less killer gets an empty result unless personal balances are supported and
            // killer-without-team is PERSONAL_BALANCE, compared ignoring case.
            if(!personalBalanceSupported||!configs.get("bounties.yml").getString("killer-without-team","IGNORE")
                    .equalsIgnoreCase("PERSONAL_BALANCE"))return List.of();
            killer=new Actor(killerId,null,"MEMBER");
        }
        long now=System.currentTimeMillis();
        // Reconciling first refunds expired bounties and applies owner changes before the victim's
        // bounties are selected. A TRANSFER_TARGET bounty is then found under the new owner's id.
        reconcile(c);
        // Negative values clamp to 0. The default 1800 seconds is 1,800,000 ms. At 0, now minus
        // last_kill is never below the cooldown, so repeat kills always qualify.
        long cooldownMillis=Math.max(0L,configs.get("bounties.yml").getLong("repeated-kill-cooldown-seconds",1800L))*1000L;
        try(PreparedStatement q=c.prepareStatement("SELECT last_kill FROM nt_bounty_kill_cooldowns "
                +"WHERE killer_id=? AND victim_id=?")){
            q.setString(1,killerId.toString());
            q.setString(2,victimId.toString());
            // A recent kill of this victim by this killer voids the whole kill; with no cooldown
            // row, the check passes.
            try(ResultSet rs=q.executeQuery()){if(rs.next()&&now-rs.getLong(1)<cooldownMillis)return List.of();}
        }
        List<BountySummary>active=new ArrayList<>();
        try(PreparedStatement q=c.prepareStatement("SELECT "+BOUNTY_COLUMNS+" FROM nt_team_bounties_v2 "
                +"WHERE target_owner_id=? AND status='ACTIVE' AND expires_at>?")){
            q.setString(1,victimId.toString());
            q.setLong(2,now);
            try(ResultSet rs=q.executeQuery()){while(rs.next())active.add(summary(rs));}
        }
        List<Completion>out=new ArrayList<>();
        boolean allowAllies=configs.get("bounties.yml").getBoolean("target-allies",false);
        for(BountySummary bounty:active){
            // Skipped when the killer's team is the target team, or when the teams are allied and
            // target-allies is off. A team-less killer skips both tests.
            if(killer.teamId!=null&&(killer.teamId.equals(bounty.targetTeam)
                    ||!allowAllies&&allied(c,killer.teamId,bounty.targetTeam)))continue;
            UUID transactionId=UUID.randomUUID();
            // Team-less killers are paid to their personal balance later, so the bounty waits for that payout.
            boolean personal=killer.teamId==null;
            // Marking the bounty before paying keeps it from being claimed again while the
            // personal payout is outstanding.
            String status=personal?"PAYOUT_PENDING":"COMPLETED";
            // The WHERE repeats ACTIVE and unexpired, so if another transaction already changed
            // the row, the count is not 1 and no reward moves.
            try(PreparedStatement update=c.prepareStatement("UPDATE nt_team_bounties_v2 SET status=?,"
                    +"winner_team=?,completion_transaction=?,completed_at=? WHERE id=? AND status='ACTIVE' "
                    +"AND expires_at>?")){
                update.setString(1,status);
                update.setString(2,personal?null:killer.teamId.toString());
                update.setString(3,transactionId.toString());
                update.setLong(4,now);
                update.setString(5,bounty.id.toString());
                update.setLong(6,now);
                if(update.executeUpdate()!=1)continue;
            }
            // Team rewards go straight into the killer's team bank. Personal payouts are left to
            // the caller, who must then call finalizePersonalPayout with the Completion's
            // transactionId.
            if(!personal){
                adjustBank(c,killer.teamId,killerId,bounty.reward,"BOUNTY_REWARD","Bounty reward",
                        "bounty:complete:"+transactionId);
                log(c,killer.teamId,killerId,victimId,"BOUNTY_COMPLETED",Map.of("bounty",bounty.id.toString(),
                        "transaction",transactionId.toString(),"reward",bounty.reward.toPlainString()));
            }
            // winnerTeam is null and personalBalance is true for team-less payouts.
            out.add(new Completion(bounty.id,bounty.creatorTeam,bounty.targetTeam,victimId,killer.teamId,
                    killerId,bounty.reward,transactionId,personal));
        }
        // The cooldown is written once per kill, however many bounties paid, and only when at
        // least one was a team payout. Personal payouts record it in finalizePersonalPayout
        // instead.
        if(out.stream().anyMatch(value->!value.personalBalance))upsertCooldown(c,killerId,victimId,now);
        return List.copyOf(out);
    }

    /**
     * On success the PAYOUT_PENDING row becomes COMPLETED. On failure it returns to ACTIVE with
     * winner, transaction and completed_at cleared, so it can be claimed again, or refunded by
     * reconcile if it has expired meanwhile. Returns false when no pending row has this
     * transactionId, for example when it was already finalized.
     */
    public CompletionStage<Boolean> finalizePersonalPayout(UUID transactionId,UUID killerId,UUID victimId,
            boolean success){
        return database.supply(c->database.transaction(c,tx->{
            String sql=success?"UPDATE nt_team_bounties_v2 SET status='COMPLETED',completed_at=? "
                    +"WHERE completion_transaction=? AND status='PAYOUT_PENDING'"
                    :"UPDATE nt_team_bounties_v2 SET status='ACTIVE',winner_team=NULL,"
                    +"completion_transaction=NULL,completed_at=NULL "
                    +"WHERE completion_transaction=? AND status='PAYOUT_PENDING'";
            int changed;
            try(PreparedStatement update=tx.prepareStatement(sql)){
                // The placeholders shift: on success completed_at is 1 and the transaction id is
                // 2; on failure the id is 1.
                int index=1;
                if(success)update.setLong(index++,System.currentTimeMillis());
                update.setString(index,transactionId.toString());
                changed=update.executeUpdate();
            }
            if(changed!=1)return false;
            if(success){
                upsertCooldown(tx,killerId,victimId,System.currentTimeMillis());
                // Logged with no team, since the reward went to the player rather than a team
                // bank.
                log(tx,null,killerId,victimId,"BOUNTY_COMPLETED",Map.of("transaction",transactionId.toString(),
                        "payout","PERSONAL_BALANCE"));
            }
            return true;
        }));
    }

    /**
     * Only an OWNER-role member of the creating team may cancel. If the bounty is no longer
     * ACTIVE, refund changes nothing and cancel still completes normally.
     */
    public CompletionStage<Void> cancel(UUID actor,UUID bountyId){
        return database.supply(c->database.transaction(c,tx->{
            Actor creator=actor(tx,actor);
            BountySummary bounty=findBounty(tx,bountyId).orElseThrow(()->new BountyException("Bounty not found"));
            if(!creator.teamId.equals(bounty.creatorTeam)||!creator.role.equals("OWNER"))
                throw new BountyException("Only a creating-team owner can cancel this bounty");
            refund(tx,bounty,"CANCELLED",actor);
            return null;
        }));
    }

    /**
     * Returns without waiting for the work. Failures are only logged as a warning with the
     * innermost cause's message, and nothing is returned to the caller.
     */
    public void reconcile(){
        if(closed)return;
        database.supply(c->database.transaction(c,tx->{reconcile(tx);return null;}))
                .exceptionally(error->{
                    plugin.getLogger().warning("Bounty reconciliation failed: "+root(error).getMessage());
                    return null;
                });
    }

    /**
     * Loads every ACTIVE row, expired ones included. Expired bounties are refunded as EXPIRED. A
     * target team now missing or archived (findTeam skips archived teams) is refunded as
     * CANCELLED. Otherwise BountyPolicy compares the stored and current owner under the bounty's
     * stored policy.
     */
    private void reconcile(Connection c) throws SQLException{
        long now=System.currentTimeMillis();
        List<BountySummary>active=new ArrayList<>();
        try(Statement q=c.createStatement();ResultSet rs=q.executeQuery("SELECT "+BOUNTY_COLUMNS+" "
                +"FROM nt_team_bounties_v2 WHERE status='ACTIVE'")){
            while(rs.next())active.add(summary(rs));
        }
        for(BountySummary bounty:active){
            if(bounty.expiresAt.toEpochMilli()<=now){
                refund(c,bounty,"EXPIRED",null);
                continue;
            }
            TeamView current=findTeam(c,bounty.targetTeam).orElse(null);
            if(current==null){
                refund(c,bounty,"CANCELLED",null);
                continue;
            }
            BountyPolicy.OwnerChangeAction action=BountyPolicy.ownerChanged(bounty.targetOwner,current.ownerId(),
                    parsePolicy(bounty.ownerChangePolicy));
            if(action==BountyPolicy.OwnerChangeAction.CANCEL_AND_REFUND)refund(c,bounty,"CANCELLED",null);
            else if(action==BountyPolicy.OwnerChangeAction.TRANSFER_TARGET){
                // Points the bounty at the team's current primary owner, so complete matches kills
                // of that player from now on.
                try(PreparedStatement q=c.prepareStatement("UPDATE nt_team_bounties_v2 SET target_owner_id=?,"
                        +"target_owner_name=? WHERE id=? AND status='ACTIVE'")){
                    q.setString(1,current.ownerId().toString());
                    q.setString(2,current.ownerId().toString());
                    q.setString(3,bounty.id.toString());
                    q.executeUpdate();
                }
            }
        }
    }

    /**
     * The guard on ACTIVE and a null refund_transaction makes a repeated refund, or a refund of a
     * completed bounty, change zero rows and return before any money moves. A null actor marks
     * system refunds from reconcile. The lowercased status builds reasons such as "Bounty expired"
     * and log actions such as BOUNTY_CANCELLED.
     */
    private void refund(Connection c,BountySummary bounty,String status,UUID actor) throws SQLException{
        UUID refundId=UUID.randomUUID();
        try(PreparedStatement update=c.prepareStatement("UPDATE nt_team_bounties_v2 SET status=?,"
                +"refund_transaction=?,completed_at=? WHERE id=? AND status='ACTIVE' AND refund_transaction IS NULL")){
            update.setString(1,status);
            update.setString(2,refundId.toString());
            update.setLong(3,System.currentTimeMillis());
            update.setString(4,bounty.id.toString());
            if(update.executeUpdate()!=1)return;
        }
        adjustBank(c,bounty.creatorTeam,actor,bounty.reward,"REFUND","Bounty "+status.toLowerCase(Locale.ROOT),
                "bounty:refund:"+refundId);
        log(c,bounty.creatorTeam,actor,bounty.targetOwner,"BOUNTY_"+status,Map.of("bounty",bounty.id.toString(),
                "refund",refundId.toString()));
    }

    /**
     * OWNER may always create. ADMIN may only when roles.yml enables create-bounties. Every other
     * role is rejected. Role names arrive uppercased from actor.
     */
    private void authorizeCreation(Actor actor){
        if(actor.role.equals("OWNER"))return;
        if(actor.role.equals("ADMIN")&&configs.get("roles.yml")
                .getBoolean("team-roles.admin-permissions.create-bounties",false))return;
        throw new BountyException("Your team role cannot create bounties");
    }

    /**
     * Throws BountyException when the player has no membership row. The role name is uppercased
     * with Locale.ROOT so comparisons do not depend on the server locale.
     */
    private Actor actor(Connection c,UUID player) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("SELECT m.team_id,r.name FROM nt_team_members m "
                +"JOIN nt_team_roles r ON r.id=m.role_id WHERE m.player_id=?")){
            q.setString(1,player.toString());
            try(ResultSet rs=q.executeQuery()){
                if(!rs.next())throw new BountyException("You are not in a team");
                return new Actor(player,UUID.fromString(rs.getString(1)),rs.getString(2).toUpperCase(Locale.ROOT));
            }
        }
    }

    /**
     * Empty both for unknown ids and for archived teams.
     */
    private Optional<TeamView> findTeam(Connection c,UUID teamId) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("SELECT "+TEAM_COLUMNS+"FROM nt_teams t "
                +"LEFT JOIN nt_team_bank_accounts b ON b.team_id=t.id WHERE t.id=? AND t.archived=0")){
            q.setString(1,teamId.toString());
            try(ResultSet rs=q.executeQuery()){return rs.next()?Optional.of(readTeam(rs)):Optional.empty();}
        }
    }

    /**
     * Reads by position, matching TEAM_COLUMNS. archived is stored as an integer where any nonzero
     * value means true, and the balance text is parsed to BigDecimal.
     */
    private static TeamView readTeam(ResultSet rs) throws SQLException{
        return new TeamView(UUID.fromString(rs.getString(1)),rs.getString(2),rs.getString(3),
                UUID.fromString(rs.getString(4)),RecruitmentMode.valueOf(rs.getString(5)),rs.getInt(6),
                rs.getLong(7),new BigDecimal(rs.getString(8)),rs.getInt(9),rs.getInt(10)!=0,
                Instant.ofEpochMilli(rs.getLong(11)),rs.getString(12),rs.getString(13),rs.getString(14));
    }

    /**
     * Reads by position, matching BOUNTY_COLUMNS. Only winner_team may be null; every other id
     * column must hold a valid UUID.
     */
    private static BountySummary summary(ResultSet rs) throws SQLException{
        String winner=rs.getString(10);
        return new BountySummary(UUID.fromString(rs.getString(1)),UUID.fromString(rs.getString(2)),
                UUID.fromString(rs.getString(3)),UUID.fromString(rs.getString(4)),rs.getString(5),
                new BigDecimal(rs.getString(6)),Instant.ofEpochMilli(rs.getLong(7)),
                Instant.ofEpochMilli(rs.getLong(8)),rs.getString(9),winner==null?null:UUID.fromString(winner),
                rs.getString(11));
    }

    private Optional<BountySummary> findBounty(Connection c,UUID id) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("SELECT "+BOUNTY_COLUMNS+" FROM nt_team_bounties_v2 WHERE id=?")){
            q.setString(1,id.toString());
            try(ResultSet rs=q.executeQuery()){return rs.next()?Optional.of(summary(rs)):Optional.empty();}
        }
    }

    /**
     * The check is symmetric: allied(x, y) and allied(y, x) query the same row because the ids are
     * put in order first. Only an ACTIVE ALLY relation counts.
     */
    private boolean allied(Connection c,UUID a,UUID b) throws SQLException{
        // Relations are stored with the lexicographically smaller team id as team_low.
        UUID low=a.toString().compareTo(b.toString())<=0?a:b;
        UUID high=low.equals(a)?b:a;
        try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM nt_team_relations WHERE team_low=? "
                +"AND team_high=? AND relation_type='ALLY' AND status='ACTIVE'")){
            q.setString(1,low.toString());
            q.setString(2,high.toString());
            try(ResultSet rs=q.executeQuery()){return rs.next();}
        }
    }

    /**
     * Used by create to reject teams whose primary owner has left, matching the EXISTS clause in
     * eligibleTargets.
     */
    private boolean ownerIsMember(Connection c,UUID teamId,UUID ownerId) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("SELECT 1 FROM nt_team_members WHERE team_id=? AND player_id=?")){
            q.setString(1,teamId.toString());q.setString(2,ownerId.toString());
            try(ResultSet rs=q.executeQuery()){return rs.next();}
        }
    }

    /**
     * No settings row means not hidden. Boolean.parseBoolean accepts only "true", ignoring case,
     * which matches the LOWER(...)='true' test in eligibleTargets.
     */
    private boolean staffHidden(Connection c,UUID teamId) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("SELECT setting_value FROM nt_team_settings "
                +"WHERE team_id=? AND setting_key='staff-hidden'")){
            q.setString(1,teamId.toString());
            try(ResultSet rs=q.executeQuery()){return rs.next()&&Boolean.parseBoolean(rs.getString(1));}
        }
    }

    /**
     * Also returns the revision that adjustBank needs for its optimistic update. A team without an
     * account row cannot create bounties or receive rewards.
     */
    private Bank bank(Connection c,UUID teamId) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("SELECT balance,revision FROM nt_team_bank_accounts WHERE team_id=?")){
            q.setString(1,teamId.toString());
            try(ResultSet rs=q.executeQuery()){
                if(!rs.next())throw new BountyException("Team bank account not found");
                return new Bank(new BigDecimal(rs.getString(1)),rs.getLong(2));
            }
        }
    }

    /**
     * Rounds the new balance to two places and refuses to go negative. For example, a balance of
     * 3000.00 with delta -5000.00 gives -2000.00 and throws. The update succeeds only if revision
     * is unchanged; otherwise the call fails with a retry message. A transaction row then records
     * the absolute amount, with before and after balances showing the direction.
     */
    private void adjustBank(Connection c,UUID teamId,UUID actor,BigDecimal delta,String type,
            String reason,String reference) throws SQLException{
        Bank current=bank(c,teamId);
        BigDecimal next=money(current.balance.add(delta));
        if(next.signum()<0)throw new BountyException("Insufficient team bank funds");
        // Optimistic locking on the revision column guards against concurrent balance changes.
        try(PreparedStatement q=c.prepareStatement("UPDATE nt_team_bank_accounts SET balance=?,"
                +"revision=revision+1 WHERE team_id=? AND revision=?")){
            q.setString(1,next.toPlainString());
            q.setString(2,teamId.toString());
            q.setLong(3,current.revision);
            if(q.executeUpdate()!=1)throw new BountyException("Concurrent team-bank update; retry");
        }
        try(PreparedStatement q=c.prepareStatement("INSERT INTO nt_team_bank_transactions(id,team_id,actor_id,"
                +"type,amount,balance_before,balance_after,server_id,created_at,reason,external_reference,"
                +"success,metadata) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")){
            q.setString(1,UUID.randomUUID().toString());
            q.setString(2,teamId.toString());
            // Null for system actions such as reconcile refunds.
            q.setString(3,actor==null?null:actor.toString());
            q.setString(4,type);
            q.setString(5,delta.abs().toPlainString());
            q.setString(6,current.balance.toPlainString());
            q.setString(7,next.toPlainString());
            q.setString(8,serverId);
            q.setLong(9,System.currentTimeMillis());
            q.setString(10,reason);
            q.setString(11,reference);
            q.setInt(12,1);
            q.setString(13,"{bounty=true}");
            q.executeUpdate();
        }
    }

    /**
     * Tries an UPDATE first, and inserts only when no row exists for this killer and victim pair.
     */
    private void upsertCooldown(Connection c,UUID killer,UUID victim,long now) throws SQLException{
        try(PreparedStatement q=c.prepareStatement("UPDATE nt_bounty_kill_cooldowns SET last_kill=? "
                +"WHERE killer_id=? AND victim_id=?")){
            q.setLong(1,now);q.setString(2,killer.toString());q.setString(3,victim.toString());
            if(q.executeUpdate()!=0)return;
        }
        try(PreparedStatement q=c.prepareStatement("INSERT INTO nt_bounty_kill_cooldowns(killer_id,victim_id,"
                +"last_kill) VALUES(?,?,?)")){
            q.setString(1,killer.toString());q.setString(2,victim.toString());q.setLong(3,now);q.executeUpdate();
        }
    }

    /**
     * Every call site binds a team or player id to the first placeholder and a millisecond
     * timestamp to the second. Returns 0 when the query yields no row.
     */
    private int count(Connection c,String sql,UUID id,long millis) throws SQLException{
        try(PreparedStatement q=c.prepareStatement(sql)){
            q.setString(1,id.toString());
            q.setLong(2,millis);
        try(ResultSet rs=q.executeQuery()){return rs.next()?rs.getInt(1):0;}
        }
    }

    /**
     * Metadata is stored as Map.toString text such as {bounty=..., reward=5000.00}; Map.of gives
     * no fixed key order. message_key is the lowercased action, for example bounty_created.
     */
    private void log(Connection c,UUID teamId,UUID actor,UUID target,String action,Map<String,String>metadata)
            throws SQLException{
        try(PreparedStatement q=c.prepareStatement("INSERT INTO nt_team_logs(id,team_id,actor_id,target_id,"
                +"category,action_type,server_id,created_at,message_key,metadata,visibility) "
                +"VALUES(?,?,?,?,?,?,?,?,?,?,?)")){
            q.setString(1,UUID.randomUUID().toString());
            q.setString(2,teamId==null?null:teamId.toString());
            q.setString(3,actor==null?null:actor.toString());
            q.setString(4,target==null?null:target.toString());
            q.setString(5,"BOUNTY");q.setString(6,action);q.setString(7,serverId);
            q.setLong(8,System.currentTimeMillis());q.setString(9,action.toLowerCase(Locale.ROOT));
            q.setString(10,metadata.toString());q.setString(11,"PUBLIC_TEAM");q.executeUpdate();
        }
    }

    /**
     * Defaults to CANCEL_AND_REFUND when owner-change-policy is not set.
     */
    private BountyPolicy.OwnerChangePolicy policy(){
        return parsePolicy(configs.get("bounties.yml").getString("owner-change-policy","CANCEL_AND_REFUND"));
    }

    /**
     * Matching ignores case. A null, unknown or misspelled value falls back to CANCEL_AND_REFUND
     * instead of failing.
     */
    private static BountyPolicy.OwnerChangePolicy parsePolicy(String raw){
        try{return BountyPolicy.OwnerChangePolicy.valueOf((raw==null?"CANCEL_AND_REFUND":raw).toUpperCase(Locale.ROOT));}
        catch(IllegalArgumentException ignored){return BountyPolicy.OwnerChangePolicy.CANCEL_AND_REFUND;}
    }

    /**
     * Commas are removed as thousands separators, so "1,500.5" becomes 1500.50. Text that is still
     * not a number throws NumberFormatException.
     */
    private static BigDecimal money(String raw){
        return money(new BigDecimal(raw.replace(",","")));
    }

    /**
     * Two decimal places, rounding halves up: 2.345 becomes 2.35 and 2.344 becomes 2.34.
     */
    private static BigDecimal money(BigDecimal value){
        return value.setScale(2,RoundingMode.HALF_UP);
    }

    /**
     * Follows getCause to the last throwable, so the warning shows the underlying message instead
     * of a wrapper's.
     */
    private static Throwable root(Throwable error){
        Throwable current=error;
        while(current.getCause()!=null)current=current.getCause();
        return current;
    }

    /**
     * Only sets the flag. It neither closes the database nor cancels the scheduled timer; later
     * reconcile runs just return.
     */
    @Override
    public void close(){closed=true;}

    /**
     * teamId is null only for team-less killers in the personal-balance path; role is uppercase.
     */
    private record Actor(UUID playerId,UUID teamId,String role){}
    /**
     * revision is the optimistic-lock value checked by adjustBank's update.
     */
    private record Bank(BigDecimal balance,long revision){}

    public record CreatedBounty(UUID id,UUID creatorTeam,UUID targetTeam,UUID targetOwner,String targetTeamName,
                                BigDecimal reward,Instant expiresAt){}
    public record BountySummary(UUID id,UUID creatorTeam,UUID targetTeam,UUID targetOwner,String targetOwnerName,
                                BigDecimal reward,Instant createdAt,Instant expiresAt,String status,
                                UUID winnerTeam,String ownerChangePolicy){}
    /**
     * personalBalance true means no bank credit was made, and the caller still owes the payout and
     * the finalizePersonalPayout call.
     */
    public record Completion(UUID bountyId,UUID creatorTeam,UUID targetTeam,UUID victim,UUID winnerTeam,
                             UUID killer,BigDecimal reward,UUID transactionId,boolean personalBalance){}

    /**
     * Unchecked, so the database lambdas can throw it directly. Its message is the reason text
     * from the failed check or policy decision.
     */
    public static final class BountyException extends RuntimeException{
        public BountyException(String message){super(message);}
    }
}
