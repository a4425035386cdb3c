// Stand-in for Paper's org.bukkit.entity.EntityType: the kinds of entity, living or not.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true),
    ZOMBIE(true),
    SKELETON(true),
    CREEPER(true),
    SPIDER(true),
    ENDERMAN(true),
    WITCH(true),
    COW(true),
    PIG(true),
    SHEEP(true),
    CHICKEN(true),
    ENDER_DRAGON(true),
    WITHER(true),
    ELDER_GUARDIAN(true),
    WARDEN(true),
    ITEM(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
