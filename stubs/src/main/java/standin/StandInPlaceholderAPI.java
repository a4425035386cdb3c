// Stand-in for the PlaceholderAPI plug-in: the expansion registry; console "papi <player> <text>" replaces each
// %<identifier>_<params>% through the registered expansion.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlaceholderAPI extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public static boolean register(PlaceholderExpansion expansion) {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlaceholderAPI api)
                || !api.isEnabled() || expansion.getIdentifier() == null) {
            return false;
        }
        api.expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** An unknown identifier, or an expansion answering null, leaves the placeholder as it is. */
    void papi(String name, String text) {
        Player player = StandInWorldState.getPlayerExact(name);
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            int split = placeholder.indexOf('_');
            PlaceholderExpansion expansion = split < 0 ? null
                    : expansions.get(placeholder.substring(0, split).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null
                    : expansion.onPlaceholderRequest(player, placeholder.substring(split + 1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        StandInServer.print("[server] papi " + result);
    }
}
