package dev.elmetro.nexorateams.api.integration;

import java.util.OptionalInt;
import java.util.UUID;

/**
 * Source of player heart counts.
 */
public interface HeartProvider {
    /**
     * Empty when the provider has no heart count for the player.
     */
    OptionalInt getHearts(UUID playerId);

    boolean isAvailable();

    /** Name identifying this provider. */
    String providerName();
}
