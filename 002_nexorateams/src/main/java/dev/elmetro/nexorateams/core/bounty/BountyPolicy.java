/*
 * Pure rule checks for team bounties: whether one may be created, whether a kill completes it, and
 * how to react when the target team's primary owner changes. Nothing is stored; callers pass every
 * count, flag and balance.
 */
package dev.elmetro.nexorateams.core.bounty;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

public final class BountyPolicy {
    private BountyPolicy() {
    }

    public static CreationDecision create(UUID creatorTeam, UUID targetTeam, UUID primaryOwner, BigDecimal bankBalance, BigDecimal reward, boolean allied, boolean alliesAllowed, int active, int activeLimit, int createdToday, int dailyLimit) {
        Objects.requireNonNull(creatorTeam);
        Objects.requireNonNull(targetTeam);
        Objects.requireNonNull(primaryOwner);
        Objects.requireNonNull(bankBalance);
        Objects.requireNonNull(reward);
        // Checks run in a fixed order and the first failing one gives the reason, so a
        // self-targeting request with zero reward reports the self-target message.
        if (creatorTeam.equals(targetTeam)) return CreationDecision.reject("Cannot target your own team");
        if (allied && !alliesAllowed) return CreationDecision.reject("Allied teams cannot be targeted");
        if (reward.signum() <= 0) return CreationDecision.reject("Reward must be positive");
        if (bankBalance.compareTo(reward) < 0) return CreationDecision.reject("Insufficient team bank funds");
        if (active >= activeLimit) return CreationDecision.reject("Active bounty limit reached");
        if (createdToday >= dailyLimit) return CreationDecision.reject("Daily bounty limit reached");
        // An accepted decision records the primary owner passed in as the bounty's target;
        // rejections carry null.
        return new CreationDecision(true, "", primaryOwner);
    }

    public static boolean canComplete(UUID victim, UUID snapshottedTarget, UUID killerTeam, UUID targetTeam, boolean allied, boolean alliesAllowed, boolean repeatedKill, boolean active, boolean expired, boolean verifiedPlayer) {
        // Every condition must hold; a killer with no team (null) never completes a bounty, and
        // allied kills count only when allies are allowed.
        return active && !expired && verifiedPlayer && victim.equals(snapshottedTarget) && killerTeam != null && !killerTeam.equals(targetTeam) && (!allied || alliesAllowed) && !repeatedKill;
    }

    public static OwnerChangeAction ownerChanged(UUID snapshottedOwner, UUID currentOwner, OwnerChangePolicy policy) {
        // An unchanged owner needs no action whatever the policy; KEEP_ORIGINAL_TARGET also yields
        // NONE when the owner did change.
        if (snapshottedOwner.equals(currentOwner)) return OwnerChangeAction.NONE;
        return switch (policy) {
            case CANCEL_AND_REFUND -> OwnerChangeAction.CANCEL_AND_REFUND;
            case TRANSFER_TO_NEW_PRIMARY_OWNER -> OwnerChangeAction.TRANSFER_TARGET;
            case KEEP_ORIGINAL_TARGET -> OwnerChangeAction.NONE;
        };
    }

    public record CreationDecision(boolean accepted, String reason, UUID targetOwner) {
        static CreationDecision reject(String reason) {
            return new CreationDecision(false, reason, null);
        }
    }

    public enum OwnerChangeAction {
        NONE,
        CANCEL_AND_REFUND,
        TRANSFER_TARGET
    }

    public enum OwnerChangePolicy {
        CANCEL_AND_REFUND,
        TRANSFER_TO_NEW_PRIMARY_OWNER,
        KEEP_ORIGINAL_TARGET
    }

    public enum KillerWithoutTeamPolicy {
        IGNORE,
        PERSONAL_BALANCE
    }
}
