/*
 * Limit categories each tied to a lowercase text key; the key can differ from the constant name,
 * as VAULT_ROWS maps to "vaultrows" without an underscore.
 */
package dev.elmetro.nexorateams.api.model;

/**
 * Categories of team quantity limits, each with its key.
 */
public enum LimitType {
    MEMBERS("members"),
    HOMES("homes"),
    WARPS("warps"),
    ALLIES("allies"),
    ENEMIES("enemies"),
    ROLES("roles"),
    VAULT_ROWS("vaultrows"),
    APPLICATIONS("applications"),
    BANK("bank"),
    BOUNTIES("bounties");

    private final String key;

    LimitType(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
