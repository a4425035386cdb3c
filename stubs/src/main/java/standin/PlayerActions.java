// Stand-in server: what players do at the console's bidding (join, chat, click, hit, kill, break, move ...).
package standin;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Each action runs on the main thread; an unknown name is reported as a "[server] ..." line. */
public final class PlayerActions {
    private static final double HIT_DAMAGE = 1.0D;
    private static final double KILL_DAMAGE = 1000.0D;
    private static final ExecutorService CHAT = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Async Chat Thread");
        thread.setDaemon(true);
        return thread;
    });

    private PlayerActions() {
    }

    public static void join(String name) {
        StandInPlayer player = StandInWorldState.join(name);
        if (player == null) {
            error(name + " is already online");
            return;
        }
        StandInServer.print("[server] " + player.getName() + " joined");
        call(new PlayerJoinEvent(player));
    }

    /** Closes the open menu (InventoryCloseEvent), fires PlayerQuitEvent, then takes the player offline. */
    public static void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        player.closeInventory();
        call(new PlayerQuitEvent(player));
        StandInWorldState.quit(player);
        StandInServer.print("[server] " + player.getName() + " left");
    }

    public static void op(String name) {
        StandInPlayer player = player(name);
        if (player != null) {
            player.setOp(true);
        }
    }

    public static void perm(String name, String node, boolean value) {
        StandInPlayer player = player(name);
        if (player != null) {
            player.permissions().put(node, value);
        }
    }

    /** Fires AsyncChatEvent on a chat thread and waits for it; unless cancelled the message is printed. */
    public static void chat(String name, String message) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(message));
            call(event);
            if (!event.isCancelled()) {
                // Prints the typed text rather than the event's message(), so a listener's change
                // to the message does not show here, unlike Paper.
                StandInServer.print("[chat] " + player.getName() + ": " + message);
            }
        }, CHAT).join();
    }

    public static void command(String name, String commandLine) {
        StandInPlayer player = player(name);
        if (player != null) {
            player.performCommand(commandLine);
        }
    }

    /**
     * Clicks a raw slot of the open menu: left, right, shift_left, shift_right or number_key=N
     * (N the hotbar slot 0-8). Unless the event is cancelled the items move as in the game.
     */
    public static void click(String name, int rawSlot, String clickType) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        StandInInventoryView view = player.openMenu();
        if (view == null) {
            error(player.getName() + " has no open inventory");
            return;
        }
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            error("No slot " + rawSlot + " in " + player.getName() + "'s open inventory");
            return;
        }
        String type = clickType == null ? "left" : clickType.toLowerCase(Locale.ROOT);
        int hotbar = -1;
        ClickType click;
        if (type.startsWith("number_key")) {
            click = ClickType.NUMBER_KEY;
            try {
                hotbar = Integer.parseInt(type.substring(type.indexOf('=') + 1));
            } catch (NumberFormatException invalid) {
                hotbar = -1;
            }
            if (hotbar < 0 || hotbar > 8) {
                error("The hotbar key must be 0-8: " + clickType);
                return;
            }
        } else {
            try {
                click = ClickType.valueOf(type.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                error("Unknown click type " + clickType);
                return;
            }
        }
        Inventory clicked = view.inventoryOf(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.cursor();
        InventoryAction action = action(click, current, cursor, hotbar == -1 ? null : player.getInventory().getItem(hotbar));
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action, hotbar, current,
                cursor == null ? new ItemStack(Material.AIR, 0) : cursor);
        call(event);
        if (!event.isCancelled()) {
            apply(player, view, clicked, slot, action, hotbar);
        }
    }

    private static InventoryAction action(ClickType click, ItemStack current, ItemStack cursor, ItemStack hotbarItem) {
        switch (click) {
            case LEFT, RIGHT -> {
                if (cursor == null) {
                    if (current == null) {
                        return InventoryAction.NOTHING;
                    }
                    return click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
                }
                if (current == null || current.isSimilar(cursor)) {
                    // Stays PLACE_ALL even when the slot takes only part of the cursor, where
                    // Bukkit reports PLACE_SOME.
                    return click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            }
            case NUMBER_KEY -> {
                return current == null && hotbarItem == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
            }
            default -> {
                return InventoryAction.NOTHING;
            }
        }
    }

    private static void apply(StandInPlayer player, StandInInventoryView view, Inventory clicked, int slot,
                              InventoryAction action, int hotbar) {
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.cursor();
        switch (action) {
            case PICKUP_ALL -> {
                player.cursor(current);
                clicked.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int taken = (current.getAmount() + 1) / 2;
                ItemStack picked = current.clone();
                picked.setAmount(taken);
                current.setAmount(current.getAmount() - taken);
                clicked.setItem(slot, current);
                player.cursor(picked);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int offered = action == InventoryAction.PLACE_ALL ? cursor.getAmount() : 1;
                int present = current == null ? 0 : current.getAmount();
                // One stack limit for every material, whereas the game caps each item at its own
                // maximum stack size.
                int moved = Math.min(offered, StandInInventory.MAX_STACK - present);
                ItemStack placed = cursor.clone();
                placed.setAmount(present + moved);
                clicked.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                player.cursor(cursor);
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(slot, cursor);
                player.cursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                ItemStack rest = other.addItem(current).get(0);
                clicked.setItem(slot, rest);
            }
            case HOTBAR_SWAP -> {
                Inventory hotbarInventory = player.getInventory();
                ItemStack held = hotbarInventory.getItem(hotbar);
                hotbarInventory.setItem(hotbar, current);
                clicked.setItem(slot, held);
            }
            default -> {
            }
        }
    }

    /** Fires InventoryCloseEvent and closes the open menu. */
    public static void close(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        if (player.openMenu() == null) {
            error(player.getName() + " has no open inventory");
            return;
        }
        player.closeInventory();
    }

    /** The attacker hits the victim (EntityDamageByEntityEvent); prints whether the hit went through. */
    public static void hit(String attackerName, String victimName) {
        StandInPlayer attacker = player(attackerName);
        StandInPlayer victim = attacker == null ? null : player(victimName);
        if (victim == null) {
            return;
        }
        damage(attacker, victim, HIT_DAMAGE);
    }

    private static boolean damage(StandInPlayer attacker, LivingEntity victim, double amount) {
        EntityDamageByEntityEvent event =
                new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        call(event);
        String line = "[server] " + attacker.getName() + " hit " + victim.getName();
        StandInServer.print(event.isCancelled() ? line + " (cancelled)" : line);
        return !event.isCancelled();
    }

    /**
     * A killing hit, then the death: a player victim gets PlayerDeathEvent with the killer set and
     * is not valid during it, then respawns at the first world's spawn; an entity type is first
     * spawned (CreatureSpawnEvent NATURAL) beside the killer and dies with EntityDeathEvent.
     */
    public static void kill(String killerName, String victimOrEntityType) {
        StandInPlayer killer = player(killerName);
        if (killer == null) {
            return;
        }
        StandInPlayer victim = StandInWorldState.online(victimOrEntityType);
        if (victim != null) {
            if (!damage(killer, victim, KILL_DAMAGE)) {
                return;
            }
            victim.die(killer);
            call(new PlayerDeathEvent(victim));
            StandInServer.print("[server] " + victim.getName() + " was slain by " + killer.getName());
            // Revives at once and fires no PlayerRespawnEvent, whereas a server respawns the
            // player only after the respawn screen and fires that event.
            victim.revive();
            victim.moveTo(((StandInWorld) StandInWorldState.getWorlds().get(0)).getSpawnLocation());
            return;
        }
        EntityType type;
        try {
            type = EntityType.valueOf(victimOrEntityType.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            type = null;
        }
        if (type == null || !type.isAlive() || type == EntityType.PLAYER) {
            error(victimOrEntityType + " is neither an online player nor a mob type");
            return;
        }
        StandInLivingEntity mob = StandInLivingEntity.create(type, killer.getLocation().add(1.0D, 0.0D, 0.0D));
        CreatureSpawnEvent spawn = new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.NATURAL);
        call(spawn);
        if (spawn.isCancelled()) {
            error("The " + mob.getName() + " spawn was cancelled");
            return;
        }
        if (!damage(killer, mob, KILL_DAMAGE)) {
            return;
        }
        mob.die(killer);
        call(new EntityDeathEvent(mob));
        StandInServer.print("[server] " + mob.getName() + " was slain by " + killer.getName());
    }

    /** Breaks a block of the material beside the player (BlockBreakEvent); a given age makes it an Ageable crop. */
    public static void breakBlock(String name, String material, Integer age) {
        StandInPlayer player = player(name);
        Material type = player == null ? null : block(material);
        if (type == null) {
            return;
        }
        Block block = beside(player);
        set(block, type, age == null ? null : new StandInAgeable(type, age));
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        // An allowed break only turns the block to air; no items drop, unlike a server.
        if (!event.isCancelled()) {
            set(block, Material.AIR, null);
        }
    }

    /** Places a block of the material beside the player (BlockPlaceEvent); a cancelled placement is undone. */
    public static void place(String name, String material) {
        StandInPlayer player = player(name);
        Material type = player == null ? null : block(material);
        if (type == null) {
            return;
        }
        Block block = beside(player);
        Material before = block.getType();
        BlockData beforeData = block.getBlockData();
        set(block, type, null);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            set(block, before, beforeData);
        }
    }

    /** The player catches an item of the material (PlayerFishEvent CAUGHT_FISH); unless cancelled it is given. */
    public static void fish(String name, String material) {
        StandInPlayer player = player(name);
        Material type = player == null ? null : material(material);
        if (type == null) {
            return;
        }
        StandInItem caught = new StandInItem(new ItemStack(type), player.getLocation());
        PlayerFishEvent event = new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_FISH);
        call(event);
        // The catch goes straight into the inventory instead of flying to the player as an item
        // entity.
        if (!event.isCancelled()) {
            player.getInventory().addItem(caught.getItemStack().clone());
        }
    }

    /** The player shift-clicks one crafted item of the material out of a crafting table (CraftItemEvent). */
    public static void craft(String name, String material) {
        StandInPlayer player = player(name);
        Material type = player == null ? null : material(material);
        if (type == null) {
            return;
        }
        ItemStack result = new ItemStack(type);
        // A table holding only the result; no ingredients are set or used up, unlike real
        // crafting.
        StandInInventory table = new StandInInventory(player, 10, Component.empty());
        table.setItem(0, result.clone());
        StandInInventoryView view = new StandInInventoryView(player, table, player.getInventory());
        CraftItemEvent event = new CraftItemEvent(result::clone, view, 0, ClickType.SHIFT_LEFT,
                InventoryAction.MOVE_TO_OTHER_INVENTORY, table.getItem(0), new ItemStack(Material.AIR, 0));
        call(event);
        if (!event.isCancelled()) {
            player.getInventory().addItem(result);
        }
    }

    /**
     * Fires PlayerMoveEvent; unless cancelled the player moves (keeping the facing), and a move into
     * another world then fires PlayerChangedWorldEvent. A null world keeps the current one.
     */
    public static void move(String name, double x, double y, double z, String worldName) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        Location from = player.getLocation();
        World world = worldName == null ? from.getWorld() : StandInWorldState.getWorld(worldName);
        if (world == null) {
            error("Unknown world " + worldName);
            return;
        }
        Location to = new Location(world, x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to.clone());
        call(event);
        if (event.isCancelled()) {
            return;
        }
        player.moveTo(to);
        if (!world.equals(from.getWorld())) {
            call(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
    }

    /** Puts the items in the player's inventory; what does not fit is reported. */
    public static void give(String name, String material, int amount) {
        StandInPlayer player = player(name);
        Material type = player == null ? null : material(material);
        if (type == null) {
            return;
        }
        int left = player.getInventory().addItem(new ItemStack(type, amount)).values().stream()
                .mapToInt(ItemStack::getAmount).sum();
        if (left > 0) {
            error(player.getName() + "'s inventory is full; " + left + " " + type.name() + " did not fit");
        }
    }

    private static StandInPlayer player(String name) {
        StandInPlayer player = StandInWorldState.online(name);
        if (player == null) {
            error(name + " is not online");
        }
        return player;
    }

    private static Material material(String name) {
        Material type = Material.matchMaterial(name);
        if (type == null || type.isAir()) {
            error("Unknown material " + name);
            return null;
        }
        return type;
    }

    private static Material block(String name) {
        Material type = material(name);
        if (type != null && !type.isBlock()) {
            error(type.name() + " is not a block");
            return null;
        }
        return type;
    }

    /** The block beside the player's feet (one step east). */
    private static Block beside(StandInPlayer player) {
        return player.getLocation().add(1.0D, 0.0D, 0.0D).getBlock();
    }

    private static void set(Block block, Material type, BlockData data) {
        Location at = block.getLocation();
        ((StandInWorld) at.getWorld()).setBlock(at.getBlockX(), at.getBlockY(), at.getBlockZ(), type, data);
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    private static void error(String text) {
        StandInServer.print("[server] " + text);
    }
}
