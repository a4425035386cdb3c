/*
 * Role snapshot with weight, flags and withdrawal limit.
 */
package dev.elmetro.nexorateams.api.model;

import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;

/**
 * Role projection with an immutable permission set.
 */
public record RoleView(
    UUID id,
    UUID teamId,
    String name,
    int weight,
    String icon,
    String color,
    boolean defaultRole,
    boolean systemRole,
    Set<TeamRolePermission> permissions,
    BigDecimal dailyWithdrawalLimit) {
    public RoleView {
        // Set.copyOf yields an unmodifiable copy, so later changes to the caller's set do not leak
        // in; a null set or element throws NullPointerException.
        permissions = Set.copyOf(permissions);
    }
}
