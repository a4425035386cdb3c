// Stand-in server: a mob behind org.bukkit.entity.LivingEntity (Monster and Animals by type) that can be killed.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private volatile Player killer;

    StandInLivingEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }

    /** A new mob of the type: Monster for the hostile ones (the Ender Dragon is not), Animals for farm animals. */
    static StandInLivingEntity create(EntityType type, Location location) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, WITHER, ELDER_GUARDIAN, WARDEN ->
                    new Hostile(type, location);
            case COW, PIG, SHEEP, CHICKEN -> new Animal(type, location);
            default -> new StandInLivingEntity(UUID.randomUUID(), type, location);
        };
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    /** Marks the entity dead (no longer valid), killed by the player or by nobody. */
    void die(Player by) {
        this.killer = by;
        valid(false);
    }

    /** Alive again after a death, with no killer. */
    void revive() {
        this.killer = null;
        valid(true);
    }

    private static final class Hostile extends StandInLivingEntity implements Monster {
        private Hostile(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }

    private static final class Animal extends StandInLivingEntity implements Animals {
        private Animal(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }
    }
}
