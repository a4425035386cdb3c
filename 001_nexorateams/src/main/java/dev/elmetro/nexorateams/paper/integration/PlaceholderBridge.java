/*
 * Exposes team data to PlaceholderAPI under the nexorateams identifier, reading from RuntimeCache
 * and TabPrefixManager. Each request looks up the player's cached team and maps the lowercased
 * parameter to one formatted field. A player whose team is not yet resolved triggers a cache
 * refresh and is answered as teamless until the cache fills in.
 */
package dev.elmetro.nexorateams.paper.integration;

import dev.elmetro.nexorateams.api.model.TeamView;
import dev.elmetro.nexorateams.core.text.SmallCapsFormatter;
import dev.elmetro.nexorateams.paper.runtime.RuntimeCache;
import dev.elmetro.nexorateams.paper.tab.TabPrefixManager;

import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderBridge extends PlaceholderExpansion {
    private final JavaPlugin plugin;
    private final RuntimeCache cache;
    private final TabPrefixManager tabPrefixes;

    public PlaceholderBridge(final JavaPlugin plugin, final RuntimeCache cache,
                             final TabPrefixManager tabPrefixes) {
        this.plugin = plugin;
        this.cache = cache;
        this.tabPrefixes = tabPrefixes;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "nexorateams";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(final Player player, final @NotNull String params) {
        // A request with no player context renders as an empty string.
        if (player == null) return "";
        // Lower-casing makes parameters case-insensitive, so team_NAME matches team_name.
        final String key = params.toLowerCase(Locale.ROOT);
        final Optional<TeamView> optional = cache.playerTeam(player.getUniqueId());
        if (optional.isEmpty()) {
            // Only unresolved players trigger a refresh; a resolved player with no team stays
            // teamless without further lookups.
            if (!cache.playerResolved(player.getUniqueId())) cache.refreshPlayer(player.getUniqueId());
            return key.equals("has_team") ? "false" : "";
        }
        final TeamView team = optional.get();
        return switch (key) {
            case "has_team"           -> "true";
            case "team_name"          -> team.name();
            case "team_tag"           -> team.tag();
            case "team_color"         -> team.colorId();
            case "team_color_hex"     -> team.color();
            case "team_level"         -> Integer.toString(team.level());
            case "team_xp"            -> Long.toString(team.experience());
            case "team_members"       -> Integer.toString(team.memberCount());
            // Balance is fixed to two decimals with banker's rounding and printed without an
            // exponent, e.g. 12.345 becomes 12.34 and 12.355 becomes 12.36.
            case "team_bank"          -> team.balance().setScale(2, RoundingMode.HALF_EVEN).toPlainString();
            case "team_description"   -> team.description();
            case "team_created"       -> team.createdAt().toString();
            case "team_name_smallcaps" -> SmallCapsFormatter.format(team.name());
            case "team_colored_name" -> tabPrefixes.coloredName(team);
            case "team_tab_prefix" -> tabPrefixes.placeholderPrefix(team);
            // These statistic placeholders always render 0 for a player who has a team.
            case "team_kills", "team_deaths", "team_hearts_gained",
                 "team_hearts_lost", "team_online", "team_power",
                 "team_rank", "team_season_rank" -> "0";
            // Unknown parameters give an empty string rather than null.
            default -> "";
        };
    }
}
