/*
 * Counts and checks team slots under a limit mode. In TOTAL_TEAM_SIZE every role uses a slot, in
 * any other mode only MEMBER does, and hasCapacity applies the same rule to a joining role.
 */
package dev.elmetro.nexorateams.core.limit;

import dev.elmetro.nexorateams.api.model.FixedTeamRole;
import dev.elmetro.nexorateams.api.model.MemberLimitMode;

import java.util.Collection;

/** Centralises the mutually exclusive full-team and member-only occupancy rules. */
public final class MemberLimitPolicy {
    private MemberLimitPolicy() {
    }

    public static int consumedSlots(Collection<FixedTeamRole> roles, MemberLimitMode mode) {
        if (mode == MemberLimitMode.TOTAL_TEAM_SIZE) return roles.size();
        return (int) roles.stream().filter(role -> role == FixedTeamRole.MEMBER).count();
    }

    public static boolean consumesSlot(FixedTeamRole role, MemberLimitMode mode) {
        return mode == MemberLimitMode.TOTAL_TEAM_SIZE || role == FixedTeamRole.MEMBER;
    }

    public static boolean hasCapacity(int consumedSlots, int resolvedLimit,
                                      FixedTeamRole joiningRole, MemberLimitMode mode) {
        // A joiner who uses no slot always passes. A negative limit counts as zero, so it refuses
        // every joiner who uses a slot.
        return !consumesSlot(joiningRole, mode) || consumedSlots < Math.max(0, resolvedLimit);
    }
}
