/*
 * Renders team event titles from titles.yml and shows them, with an optional sound, to online
 * players; it also publishes each team event through the network bridge and accepts events the
 * bridge delivers. sendTeam and sendFormerTeam drop disabled events and repeats of the same team,
 * event and values inside a time window. They tag the payload with a random delivery ID, deliver
 * it locally, then publish it, and receive discards IDs already seen here. Team members are
 * fetched page by page asynchronously, and all player and title work is moved onto the server main
 * thread. Delayed tasks can be keyed so that a newer one replaces the pending one.
 */
package dev.elmetro.nexorateams.paper.notification;

import dev.elmetro.nexorateams.api.model.MemberView;
import dev.elmetro.nexorateams.core.text.SmallCapsFormatter;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.network.PaperNetworkBridge;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TeamTitleService implements PaperNetworkBridge.TeamNotificationReceiver {
	/**
	 * Payload keys that start with an underscore carry routing data and are never turned into
	 * placeholders.
	 */
	private static final String DELIVERY_ID = "_delivery_id";
	private static final String RECIPIENT_IDS = "_recipient_ids";
	private static final long SEEN_TTL_MILLIS = 5 * 60_000L;
	private final JavaPlugin plugin;
	private final NexoraService service;
	private final MessageService messages;
	private final ConfigManager configs;
	private final PaperNetworkBridge network;
	/**
	 * Delivery ID mapped to the time it was first seen; entries older than SEEN_TTL_MILLIS can be
	 * pruned.
	 */
	private final Map<UUID, Long> seen = new ConcurrentHashMap<>();
	/**
	 * Fingerprint of team, event and values mapped to its last send time, used to suppress
	 * duplicates.
	 */
	private final Map<String, Long> recent = new ConcurrentHashMap<>();
	/**
	 * Sequence key mapped to its currently scheduled task, so each key has at most one task
	 * pending.
	 */
	private final Map<String, BukkitTask> pendingSequences = new ConcurrentHashMap<>();
	public TeamTitleService(JavaPlugin plugin, NexoraService service, MessageService messages,
							ConfigManager configs, PaperNetworkBridge network) {
		this.plugin = plugin;
		this.service = service;
		this.messages = messages;
		this.configs = configs;
		this.network = network;
		// Constructing this service registers it as the bridge's receiver for incoming team
		// notifications.
		network.notificationReceiver(this);
	}

	public boolean sendTeam(UUID teamId, String event, Map<String, String> values) {
		// The fingerprint is taken before the delivery ID is added, so two calls with the same
		// values collide even though each would get a fresh ID.
		if (!enabled(event) || duplicate(teamId, event, values)) {
			return false;
		}
		UUID deliveryId = UUID.randomUUID();
		// Because the ID is stored first, a copy of this same delivery handed back through receive
		// is ignored.
		remember(deliveryId);
		Map<String, String> payload = new HashMap<>(values);
		payload.put(DELIVERY_ID, deliveryId.toString());
		deliverTeam(teamId, event, Map.copyOf(payload));
		network.publishTeamNotification(teamId, event, Map.copyOf(payload));
		return true;
	}

	public boolean sendFormerTeam(UUID teamId, List<UUID> recipients, String event,
								  Map<String, String> values) {
		if (!enabled(event) || duplicate(teamId, event, values)) {
			return false;
		}
		UUID deliveryId = UUID.randomUUID();
		remember(deliveryId);
		Map<String, String> payload = new HashMap<>(values);
		payload.put(DELIVERY_ID, deliveryId.toString());
		// Repeated player IDs are removed, and the list is encoded as comma-separated UUIDs that
		// parseRecipients reads back.
		payload.put(RECIPIENT_IDS, recipients.stream().map(UUID::toString).distinct()
				.collect(Collectors.joining(",")));
		Map<String, String> immutable = Map.copyOf(payload);
		deliverTeam(teamId, event, immutable);
		network.publishTeamNotification(teamId, event, immutable);
		return true;
	}

	public void sendPlayer(Player player, String event, Map<String, String> values) {
		if (player == null || !player.isOnline() || !enabled(event)) {
			return;
		}
		// Goes only to this player on this server, with no duplicate check and no publishing.
		runSync(() -> render(event, values).ifPresent(rendered -> show(player, rendered)));
	}

	public void sendTeamLater(UUID teamId, String event, Map<String, String> values, long delayTicks) {
		if (!plugin.isEnabled()) {
			return;
		}
		// sendTeam runs only when the task fires, so the enabled and duplicate checks use the
		// config and history at that moment; a negative delay is clamped to zero.
		Bukkit.getScheduler().runTaskLater(plugin, () -> sendTeam(teamId, event, values),
				Math.max(0L, delayTicks));
	}

	public void runReplacingLater(String sequenceKey, Runnable action, long delayTicks) {
		if (!plugin.isEnabled()) {
			return;
		}
		// The new task is scheduled before it is stored, and storing it returns the task it
		// replaces, which is then cancelled. For example, two calls with one key 20 ticks apart
		// leave only the second to run.
		BukkitTask next = Bukkit.getScheduler().runTaskLater(plugin, () -> {
			pendingSequences.remove(sequenceKey);
			action.run();
		}, Math.max(0L, delayTicks));
		BukkitTask previous = pendingSequences.put(sequenceKey, next);
		if (previous != null) {
			previous.cancel();
		}
	}

	/**
	 * Sends a chat message built from the template to every online team member, for
	 * announcements configured as chat instead of titles (notably team-targeted bounties).
	 */
	public void sendTeamChat(UUID teamId, String template, Map<String, String> values) {
		// Members are fetched across all pages before the message is built once and sent to each
		// member online here.
		allMembers(teamId, 0, new ArrayList<>()).whenComplete((members, error) -> {
			if (error != null || !plugin.isEnabled()) {
				return;
			}
			runSync(() -> {
				Component chat = messages.raw(
						componentTokens(SmallCapsFormatter.format(template), values), components(values));
				for (MemberView member : members) {
					Player player = Bukkit.getPlayer(member.playerId());
					if (player != null) {
						player.sendMessage(chat);
					}
				}
			});
		});
	}

	@Override
	public void receive(UUID teamId, String event, Map<String, String> values) {
		// A payload without a delivery ID is shown with no repeat check, and a malformed ID drops
		// the payload after logging a warning.
		String rawId = values.get(DELIVERY_ID);
		if (rawId != null) {
			try {
				if (!remember(UUID.fromString(rawId))) {
					return;
				}
			} catch (IllegalArgumentException ignored) {
				plugin.getLogger().warning("Rejected a team title with an invalid delivery ID");
				return;
			}
		}
		if (enabled(event)) {
			deliverTeam(teamId, event, values);
		}
	}

	/**
	 * Mirrors the timing lookup in render: per-event ticks override style ticks, with floors of 0,
	 * 1 and 0. For example, an event stay-ticks of 80 with style defaults gives 5+80+10 = 95. Both
	 * must change together, or level-up delays will drift from what players see.
	 */
	public long eventDurationTicks(String event) {
		FileConfiguration yaml = configs.get("titles.yml");
		String path = "events." + event + ".";
		int fadeIn = Math.max(0, yaml.getInt(path + "fade-in-ticks",
				yaml.getInt("style.fade-in-ticks", 5)));
		int stay = Math.max(1, yaml.getInt(path + "stay-ticks",
				yaml.getInt("style.stay-ticks", 45)));
		int fadeOut = Math.max(0, yaml.getInt(path + "fade-out-ticks",
				yaml.getInt("style.fade-out-ticks", 10)));
		return (long) fadeIn + stay + fadeOut;
	}

	private void deliverTeam(UUID teamId, String event, Map<String, String> values) {
		// Former-team payloads name their recipients, so membership is not queried, and listed
		// players who are not online here are skipped.
		if (values.containsKey(RECIPIENT_IDS)) {
			List<UUID> recipients = parseRecipients(values.get(RECIPIENT_IDS));
			runSync(() -> render(event, values).ifPresent(rendered -> recipients.forEach(playerId -> {
				Player player = Bukkit.getPlayer(playerId);
				if (player != null) {
					show(player, rendered);
				}
			})));
			return;
		}
		// Membership lookup completes asynchronously; if it fails or the plugin has been disabled,
		// the title is dropped silently.
		allMembers(teamId, 0, new ArrayList<>()).whenComplete((members, error) -> {
			if (error != null || !plugin.isEnabled()) {
				return;
			}
			runSync(() -> render(event, values).ifPresent(rendered -> {
				for (MemberView member : members) {
					Player player = Bukkit.getPlayer(member.playerId());
					if (player != null) {
						show(player, rendered);
					}
				}
			}));
		});
	}

	/**
	 * Unparseable entries are skipped instead of failing the whole list, and blank input yields no
	 * recipients.
	 */
	private static List<UUID> parseRecipients(String encoded) {
		if (encoded == null || encoded.isBlank()) {
			return List.of();
		}
		List<UUID> recipients = new ArrayList<>();
		for (String value : encoded.split(",")) {
			try {
				recipients.add(UUID.fromString(value));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return List.copyOf(recipients);
	}

	private Optional<Rendered> render(String event, Map<String, String> values) {
		FileConfiguration yaml = configs.get("titles.yml");
					String path = "events." + event + ".";
					// Checked again here because render runs on the main thread, possibly after
					// scheduling or an asynchronous lookup.
					if (!yaml.getBoolean(path + "enabled", true)) {
						return Optional.empty();
					}
					Map<String, Component> replacements = components(values);
					String titleTemplate = SmallCapsFormatter.format(yaml.getString(path + "title", ""));
					String subtitleTemplate = SmallCapsFormatter.format(yaml.getString(path + "subtitle", ""));
					// Dynamic values are inserted as plain text components and only
					// <title> / <subtitle> are reserved for the user's formatting template,
					// so MiniMessage-like text inside values is not parsed as tags.
					Component titleBody = messages.raw(componentTokens(titleTemplate, values), replacements);
					Component subtitleBody = messages.raw(componentTokens(subtitleTemplate, values), replacements);
					// The style formats wrap the finished body: {title} becomes the <title>
					// placeholder, which is filled with the already-rendered body component.
					String titleFormat = yaml.getString("style.title-format",
							"<gradient:#5A0017:#D0003A><bold>{title}</bold></gradient>");
					String subtitleFormat = yaml.getString("style.subtitle-format", "{subtitle}");
					Component title = messages.raw(titleFormat.replace("{title}", "<title>"),
							Map.of("title", titleBody));
					Component subtitle = messages.raw(subtitleFormat.replace("{subtitle}", "<subtitle>"),
							Map.of("subtitle", subtitleBody));
					int fadeIn = Math.max(0, yaml.getInt(path + "fade-in-ticks",
							yaml.getInt("style.fade-in-ticks", 5)));
					int stay = Math.max(1, yaml.getInt(path + "stay-ticks",
							yaml.getInt("style.stay-ticks", 45)));
					int fadeOut = Math.max(0, yaml.getInt(path + "fade-out-ticks",
							yaml.getInt("style.fade-out-ticks", 10)));
					// Ticks convert at 50 ms each, so the defaults give fades of 250 ms and 500 ms
					// around a 2250 ms stay.
					Title display = Title.title(title, subtitle,
							Title.Times.times(ticks(fadeIn), ticks(stay), ticks(fadeOut)));
					return Optional.of(new Rendered(display, resolveSound(yaml, path)));
	}

	private Map<String, Component> components(Map<String, String> values) {
		// Each value becomes a plain text component under its own key; underscore keys are skipped
		// and null values become empty text.
		Map<String, Component> components = new HashMap<>();
		values.forEach((key, value) -> {
			if (key.startsWith("_")) {
				return;
			}
			components.put(key, Component.text(value == null ? "" : value));
		});
		String colorName = values.get("colored_color_name");
		// colored_color_name is drawn in the color_hex colour only when that hex parses; otherwise
		// it stays plain text.
		TextColor color = TextColor
				.fromHexString(values.getOrDefault("color_hex", ""));
		if (colorName != null && color != null) {
			components.put("colored_color_name", Component.text(colorName, color));
		}
		String money = values.get("money");
		// money_suffix is always defined: green money text when money is present, otherwise an
		// empty component unless the caller supplied its own money_suffix value.
		if (money != null && !money.isBlank()) {
			components.put("money_suffix", Component.text("" + money,
					TextColor.color(0x62E6A7)));
		} else {
			components.putIfAbsent("money_suffix", Component.empty());
		}
		return Map.copyOf(components);
	}

	/**
	 * Rewrites {key} to the <key> placeholder for each non-underscore key, so "{player_name}
	 * joined" becomes "<player_name> joined"; braces naming other keys stay as text.
	 */
	private static String componentTokens(String template, Map<String, String> values) {
		String result = template == null ? "" : template;
		for (String key : values.keySet()) {
			if (!key.startsWith("_")) {
				result = result.replace("{" + key + "}", "<" + key + ">");
			}
		}
		// components always supplies money_suffix, so its token is converted even when the caller
		// did not pass that key.
		if (!values.containsKey("money_suffix")) {
			result = result.replace("{money_suffix}", "<money_suffix>");
		}
		return result;
	}

	private Optional<Sound> resolveSound(FileConfiguration yaml,
																   String path) {
		// Candidates are tried in order: sound, then each fallback-sounds entry, then the single
		// fallback-sound; the first name the Sound lookup accepts wins.
		List<String> candidates = new ArrayList<>();
		String primary = yaml.getString(path + "sound", "");
		if (primary != null && !primary.isBlank()) {
			candidates.add(primary);
		}
		candidates.addAll(yaml.getStringList(path + "fallback-sounds"));
		String legacy = yaml.getString(path + "fallback-sound", "");
		if (legacy != null && !legacy.isBlank()) {
			candidates.add(legacy);
		}
		for (String candidate : candidates) {
			Optional<Sound> sound = sound(candidate);
			if (sound.isPresent()) {
				return sound;
			}
		}
		return Optional.empty();
	}

	private void show(Player player, Rendered rendered) {
		player.showTitle(rendered.title());
		// The sound plays at the player's own location in the PLAYERS category, at volume and
		// pitch 1.
		rendered.sound().ifPresent(sound -> player.playSound(player.getLocation(), sound,
				SoundCategory.PLAYERS, 1.0F, 1.0F));
	}

	private boolean enabled(String event) {
		return configs.get("titles.yml").getBoolean("events." + event + ".enabled", true);
	}

	private boolean duplicate(UUID teamId, String event, Map<String, String> values) {
		// Every call stamps the fingerprint, so repeats keep extending the window. With 1500 ms,
		// calls at 0, 1000 and 2000 ms send only the first.
		long now = System.currentTimeMillis();
		long window = Math.max(0L,
				configs.get("titles.yml").getLong("style.duplicate-window-millis", 1500L));
		String fingerprint = teamId + "|" + event + "|" + new TreeMap<>(values);
		Long previous = recent.put(fingerprint, now);
		// Pruning runs only above 2048 entries and keeps anything younger than the window or one
		// minute, whichever is longer.
		if (recent.size() > 2048) {
			recent.entrySet().removeIf(entry -> now - entry.getValue() > Math.max(window, 60_000L));
		}
		return previous != null && now - previous < window;
	}

	/**
	 * Returns true only the first time an ID is seen; pruning starts only above 10,000 entries.
	 */
	private boolean remember(UUID deliveryId) {
		long now = System.currentTimeMillis();
		Long previous = seen.putIfAbsent(deliveryId, now);
		if (seen.size() > 10_000) {
			seen.entrySet().removeIf(entry -> now - entry.getValue() > SEEN_TTL_MILLIS);
		}
		return previous == null;
	}

	private CompletionStage<List<MemberView>> allMembers(
			UUID teamId, int page, List<MemberView> collected) {
		// Requests pages of 100 until a page comes back with fewer, so 250 members take pages 0, 1
		// and 2; the same collected list is appended to across calls.
		return service.members(teamId, page, 100).thenCompose(batch -> {
			collected.addAll(batch);
			if (batch.size() < 100) {
				return CompletableFuture.completedFuture(List.copyOf(collected));
			}
			return allMembers(teamId, page + 1, collected);
		});
	}

	/**
	 * Drops the action once the plugin is disabled; otherwise it runs inline on the main thread or
	 * is scheduled there for the next tick.
	 */
	private void runSync(Runnable action) {
		if (!plugin.isEnabled()) {
			return;
		}
		if (Bukkit.isPrimaryThread()) {
			action.run();
		} else {
			Bukkit.getScheduler().runTask(plugin, action);
		}
	}

	private static Optional<Sound> sound(String name) {
		// Upper-casing uses the root locale so the lookup does not depend on the server's default
		// locale; unknown or null names give empty.
		try {
			return Optional.of(Sound.valueOf(name.toUpperCase(Locale.ROOT)));
		} catch (IllegalArgumentException | NullPointerException ignored) {
			return Optional.empty();
		}
	}

	private static Duration ticks(int value) {
		// One tick is 50 ms, and negative values count as zero.
		return Duration.ofMillis(Math.max(0, value) * 50L);
	}

	private record Rendered(Title title, Optional<Sound> sound) {
	}
}
