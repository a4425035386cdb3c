/*
 * Builds the fixed set of team colors players can choose from team-colors.yml. Ids and hex values
 * are normalized, invalid entries are dropped with a warning, and there is always an enabled
 * default, with purple added when no enabled color exists. The ConfigManager factory then lets
 * config.yml override the default color and the admin-can-change flag. Lookups normalize their
 * input first. resolve falls back to the default color for display and warns once per unknown id,
 * while selectable is the check for new choices.
 */
package dev.elmetro.nexorateams.paper.config;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/** Server-owned registry of the team colors players can select. */
public final class TeamColorPalette {
    public static final String SAFE_DEFAULT_ID = "purple";
    public static final String SAFE_DEFAULT_HEX = "#9D4EDD";

    /**
     * An id is 1 to 63 characters of lowercase letters, digits and hyphens, and does not start
     * with a hyphen.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,62})");
    /**
     * Stored hex values are uppercased before they are checked, so comparisons between them are
     * exact.
     */
    private static final Pattern HEX = Pattern.compile("#[0-9A-Fa-f]{6}");

    public record ColorOption(String id, String displayName, String hex, boolean enabled,
                              String icon, String permission, BigDecimal price, int minimumLevel) {
        /**
         * Fills in gaps in an option. A blank display name becomes the id, a blank icon becomes
         * "color-" plus the id, and a null permission becomes empty. A null or negative price
         * becomes 0, and a negative minimum level becomes 0.
         */
        public ColorOption {
            displayName = displayName == null || displayName.isBlank() ? id : displayName;
            icon = icon == null || icon.isBlank() ? "color-" + id : icon;
            permission = permission == null ? "" : permission.strip();
            price = price == null || price.signum() < 0 ? BigDecimal.ZERO : price;
            minimumLevel = Math.max(0, minimumLevel);
        }
    }

    private final Map<String, ColorOption> colors;
    private final String defaultId;
    private final boolean adminCanChange;
    private final Consumer<String> warningSink;
    /**
     * Ids that have already been reported by resolve, so a missing color is logged once and not on
     * every render.
     */
    private final Set<String> warnedMissing = ConcurrentHashMap.newKeySet();

    private TeamColorPalette(Map<String, ColorOption> colors, String defaultId, boolean adminCanChange,
                             Consumer<String> warningSink) {
        // Keeps the configuration order, which decides the fallback default in chooseDefault and
        // the first match in idForHex.
        this.colors = Collections.unmodifiableMap(new LinkedHashMap<>(colors));
        this.defaultId = defaultId;
        this.adminCanChange = adminCanChange;
        this.warningSink = warningSink;
    }

    public static TeamColorPalette from(ConfigManager config) {
        Consumer<String> warnings = message -> config.logger().warning(message);
        TeamColorPalette loaded = from(config.get("team-colors.yml"), warnings);
        String configuredDefault = normalizeId(config.main().getString("team-color.default", loaded.defaultId));
        // The config.yml default is used only when it names an enabled palette color. Otherwise
        // the palette's own default stays, and no warning is given.
        String safeDefault = loaded.selectable(configuredDefault).map(ColorOption::id).orElse(loaded.defaultId);
        return new TeamColorPalette(loaded.colors, safeDefault,
                config.main().getBoolean("team-color.admin-can-change", loaded.adminCanChange), warnings);
    }

    public static TeamColorPalette from(ConfigurationSection section) {
        return from(section, ignored -> { });
    }

    static TeamColorPalette from(ConfigurationSection root, Consumer<String> warnings) {
        // A null warning consumer becomes a no-op, so the loader never checks it again.
        Consumer<String> warningSink = warnings == null ? ignored -> { } : warnings;
        Map<String, ColorOption> values = new LinkedHashMap<>();
        ConfigurationSection colors = root.getConfigurationSection("team-colors");
        if (colors != null) {
            for (String rawId : colors.getKeys(false)) {
                String id = normalizeId(rawId);
                ConfigurationSection colorSection = colors.getConfigurationSection(rawId);
                // Entries with an id that fails the pattern, or that are not sections, are
                // skipped.
                if (id == null || colorSection == null) {
                    warningSink.accept("Ignoring invalid team color entry: " + rawId);
                    continue;
                }
                String hex = normalizeHex(colorSection.getString("hex"));
                if (hex == null) {
                    warningSink.accept("Ignoring team color '" + id + "' because its hex value is invalid");
                    continue;
                }
                BigDecimal price = parsePrice(colorSection.getString("price", "0"), id, warningSink);
                values.put(id, new ColorOption(
                        id,
                        colorSection.getString("display-name", id),
                        hex,
                        colorSection.getBoolean("enabled", true),
                        colorSection.getString("icon", "color-" + id),
                        colorSection.getString("permission", ""),
                        price,
                        Math.max(0, colorSection.getInt("minimum-level", 0))));
            }
        }

        String requestedDefault = normalizeId(root.getString("team-color.default", SAFE_DEFAULT_ID));
        String safeDefault = chooseDefault(values, requestedDefault);
        // A null result means no enabled color exists. Purple is then put into the map, and it
        // overwrites a disabled purple entry if there is one.
        if (safeDefault == null) {
            values.put(SAFE_DEFAULT_ID, new ColorOption(SAFE_DEFAULT_ID, "ᴘᴜʀᴘʟᴇ", SAFE_DEFAULT_HEX,
                    true, "color-" + SAFE_DEFAULT_ID, "", BigDecimal.ZERO, 0));
            safeDefault = SAFE_DEFAULT_ID;
            warningSink.accept("No enabled valid team colors were configured; using the safe purple fallback");
        } else if (requestedDefault == null || !safeDefault.equals(requestedDefault)) {
            warningSink.accept("Configured default team color is missing or disabled; using '" + safeDefault + "'");
        }
        return new TeamColorPalette(values, safeDefault, root.getBoolean("team-color.admin-can-change", false), warningSink);
    }

