package dev.elmetro.nexorateams.paper.notification;

import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.network.PaperNetworkBridge;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TeamTitleService implements dev.elmetro.nexorateams.paper.network.PaperNetworkBridge.TeamNotificationReceiver {
	private static final String DELIVERY_ID = "_delivery_id";
	private static final String RECIPIENT_IDS = "_recipient_ids";
	private static final long SEEN_TTL_MILLIS = 5 * 60_000L;
	private final JavaPlugin plugin;
	private final NexoraService service;
	private final MessageService messages;
	private final ConfigManager configs;
	private final PaperNetworkBridge network;
	private final java.util.Map<java.util.UUID, Long> seen = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.Map<String, Long> recent = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.Map<String, BukkitTask> pendingSequences = new java.util.concurrent.ConcurrentHashMap<>();
	public TeamTitleService(JavaPlugin plugin, NexoraService service, MessageService messages,
							ConfigManager configs, PaperNetworkBridge network) {
		this.plugin = plugin;
		this.service = service;
		this.messages = messages;
		this.configs = configs;
		this.network = network;
		network.notificationReceiver(this);
	}

	public boolean sendTeam(java.util.UUID teamId, String event, java.util.Map<String, String> values) {
		if (!enabled(event) || duplicate(teamId, event, values)) {
			return false;
		}
		java.util.UUID deliveryId = java.util.UUID.randomUUID();
		remember(deliveryId);
		java.util.Map<String, String> payload = new java.util.HashMap<>(values);
		payload.put(DELIVERY_ID, deliveryId.toString());
		deliverTeam(teamId, event, java.util.Map.copyOf(payload));
		network.publishTeamNotification(teamId, event, java.util.Map.copyOf(payload));
		return true;
	}

	public boolean sendFormerTeam(java.util.UUID teamId, java.util.List<java.util.UUID> recipients, String event,
								  java.util.Map<String, String> values) {
		if (!enabled(event) || duplicate(teamId, event, values)) {
			return false;
		}
		java.util.UUID deliveryId = java.util.UUID.randomUUID();
		remember(deliveryId);
		java.util.Map<String, String> payload = new java.util.HashMap<>(values);
		payload.put(DELIVERY_ID, deliveryId.toString());
		payload.put(RECIPIENT_IDS, recipients.stream().map(java.util.UUID::toString).distinct()
				.collect(java.util.stream.Collectors.joining(",")));
		java.util.Map<String, String> immutable = java.util.Map.copyOf(payload);
		deliverTeam(teamId, event, immutable);
		network.publishTeamNotification(teamId, event, immutable);
		return true;
	}

	public void sendPlayer(org.bukkit.entity.Player player, String event, java.util.Map<String, String> values) {
		if (player == null || !player.isOnline() || !enabled(event)) {
			return;
		}
		runSync(() -> render(event, values).ifPresent(rendered -> show(player, rendered)));
	}

	public void sendTeamLater(java.util.UUID teamId, String event, java.util.Map<String, String> values, long delayTicks) {
		if (!plugin.isEnabled()) {
			return;
		}
		Bukkit.getScheduler().runTaskLater(plugin, () -> sendTeam(teamId, event, values),
				java.lang.Math.max(0L, delayTicks));
	}

	public void runReplacingLater(String sequenceKey, Runnable action, long delayTicks) {
		if (!plugin.isEnabled()) {
			return;
		}
		BukkitTask next = Bukkit.getScheduler().runTaskLater(plugin, () -> {
			pendingSequences.remove(sequenceKey);
			action.run();
		}, java.lang.Math.max(0L, delayTicks));
		BukkitTask previous = pendingSequences.put(sequenceKey, next);
		if (previous != null) {
			previous.cancel();
		}
	}

	/**
	 * Sends a chat message built from the template to every online team member, for
	 * announcements configured as chat instead of titles (notably team-targeted bounties).
	 */
	public void sendTeamChat(java.util.UUID teamId, String template, java.util.Map<String, String> values) {
		allMembers(teamId, 0, new java.util.ArrayList<>()).whenComplete((members, error) -> {
			if (error != null || !plugin.isEnabled()) {
				return;
			}
			runSync(() -> {
				net.kyori.adventure.text.Component chat = messages.raw(
						componentTokens(dev.elmetro.nexorateams.core.text.SmallCapsFormatter.format(template), values), components(values));
				for (dev.elmetro.nexorateams.api.model.MemberView member : members) {
					Player player = Bukkit.getPlayer(member.playerId());
					if (player != null) {
						player.sendMessage(chat);
					}
				}
			});
		});
	}

	@java.lang.Override
	public void receive(java.util.UUID teamId, String event, java.util.Map<String, String> values) {
		String rawId = values.get(DELIVERY_ID);
		if (rawId != null) {
			try {
				if (!remember(java.util.UUID.fromString(rawId))) {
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

	public long eventDurationTicks(String event) {
		org.bukkit.configuration.file.FileConfiguration yaml = configs.get("titles.yml");
		String path = "events." + event + ".";
		int fadeIn = java.lang.Math.max(0, yaml.getInt(path + "fade-in-ticks",
				yaml.getInt("style.fade-in-ticks", 5)));
		int stay = java.lang.Math.max(1, yaml.getInt(path + "stay-ticks",
				yaml.getInt("style.stay-ticks", 45)));
		int fadeOut = java.lang.Math.max(0, yaml.getInt(path + "fade-out-ticks",
				yaml.getInt("style.fade-out-ticks", 10)));
		return (long) fadeIn + stay + fadeOut;
	}

	private void deliverTeam(java.util.UUID teamId, String event, java.util.Map<String, String> values) {
		if (values.containsKey(RECIPIENT_IDS)) {
			java.util.List<java.util.UUID> recipients = parseRecipients(values.get(RECIPIENT_IDS));
			runSync(() -> render(event, values).ifPresent(rendered -> recipients.forEach(playerId -> {
				org.bukkit.entity.Player player = Bukkit.getPlayer(playerId);
				if (player != null) {
					show(player, rendered);
				}
			})));
			return;
		}
		allMembers(teamId, 0, new java.util.ArrayList<>()).whenComplete((members, error) -> {
			if (error != null || !plugin.isEnabled()) {
				return;
			}
			runSync(() -> render(event, values).ifPresent(rendered -> {
				for (dev.elmetro.nexorateams.api.model.MemberView member : members) {
					Player player = Bukkit.getPlayer(member.playerId());
					if (player != null) {
						show(player, rendered);
					}
				}
			}));
		});
	}

	private static java.util.List<java.util.UUID> parseRecipients(String encoded) {
		if (encoded == null || encoded.isBlank()) {
			return java.util.List.of();
		}
		java.util.List<java.util.UUID> recipients = new java.util.ArrayList<>();
		for (String value : encoded.split(",")) {
			try {
				recipients.add(java.util.UUID.fromString(value));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return java.util.List.copyOf(recipients);
	}

	private java.util.Optional<Rendered> render(String event, java.util.Map<String, String> values) {
		org.bukkit.configuration.file.FileConfiguration yaml = configs.get("titles.yml");
					String path = "events." + event + ".";
					if (!yaml.getBoolean(path + "enabled", true)) {
						return java.util.Optional.empty();
					}
					java.util.Map<String, net.kyori.adventure.text.Component> replacements = components(values);
					String titleTemplate = dev.elmetro.nexorateams.core.text.SmallCapsFormatter.format(yaml.getString(path + "title", ""));
					String subtitleTemplate = dev.elmetro.nexorateams.core.text.SmallCapsFormatter.format(yaml.getString(path + "subtitle", ""));
					// Dynamic values are inserted as plain text components and only
					// <title> / <subtitle> are reserved for the user's formatting template,
					// so MiniMessage-like text inside values is not parsed as tags.
					net.kyori.adventure.text.Component titleBody = messages.raw(componentTokens(titleTemplate, values), replacements);
					net.kyori.adventure.text.Component subtitleBody = messages.raw(componentTokens(subtitleTemplate, values), replacements);
					String titleFormat = yaml.getString("style.title-format",
							"<gradient:#5A0017:#D0003A><bold>{title}</bold></gradient>");
					String subtitleFormat = yaml.getString("style.subtitle-format", "{subtitle}");
					net.kyori.adventure.text.Component title = messages.raw(titleFormat.replace("{title}", "<title>"),
							java.util.Map.of("title", titleBody));
					net.kyori.adventure.text.Component subtitle = messages.raw(subtitleFormat.replace("{subtitle}", "<subtitle>"),
							java.util.Map.of("subtitle", subtitleBody));
					int fadeIn = java.lang.Math.max(0, yaml.getInt(path + "fade-in-ticks",
							yaml.getInt("style.fade-in-ticks", 5)));
					int stay = java.lang.Math.max(1, yaml.getInt(path + "stay-ticks",
							yaml.getInt("style.stay-ticks", 45)));
					int fadeOut = java.lang.Math.max(0, yaml.getInt(path + "fade-out-ticks",
							yaml.getInt("style.fade-out-ticks", 10)));
					net.kyori.adventure.title.Title display = net.kyori.adventure.title.Title.title(title, subtitle,
							net.kyori.adventure.title.Title.Times.times(ticks(fadeIn), ticks(stay), ticks(fadeOut)));
					return java.util.Optional.of(new Rendered(display, resolveSound(yaml, path)));
	}

	private java.util.Map<String, net.kyori.adventure.text.Component> components(java.util.Map<String, String> values) {
		java.util.Map<String, net.kyori.adventure.text.Component> components = new java.util.HashMap<>();
		values.forEach((key, value) -> {
			if (key.startsWith("_")) {
				return;
			}
			components.put(key, net.kyori.adventure.text.Component.text(value == null ? "" : value));
		});
		String colorName = values.get("colored_color_name");
		net.kyori.adventure.text.format.TextColor color = net.kyori.adventure.text.format.TextColor
				.fromHexString(values.getOrDefault("color_hex", ""));
		if (colorName != null && color != null) {
			components.put("colored_color_name", net.kyori.adventure.text.Component.text(colorName, color));
		}
		String money = values.get("money");
		if (money != null && !money.isBlank()) {
			components.put("money_suffix", net.kyori.adventure.text.Component.text("" + money,
					net.kyori.adventure.text.format.TextColor.color(0x62E6A7)));
		} else {
			components.putIfAbsent("money_suffix", net.kyori.adventure.text.Component.empty());
		}
		return java.util.Map.copyOf(components);
	}

	private static String componentTokens(String template, java.util.Map<String, String> values) {
		String result = template == null ? "" : template;
		for (String key : values.keySet()) {
			if (!key.startsWith("_")) {
				result = result.replace("{" + key + "}", "<" + key + ">");
			}
		}
		if (!values.containsKey("money_suffix")) {
			result = result.replace("{money_suffix}", "<money_suffix>");
		}
		return result;
	}

	private java.util.Optional<org.bukkit.Sound> resolveSound(org.bukkit.configuration.file.FileConfiguration yaml,
																   String path) {
		java.util.List<String> candidates = new java.util.ArrayList<>();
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
			java.util.Optional<org.bukkit.Sound> sound = sound(candidate);
			if (sound.isPresent()) {
				return sound;
			}
		}
		return java.util.Optional.empty();
	}

	private void show(org.bukkit.entity.Player player, Rendered rendered) {
		player.showTitle(rendered.title());
		rendered.sound().ifPresent(sound -> player.playSound(player.getLocation(), sound,
				org.bukkit.SoundCategory.PLAYERS, 1.0F, 1.0F));
	}

	private boolean enabled(String event) {
		return configs.get("titles.yml").getBoolean("events." + event + ".enabled", true);
	}

	private boolean duplicate(java.util.UUID teamId, String event, java.util.Map<String, String> values) {
		long now = System.currentTimeMillis();
		long window = java.lang.Math.max(0L,
				configs.get("titles.yml").getLong("style.duplicate-window-millis", 1500L));
		String fingerprint = teamId + "|" + event + "|" + new java.util.TreeMap<>(values);
		Long previous = recent.put(fingerprint, now);
		if (recent.size() > 2048) {
			recent.entrySet().removeIf(entry -> now - entry.getValue() > java.lang.Math.max(window, 60_000L));
		}
		return previous != null && now - previous < window;
	}

	private boolean remember(java.util.UUID deliveryId) {
		long now = System.currentTimeMillis();
		Long previous = seen.putIfAbsent(deliveryId, now);
		if (seen.size() > 10_000) {
			seen.entrySet().removeIf(entry -> now - entry.getValue() > SEEN_TTL_MILLIS);
		}
		return previous == null;
	}

	private java.util.concurrent.CompletionStage<java.util.List<dev.elmetro.nexorateams.api.model.MemberView>> allMembers(
			java.util.UUID teamId, int page, java.util.List<dev.elmetro.nexorateams.api.model.MemberView> collected) {
		return service.members(teamId, page, 100).thenCompose(batch -> {
			collected.addAll(batch);
			if (batch.size() < 100) {
				return java.util.concurrent.CompletableFuture.completedFuture(java.util.List.copyOf(collected));
			}
			return allMembers(teamId, page + 1, collected);
		});
	}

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

	private static java.util.Optional<org.bukkit.Sound> sound(String name) {
		try {
			return java.util.Optional.of(org.bukkit.Sound.valueOf(name.toUpperCase(java.util.Locale.ROOT)));
		} catch (IllegalArgumentException | NullPointerException ignored) {
			return java.util.Optional.empty();
		}
	}

	private static Duration ticks(int value) {
		return Duration.ofMillis(Math.max(0, value) * 50L);
	}

	private record Rendered(net.kyori.adventure.title.Title title, java.util.Optional<org.bukkit.Sound> sound) {
	}
}
