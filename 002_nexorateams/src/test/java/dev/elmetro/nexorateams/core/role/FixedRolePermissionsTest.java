/*
 * Checks the permission sets FixedRolePermissions.forRole builds for each fixed role. Owners get
 * every TeamRolePermission even with no admin options, members lack the listed management rights
 * even with every option on, and admins get the member set plus management rights but none of the
 * owner-only ones. Each of the five AdminOptions flags, set alone, must add exactly one right to
 * the plain admin set.
 */
package dev.elmetro.nexorateams.core.role;

import dev.elmetro.nexorateams.api.model.FixedTeamRole;
import dev.elmetro.nexorateams.api.model.TeamRolePermission;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static dev.elmetro.nexorateams.api.model.TeamRolePermission.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FixedRolePermissionsTest {
    /**
     * NONE switches every admin option off and ALL switches every one on; ALL is passed for
     * members to show the options do not give them management rights.
     */
    private static final FixedRolePermissions.AdminOptions NONE =
            new FixedRolePermissions.AdminOptions(false, false, false, false, false);
    private static final FixedRolePermissions.AdminOptions ALL =
            new FixedRolePermissions.AdminOptions(true, true, true, true, true);

    @Test
    void ownersHaveEveryPermissionAndMembersOnlyTheBaseSet() {
        assertEquals(EnumSet.allOf(TeamRolePermission.class), FixedRolePermissions.forRole(FixedTeamRole.OWNER, NONE));
        Set<TeamRolePermission> member = FixedRolePermissions.forRole(FixedTeamRole.MEMBER, ALL);
        assertTrue(member.containsAll(EnumSet.of(TEAM_VIEW, TEAM_CHAT, USE_HOMES, USE_WARPS, DEPOSIT_BANK)));
        for (TeamRolePermission management : List.of(INVITE_MEMBER, KICK_MEMBER, CREATE_HOME, OPEN_VAULT,
                DELETE_HOME, WITHDRAW_BANK, CHANGE_FRIENDLY_FIRE)) {
            assertFalse(member.contains(management), management.name());
        }
    }

    @Test
    void adminsGetManagementRightsAndEachOptionAddsExactlyItsOwnRight() {
        Set<TeamRolePermission> admin = FixedRolePermissions.forRole(FixedTeamRole.ADMIN, NONE);
        assertTrue(admin.containsAll(FixedRolePermissions.forRole(FixedTeamRole.MEMBER, NONE)));
        assertTrue(admin.containsAll(EnumSet.of(INVITE_MEMBER, KICK_MEMBER, CREATE_HOME, CREATE_WARP, OPEN_VAULT)));
        for (TeamRolePermission ownerOnly : List.of(DISBAND_TEAM, TRANSFER_OWNERSHIP, PROMOTE_MEMBER)) {
            assertFalse(admin.contains(ownerOnly), ownerOnly.name());
        }
        // Each entry sets one flag, in constructor order, and is matched by index with the right
        // in granted that it alone should add.
        List<FixedRolePermissions.AdminOptions> single = List.of(
                new FixedRolePermissions.AdminOptions(true, false, false, false, false),
                new FixedRolePermissions.AdminOptions(false, true, false, false, false),
                new FixedRolePermissions.AdminOptions(false, false, true, false, false),
                new FixedRolePermissions.AdminOptions(false, false, false, true, false),
                new FixedRolePermissions.AdminOptions(false, false, false, false, true));
        List<TeamRolePermission> granted = List.of(DELETE_HOME, DELETE_WARP, WITHDRAW_BANK, MANAGE_BOUNTIES,
                CHANGE_FRIENDLY_FIRE);
        for (int i = 0; i < single.size(); i++) {
            // The right must be absent without options, so adding it to a copy of the plain admin
            // set and comparing for equality proves that flag adds exactly that right and nothing
            // else.
            assertFalse(admin.contains(granted.get(i)), granted.get(i).name());
            Set<TeamRolePermission> expected = EnumSet.copyOf(admin);
            expected.add(granted.get(i));
            assertEquals(expected, FixedRolePermissions.forRole(FixedTeamRole.ADMIN, single.get(i)), granted.get(i).name());
        }
    }
}