    public String defaultId() { return defaultId; }
    public ColorOption defaultColor() { return colors.get(defaultId); }
    public boolean adminCanChange() { return adminCanChange; }
    public Map<String, ColorOption> colors() { return colors; }

    /**
     * Input is normalized, so "Dark Blue" finds "dark-blue". Disabled options are still returned.
     */
    public Optional<ColorOption> find(String id) {
        String normalized = normalizeId(id);
        return normalized == null ? Optional.empty() : Optional.ofNullable(colors.get(normalized));
    }

    public Optional<ColorOption> selectable(String id) {
        return find(id).filter(ColorOption::enabled);
    }

    /** Resolves historical IDs for display; newly selected IDs must still use {@link #selectable(String)}. */
    public ColorOption resolve(String id) {
        Optional<ColorOption> configured = find(id);
        if (configured.isPresent()) return configured.get();
        // A null or blank id is reported once under the key "<empty>".
        String key = id == null || id.isBlank() ? "<empty>" : id;
        if (warnedMissing.add(key)) {
            warningSink.accept("Team color '" + key + "' is no longer configured; using default '"
                    + defaultId + "' for display");
        }
        return defaultColor();
    }

    /**
     * Matching ignores case, because both sides are uppercased. When two colors share a hex value,
     * the first one in configuration order wins.
     */
    public Optional<String> idForHex(String hex) {
        String normalized = normalizeHex(hex);
        if (normalized == null) return Optional.empty();
        return colors.values().stream()
                .filter(color -> color.hex().equals(normalized))
                .map(ColorOption::id)
                .findFirst();
    }

    public static String normalizeId(String id) {
        if (id == null) return null;
        // For example, "  Light_Blue " becomes "light-blue". Anything still outside the id pattern
        // after this gives null.
        String normalized = id.strip().toLowerCase(Locale.ROOT)
                .replace('_', '-').replace(' ', '-');
        return ID.matcher(normalized).matches() ? normalized : null;
    }

    public static String normalizeHex(String hex) {
        if (hex == null) return null;
        String normalized = hex.strip().toUpperCase(Locale.ROOT);
        return HEX.matcher(normalized).matches() ? normalized : null;
    }

    /**
     * The fallback order is the requested id if it is enabled, then purple if it is enabled, then
     * the first enabled color in configuration order, and null if there is none.
     */
    private static String chooseDefault(Map<String, ColorOption> colors, String requested) {
        if (requested != null) {
            ColorOption color = colors.get(requested);
            if (color != null && color.enabled()) return requested;
        }
        ColorOption purple = colors.get(SAFE_DEFAULT_ID);
        if (purple != null && purple.enabled()) return SAFE_DEFAULT_ID;
        return colors.values().stream().filter(ColorOption::enabled)
                .map(ColorOption::id).findFirst().orElse(null);
    }

    /**
     * A null value counts as "0". Text that cannot be parsed, or a negative value such as "-5",
     * gives a warning and 0, while "12.50" is kept as is.
     */
    private static BigDecimal parsePrice(String raw, String colorId, Consumer<String> warnings) {
        try {
            BigDecimal parsed = new BigDecimal(raw == null ? "0" : raw.strip());
            if (parsed.signum() >= 0) return parsed;
        } catch (NumberFormatException ignored) {
            // Reported below with a deterministic safe fallback.
        }
        warnings.accept("Team color '" + colorId + "' has an invalid price; using 0");
        return BigDecimal.ZERO;
    }
}
