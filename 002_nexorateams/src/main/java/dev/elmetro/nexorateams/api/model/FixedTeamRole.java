/*
 * Three built-in roles ranked by weight, OWNER highest at 1000.
 */
package dev.elmetro.nexorateams.api.model;

import java.util.Locale;

/** Built-in roles and their weights. */
public enum FixedTeamRole {
    OWNER(1000),
    ADMIN(500),
    MEMBER(100);

    private final int weight;

    FixedTeamRole(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }

    /**
     * Strips and uppercases before lookup, so " admin " gives ADMIN; null throws
     * IllegalArgumentException, and an unknown name such as "mod" also throws it from valueOf.
     */
    public static FixedTeamRole canonical(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Role is required");
        }
        return FixedTeamRole.valueOf(value.strip().toUpperCase(Locale.ROOT));
    }
}
