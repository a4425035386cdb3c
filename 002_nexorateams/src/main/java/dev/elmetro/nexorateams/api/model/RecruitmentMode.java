package dev.elmetro.nexorateams.api.model;

/** Team recruitment policy. */
public enum RecruitmentMode {
    /**
     * Chosen at team creation and exposed on every TeamView, where null is rejected.
     */
    PRIVATE,
    APPLICATION,
    PUBLIC
}
