/*
 * Supplies checks for team role actions: weight comparison, permission lookup, kick and
 * role-change rights, one-step promotion and demotion, and seat limits. The boolean methods report
 * a result, and the require methods throw IllegalStateException on failure. Owner and admin caps
 * use the same clamps as legacy migration: 1..2 owners and 0..3 admins.
 */
package dev.elmetro.nexorateams.core.role;

import dev.elmetro.nexorateams.api.model.FixedTeamRole;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;

import java.util.Set;
import java.util.UUID;

/** Team hierarchy rules: management is limited to lower roles. */
public final class RolePolicy {
    private RolePolicy() {
    }

    /**
     * The comparison is strictly greater, so equal weights cannot manage each other.
     */
    public static boolean canManage(int actorWeight, int targetWeight) {
        return actorWeight > targetWeight;
    }

    public static boolean has(Set<TeamRolePermission> permissions, TeamRolePermission required) {
        // A null set counts as having no permissions.
        return permissions != null && permissions.contains(required);
    }

    public static void requireManage(int actorWeight, int targetWeight) {
        if (!canManage(actorWeight, targetWeight)) {
            throw new IllegalStateException("Cannot manage an equal or higher role");
        }
    }

    /**
     * Owners kick admins and members, admins kick only members, and nobody kicks an owner.
     */
    public static boolean canKick(FixedTeamRole actor, FixedTeamRole target) {
        return actor == FixedTeamRole.OWNER && target != FixedTeamRole.OWNER
                || actor == FixedTeamRole.ADMIN && target == FixedTeamRole.MEMBER;
    }

    public static boolean canChangeRoles(FixedTeamRole actor) {
        return actor == FixedTeamRole.OWNER;
    }

    public static void requireDifferentPlayers(UUID actor, UUID target) {
        if (actor.equals(target)) {
            throw new IllegalStateException("A player cannot promote or demote themselves");
        }
    }

    /**
     * The switch has no default, so adding a FixedTeamRole constant makes this method fail to
     * compile until it is handled.
     */
    public static FixedTeamRole promotedRole(FixedTeamRole current) {
        return switch (current) {
            case MEMBER -> FixedTeamRole.ADMIN;
            case ADMIN -> FixedTeamRole.OWNER;
            case OWNER -> throw new IllegalStateException("Owner is the highest role");
        };
    }

    public static FixedTeamRole demotedRole(FixedTeamRole current) {
        return switch (current) {
            case MEMBER -> throw new IllegalStateException("Member is the lowest role");
            case ADMIN -> FixedTeamRole.MEMBER;
            case OWNER -> FixedTeamRole.ADMIN;
        };
    }

    /**
     * Example: maximumOwners 5 clamps to 2, so a third owner is refused, and 0 clamps to 1.
     */
    public static void requireOwnerCapacity(int currentOwners, int maximumOwners) {
        if (currentOwners >= Math.max(1, Math.min(2, maximumOwners))) {
            throw new IllegalStateException("Team owner limit reached");
        }
    }

    public static void requireAdminCapacity(int currentAdmins, int maximumAdmins) {
        if (currentAdmins >= Math.max(0, Math.min(3, maximumAdmins))) {
            throw new IllegalStateException("Team admin limit reached");
        }
    }

    /**
     * Passes only when two or more owners exist, so the last owner stays.
     */
    public static void requireOwnerMayLeaveOrDemote(int currentOwners) {
        if (currentOwners <= 1) {
            throw new IllegalStateException("A team must always have at least one owner");
        }
    }
}
