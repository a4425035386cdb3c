/*
 * Five relation states one team can hold toward another.
 */
package dev.elmetro.nexorateams.api.model;

public enum RelationType {
    NEUTRAL,
    ALLY,
    TRUCE,
    RIVAL,
    ENEMY
}
