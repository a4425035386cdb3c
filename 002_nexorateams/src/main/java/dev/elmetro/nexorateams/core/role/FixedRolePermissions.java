/*
 * Builds the permission set for a fixed role. OWNER gets every TeamRolePermission value. MEMBER
 * gets a base of view, chat, home, warp, deposit, challenge, ranking and bounty-view rights. ADMIN
 * gets that base plus management rights, and five more are switched on by AdminOptions. Each
 * result is an immutable copy.
 */
package dev.elmetro.nexorateams.core.role;

import dev.elmetro.nexorateams.api.model.FixedTeamRole;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;

import java.util.EnumSet;
import java.util.Set;

/** Default fixed-role permissions; owners are always resolved as all permissions. */
public final class FixedRolePermissions {
    private FixedRolePermissions() {
    }

    public static Set<TeamRolePermission> forRole(FixedTeamRole role, AdminOptions options) {
        // EnumSet.allOf lets a permission added to the enum reach owners without any change here.
        if (role == FixedTeamRole.OWNER) return Set.copyOf(EnumSet.allOf(TeamRolePermission.class));
        EnumSet<TeamRolePermission> permissions = EnumSet.of(TeamRolePermission.TEAM_VIEW,
                TeamRolePermission.TEAM_CHAT, TeamRolePermission.VIEW_HOMES, TeamRolePermission.USE_HOMES,
                TeamRolePermission.VIEW_WARPS, TeamRolePermission.USE_WARPS, TeamRolePermission.VIEW_BANK,
                TeamRolePermission.DEPOSIT_BANK, TeamRolePermission.VIEW_CHALLENGES,
                TeamRolePermission.CONTRIBUTE_CHALLENGES, TeamRolePermission.VIEW_RANKINGS,
                TeamRolePermission.VIEW_BOUNTIES);
        // options is read only after this return, so a MEMBER lookup never consults it.
        if (role == FixedTeamRole.MEMBER) return Set.copyOf(permissions);
        permissions.addAll(EnumSet.of(TeamRolePermission.ALLY_CHAT, TeamRolePermission.INVITE_MEMBER,
                TeamRolePermission.CANCEL_INVITE, TeamRolePermission.VIEW_APPLICATIONS,
                TeamRolePermission.ACCEPT_APPLICATION, TeamRolePermission.DENY_APPLICATION,
                TeamRolePermission.KICK_MEMBER, TeamRolePermission.CREATE_HOME, TeamRolePermission.CREATE_WARP,
                TeamRolePermission.OPEN_VAULT, TeamRolePermission.VIEW_RELATIONS,
                TeamRolePermission.CHANGE_RECRUITMENT, TeamRolePermission.MANAGE_BASIC_SETTINGS));
        // Each flag adds one permission. For example, toggleTeamPvp grants CHANGE_FRIENDLY_FIRE
        // and createBounties grants MANAGE_BOUNTIES.
        if (options.deleteHomes()) permissions.add(TeamRolePermission.DELETE_HOME);
        if (options.deleteWarps()) permissions.add(TeamRolePermission.DELETE_WARP);
        if (options.withdrawBank()) permissions.add(TeamRolePermission.WITHDRAW_BANK);
        if (options.createBounties()) permissions.add(TeamRolePermission.MANAGE_BOUNTIES);
        if (options.toggleTeamPvp()) permissions.add(TeamRolePermission.CHANGE_FRIENDLY_FIRE);
        return Set.copyOf(permissions);
    }

    /**
     * Switches for the optional admin permissions, read only for roles other than OWNER and
     * MEMBER.
     */
    public record AdminOptions(boolean deleteHomes, boolean deleteWarps, boolean withdrawBank,
                               boolean createBounties, boolean toggleTeamPvp) {
    }
}
