/*
 * Expects TeamPvpPolicy.blocks, with its first flag set, to block only when the players share a
 * team, team PvP is off and the bypass flag is false, going by the failure messages.
 */
package dev.elmetro.nexorateams.core.pvp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamPvpPolicyTest {
    @Test
    void blocksSameTeamDamageOnlyWhileTeamPvpIsOffAndNotBypassed() {
        assertTrue(TeamPvpPolicy.blocks(true, true, false, false));
        assertFalse(TeamPvpPolicy.blocks(true, false, false, false), "players of different teams");
        assertFalse(TeamPvpPolicy.blocks(true, true, true, false), "team PvP switched on");
        assertFalse(TeamPvpPolicy.blocks(true, true, false, true), "bypass permission");
    }
}
