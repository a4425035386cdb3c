// Stand-in server: the growth state of a crop behind org.bukkit.block.data.Ageable.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;

public final class StandInAgeable implements Ageable {
    private final int age;
    private final int maximumAge;

    public StandInAgeable(Material type, int age) {
        this.age = age;
        this.maximumAge = maximumAge(type);
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public int getMaximumAge() {
        return maximumAge;
    }

    /** The ripe age of a crop type; 7 for the wheat-like crops and anything else. */
    private static int maximumAge(Material type) {
        return switch (type) {
            case BEETROOTS, NETHER_WART, SWEET_BERRY_BUSH -> 3;
            case COCOA, TORCHFLOWER_CROP -> 2;
            case PITCHER_CROP -> 4;
            default -> 7;
        };
    }
}
