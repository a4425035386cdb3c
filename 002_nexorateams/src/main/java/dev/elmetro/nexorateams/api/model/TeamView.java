/*
 * Immutable team snapshot whose compact constructor rejects nulls in identity, owner, recruitment,
 * balance and creation fields and fills display defaults, with a shorter constructor for callers
 * lacking a color id.
 */
package dev.elmetro.nexorateams.api.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable team view with defaults for optional display fields.
 */
public record TeamView(
    UUID id,
    String name,
    String tag,
    UUID ownerId,
    RecruitmentMode recruitmentMode,
    int level,
    long experience,
    BigDecimal balance,
    int memberCount,
    boolean archived,
    Instant createdAt,
    String description,
    String color,
    String icon,
    String colorId) {

    private static final String DEFAULT_COLOR_ID = "purple";
    private static final String DEFAULT_COLOR_HEX = "#9D4EDD";

    public TeamView {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(recruitmentMode);
        Objects.requireNonNull(balance);
        Objects.requireNonNull(createdAt);
        // Missing display fields get defaults instead of failing: null description becomes empty,
        // null color the purple hex, null icon NETHER_STAR.
        description = description == null ? "" : description;
        color = color == null ? DEFAULT_COLOR_HEX : color;
        icon = icon == null ? "NETHER_STAR" : icon;
        // Unlike the other defaults, colorId also replaces blank text, so "  " becomes "purple"
        // while a blank color stays as given.
        colorId = colorId == null || colorId.isBlank() ? DEFAULT_COLOR_ID : colorId;
    }

    public TeamView(
        UUID id,
        String name,
        String tag,
        UUID ownerId,
        RecruitmentMode recruitmentMode,
        int level,
        long experience,
        BigDecimal balance,
        int memberCount,
        boolean archived,
        Instant createdAt,
        String description,
        String color,
        String icon) {
        // Delegates with the default id, so this form always yields colorId "purple" whatever
        // color holds.
        this(id, name, tag, ownerId, recruitmentMode, level, experience, balance, memberCount,
            archived, createdAt, description, color, icon, DEFAULT_COLOR_ID);
    }
}
