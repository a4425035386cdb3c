// Stand-in server: an online player behind org.bukkit.entity.Player; what it receives is printed.
package standin;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInLivingEntity implements Player {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final StandInOfflinePlayer record;
    private final boolean playedBefore;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    /** The player's own view (crafting grid above the inventory), open when no menu is. */
    private final StandInInventoryView ownView = new StandInInventoryView(this, new StandInInventory(this, 5, Component.empty()), inventory);
    private volatile StandInInventoryView openView;
    private boolean closing;
    private ItemStack cursor;
    private volatile boolean online = true;
    private volatile Component listName;

    StandInPlayer(StandInOfflinePlayer record, Location location) {
        super(record.getUniqueId(), EntityType.PLAYER, location);
        this.record = record;
        this.playedBefore = record.hasPlayedBefore();
        this.listName = Component.text(record.getName());
    }

    @Override
    public String getName() {
        return record.getName();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void offline() {
        online = false;
        valid(false);
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public long getFirstPlayed() {
        return record.firstPlayed;
    }

    @Override
    public boolean isOp() {
        return record.op;
    }

    @Override
    public void setOp(boolean value) {
        record.op = value;
    }

    /** The nodes set with the console's perm verb. */
    Map<String, Boolean> permissions() {
        return record.permissions;
    }

    /** A node set with the perm verb wins; otherwise the plug-ins' default for the op status. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = record.permissions.get(node);
        return set != null ? set : StandInServer.permissionDefault(node, isOp());
    }

    @Override
    public void sendMessage(Component message) {
        print("", PLAIN.serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print(" actionbar", PLAIN.serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        print(" title", PLAIN.serialize(title.title()) + " | " + PLAIN.serialize(title.subtitle()));
    }

    @Override
    public void clearTitle() {
        print(" title", "cleared");
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        print(" sound", sound.name());
    }

    /** One output line per line of text: "[Alice channel] text". */
    private void print(String channel, String text) {
        for (String line : text.split("\n", -1)) {
            StandInServer.print("[" + getName() + channel + "] " + line);
        }
    }

    @Override
    public Component playerListName() {
        return listName;
    }

    @Override
    public void playerListName(Component name) {
        this.listName = name == null ? Component.text(getName()) : name;
    }

    @Override
    public Scoreboard getScoreboard() {
        return StandInWorldState.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public boolean performCommand(String command) {
        return StandInServer.dispatch(this, command);
    }

    @Override
    public void updateInventory() {
    }

    /** Fires PlayerTeleportEvent; unless it is cancelled, moves the player (and fires PlayerChangedWorldEvent across worlds). */
    @Override
    public boolean teleport(Location destination) {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, destination.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        moveTo(destination);
        print(" teleport", destination.getWorld().getName() + " " + destination.getX() + " " + destination.getY() + " " + destination.getZ());
        if (!from.getWorld().equals(destination.getWorld())) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes the open menu first, then opens this one and prints its title and filled slots. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInInventoryView view = new StandInInventoryView(this, top, inventory);
        openView = view;
        ((StandInInventory) top).addViewer(this);
        print(" gui", "title: " + PLAIN.serialize(((StandInInventory) top).title()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                print(" gui", slot + ": " + describe(item));
            }
        }
        return view;
    }

    /** "name | lore | lore": the plain display name, or the material name when there is none. */
    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        Component name = meta == null ? null : meta.displayName();
        String plainName = name == null ? "" : PLAIN.serialize(name);
        StringBuilder text = new StringBuilder(plainName.isBlank() ? item.getType().name() : plainName);
        List<Component> lore = meta == null ? null : meta.lore();
        if (lore != null) {
            for (Component line : lore) {
                text.append(" | ").append(PLAIN.serialize(line));
            }
        }
        return text.toString();
    }

    /**
     * Fires InventoryCloseEvent while the view is still open, then closes it and returns the cursor
     * stack to the inventory. A close requested from inside that event is ignored.
     */
    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null || closing) {
            return;
        }
        closing = true;
        try {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (openView == view) {
            openView = null;
        }
        ((StandInInventory) view.getTopInventory()).removeViewer(this);
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
        print(" gui", "closed");
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        return view != null ? view : ownView;
    }

    /** The open menu, or null when none is open. */
    StandInInventoryView openMenu() {
        return openView;
    }

    /** The stack on the cursor, or null. */
    ItemStack cursor() {
        return cursor;
    }

    void cursor(ItemStack stack) {
        this.cursor = stack == null || stack.isEmpty() ? null : stack;
    }
}
