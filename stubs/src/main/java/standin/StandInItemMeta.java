// Stand-in server: the item meta behind org.bukkit.inventory.meta.ItemMeta (name, lore, flags) and its bytes.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps only display name, lore and flags; enchantments and the other properties Bukkit's item
 * meta carries are neither stored, compared nor written.
 */
public class StandInItemMeta implements ItemMeta, Cloneable {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** The blank meta a stack of this type starts with. */
    public static StandInItemMeta forType(Material type) {
        // Only PLAYER_HEAD gets skull meta here, whereas Bukkit also gives it to wall heads and
        // the other mob heads and skulls.
        return type == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    @Override
    public void addItemFlags(ItemFlag... added) {
        flags.addAll(List.of(added));
    }

    /** True when nothing is set, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException error) {
            throw new AssertionError(error);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta meta
                && other.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore)
                && flags.equals(meta.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags);
    }

    /** Writes name and lore as MiniMessage, then the flags; a head adds its owner profile. */
    public void write(DataOutputStream out) throws IOException {
        writeText(out, displayName == null ? null : MiniMessage.miniMessage().serialize(displayName));
        List<Component> lines = lore == null ? List.of() : lore;
        out.writeInt(lines.size());
        for (Component line : lines) {
            writeText(out, MiniMessage.miniMessage().serialize(line));
        }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) {
            out.writeUTF(flag.name());
        }
    }

    public static StandInItemMeta read(Material type, DataInputStream in) throws IOException {
        StandInItemMeta meta = forType(type);
        meta.readFields(in);
        return meta;
    }

    protected void readFields(DataInputStream in) throws IOException {
        String name = readText(in);
        displayName = name == null ? null : MiniMessage.miniMessage().deserialize(name);
        int lines = in.readInt();
        List<Component> read = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            read.add(MiniMessage.miniMessage().deserialize(readText(in)));
        }
        lore(read);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            flags.add(ItemFlag.valueOf(in.readUTF()));
        }
    }

    /** A length-prefixed UTF-8 string; length -1 stands for null. */
    static void writeText(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }
}
