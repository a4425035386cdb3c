package dev.elmetro.nexorateams.api.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** Team warp or home location. */
public record TeamLocationView(
    UUID id,
    UUID teamId,
    String name,
    UUID worldId,
    double x,
    double y,
    double z,
    float yaw,
    float pitch,
    UUID creatorId,
    Instant createdAt,
    String icon,
    String description,
    int minimumRoleWeight,
    BigDecimal teleportPrice,
    int warmupSeconds,
    int cooldownSeconds,
    boolean enabled,
    long revision) {
}
