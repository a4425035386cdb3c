// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent: damage dealt by another entity (no own handler list, as in Bukkit).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Declares no handler list of its own, so EntityDamageEvent listeners receive it too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
