/*
 * Fixes RolePolicy's ladder MEMBER, ADMIN, OWNER: a kick succeeds only from a strictly higher
 * role, and promotedRole and demotedRole move one step, throwing IllegalStateException past either
 * end.
 */
package dev.elmetro.nexorateams.core.role;

import org.junit.jupiter.api.Test;

import static dev.elmetro.nexorateams.api.model.FixedTeamRole.ADMIN;
import static dev.elmetro.nexorateams.api.model.FixedTeamRole.MEMBER;
import static dev.elmetro.nexorateams.api.model.FixedTeamRole.OWNER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RolePolicyTest {
    @Test
    void kicksGoOnlyDownTheHierarchy() {
        assertTrue(RolePolicy.canKick(OWNER, ADMIN));
        assertTrue(RolePolicy.canKick(OWNER, MEMBER));
        assertTrue(RolePolicy.canKick(ADMIN, MEMBER));
        // The cases below expect false for every pair of equal roles and for an admin kicking the
        // owner.
        assertFalse(RolePolicy.canKick(OWNER, OWNER));
        assertFalse(RolePolicy.canKick(ADMIN, ADMIN));
        assertFalse(RolePolicy.canKick(ADMIN, OWNER));
        assertFalse(RolePolicy.canKick(MEMBER, MEMBER));
    }

    @Test
    void promotionAndDemotionMoveOneStepAndStopAtTheEnds() {
        assertEquals(ADMIN, RolePolicy.promotedRole(MEMBER));
        assertEquals(OWNER, RolePolicy.promotedRole(ADMIN));
        assertEquals(ADMIN, RolePolicy.demotedRole(OWNER));
        assertEquals(MEMBER, RolePolicy.demotedRole(ADMIN));
        // Promoting an owner or demoting a member has no next step, so both calls must throw
        // rather than return the same role.
        assertThrows(IllegalStateException.class, () -> RolePolicy.promotedRole(OWNER));
        assertThrows(IllegalStateException.class, () -> RolePolicy.demotedRole(MEMBER));
    }
}
