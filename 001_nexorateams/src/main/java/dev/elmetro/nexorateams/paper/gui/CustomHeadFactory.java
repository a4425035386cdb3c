/*
 * Builds GUI icon items: icon turns a configured heads.<key> entry into a textured player head or
 * a plain fallback item, and playerHead makes a head owned by a player UUID. Configuration comes
 * from the supplier on every icon call. Textured heads are built once per texture URL and fallback
 * pair, cached, and cloned for each caller. Failures give a fallback item and are logged once per
 * key, and clearCache resets both the cache and that record.
 */
package dev.elmetro.nexorateams.paper.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class CustomHeadFactory {
    private static final Material DEFAULT_FALLBACK = Material.PLAYER_HEAD;

    private final JavaPlugin plugin;
    private final Supplier<FileConfiguration> configuration;
    /**
     * Cached heads keyed by texture URL plus fallback; a changed config value just produces a new
     * key, so old entries stay until clearCache.
     */
    private final ConcurrentMap<TemplateKey, ItemStack> templates = new ConcurrentHashMap<>();
    /**
     * Keys already warned about, shared by both reportOnce overloads, so a key logged for a bad
     * texture is not logged again for a profile failure.
     */
    private final Set<String> reportedValues = ConcurrentHashMap.newKeySet();

    public CustomHeadFactory(JavaPlugin plugin, Supplier<FileConfiguration> configuration) {
        this.plugin = plugin;
        this.configuration = configuration;
    }

    public ItemStack icon(String key) {
        ConfigurationSection section = configuration.get().getConfigurationSection("heads." + key);
        Material fallback = section == null
                ? DEFAULT_FALLBACK
                : safeMaterial(section.getString("fallback-material"), DEFAULT_FALLBACK);
        String texture = section == null ? "" : section.getString("texture", "");
        Optional<URL> textureUrl = TextureValueValidator.textureUrl(texture);
        // A blank or missing texture quietly yields the fallback; only non-blank values that fail
        // validation are warned about.
        if (textureUrl.isEmpty()) {
            if (texture != null && !texture.isBlank()) {
                reportOnce(key, "Invalid custom-head texture; using " + fallback);
            }
            return new ItemStack(fallback);
        }
        TemplateKey templateKey = new TemplateKey(textureUrl.get().toExternalForm(), fallback);
        try {
            // computeIfAbsent stores nothing when createTemplate throws, so later calls retry the
            // build while the warning stays suppressed; the clone keeps callers from changing the
            // cached stack.
            return templates.computeIfAbsent(templateKey, this::createTemplate).clone();
        } catch (RuntimeException | LinkageError error) {
            reportOnce(
                    key,
                    "Could not apply custom-head profile; using " + fallback,
                    error
            );
            return new ItemStack(fallback);
        }
    }

    /**
     * If applying the UUID-only profile fails, the plain head is still returned and the failure is
     * logged once under "player:<uuid>".
     */
    public ItemStack playerHead(UUID playerId) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        if (stack.getItemMeta() instanceof SkullMeta skullMeta) {
            try {
                skullMeta.setOwnerProfile(Bukkit.createPlayerProfile(playerId));
                stack.setItemMeta(skullMeta);
            } catch (RuntimeException | LinkageError error) {
                reportOnce(
                        "player:" + playerId,
                        "Could not apply the UUID-backed player profile; using a plain player head",
                        error
                );
            }
        }
        return stack;
    }

    public int cachedTemplateCount() {
        return templates.size();
    }

    /**
     * Clearing both together makes the next icon calls rebuild from current config and lets
     * warnings fire again.
     */
    public void clearCache() {
        templates.clear();
        reportedValues.clear();
    }

    private ItemStack createTemplate(TemplateKey key) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        if (stack.getItemMeta() instanceof SkullMeta skullMeta) {
            try {
                URL url = new URL(key.textureUrl());
                // A name-based UUID from the URL bytes, so the same texture URL always yields the
                // same profile id.
                UUID profileId = UUID.nameUUIDFromBytes(key.textureUrl().getBytes(StandardCharsets.UTF_8));
                PlayerProfile profile = Bukkit.createPlayerProfile(profileId);
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(url);
                profile.setTextures(textures);
                skullMeta.setOwnerProfile(profile);
                stack.setItemMeta(skullMeta);
                return stack;
            } catch (MalformedURLException error) {
                // The configured URL was validated before construction. The fallback remains correct.
                return new ItemStack(key.fallback());
            }
        }
        // A non-skull meta gives the fallback item, which computeIfAbsent then caches under this
        // key like a real template.
        return new ItemStack(key.fallback());
    }

    private void reportOnce(String key, String message) {
        if (reportedValues.add(key)) {
            plugin.getLogger().warning("GUI head '" + key + "': " + message);
        }
    }

    private void reportOnce(String key, String message, Throwable error) {
        if (reportedValues.add(key)) {
            plugin.getLogger().log(Level.WARNING, "GUI head '" + key + "': " + message, error);
        }
    }

    /**
     * Strips the name before matching: " stone " resolves to STONE, while null, unmatched names or
     * any air material give the fallback.
     */
    private static Material safeMaterial(String configured, Material fallback) {
        Material material = Material.matchMaterial(configured == null ? "" : configured.strip());
        return material == null || material.isAir() ? fallback : material;
    }

    /**
     * Fallback is part of the key because createTemplate can return a fallback stack instead of a
     * head.
     */
    private record TemplateKey(String textureUrl, Material fallback) {}
}
