package dev.elmetro.nexorateams.paper.notification;

import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.List;

/**
 * Smart team announcements. Team events prefer titles, with chat only when a user explicitly
 * configured it as the team-bounty mechanism.
 */
@SuppressWarnings("deprecation")
public final class TeamNotificationService {
	private final ConfigManager configs;
	private final TeamTitleService titles;
	private final java.util.Map<java.util.UUID, LevelRange> pendingLevelUps = new java.util.concurrent.ConcurrentHashMap<>();
	public TeamNotificationService(org.bukkit.plugin.java.JavaPlugin plugin, NexoraService service,
								   MessageService messages, ConfigManager configs,
								   dev.elmetro.nexorateams.paper.network.PaperNetworkBridge network) {
		this(configs, new TeamTitleService(plugin, service, messages, configs, network));
	}

	public TeamNotificationService(ConfigManager configs, TeamTitleService titles) {
		this.configs = configs;
		this.titles = titles;
	}

	public TeamTitleService titles() {
		return titles;
	}

	public void teamCreated(java.util.UUID teamId, String teamName) {
		titles.sendTeam(teamId, "team-created", java.util.Map.of("team_name", teamName));
	}

	public void teamDisbanded(java.util.UUID teamId) {
		titles.sendTeam(teamId, "team-disbanded", java.util.Map.of());
	}

	public void teamDisbanded(java.util.UUID teamId, List<java.util.UUID> formerMembers) {
		titles.sendFormerTeam(teamId, formerMembers, "team-disbanded", java.util.Map.of());
	}

	public void homeCreated(java.util.UUID teamId, String homeName, String creator) {
		titles.sendTeam(teamId, "home-created", java.util.Map.of(
				"home_name", homeName,
				"creator", creator
		));
	}

	public void warpCreated(java.util.UUID teamId, String warpName, String creator) {
		titles.sendTeam(teamId, "warp-created", java.util.Map.of(
				"warp_name", warpName,
				"creator", creator
		));
	}

	public void teamPvp(java.util.UUID teamId, boolean enabled) {
		titles.sendTeam(teamId, enabled ? "team-pvp-enabled" : "team-pvp-disabled", java.util.Map.of());
	}

	public void teamColorChanged(java.util.UUID teamId, String colorName, String colorHex) {
		titles.sendTeam(teamId, "team-color-changed", java.util.Map.of(
				"colored_color_name", colorName,
				"color_hex", colorHex
		));
	}

	public void memberJoined(java.util.UUID teamId, String playerName) {
		titles.sendTeam(teamId, "member-joined", java.util.Map.of("player_name", playerName));
	}

	public void memberKicked(java.util.UUID teamId, String playerName) {
		titles.sendTeam(teamId, "member-kicked", java.util.Map.of("player_name", playerName));
	}

	public void memberRoleChanged(java.util.UUID teamId, String playerName, String roleName, boolean promoted) {
		titles.sendTeam(teamId, promoted ? "member-promoted" : "member-demoted", java.util.Map.of(
				"player_name", playerName,
				"role_name", roleName
		));
	}

	public void ownerChanged(java.util.UUID teamId, String playerName) {
		titles.sendTeam(teamId, "owner-changed", java.util.Map.of("player_name", playerName));
	}

	/**
	 * Whether an admin is allowed to toggle a specific team's PvP; off unless
	 * {@code team-pvp.admin-can-toggle} is set to {@code true} in the main config.
	 */
	public boolean adminCanToggleTeamPvp() {
		return configs.main().getBoolean("team-pvp.admin-can-toggle", false);
	}

	public void allianceChanged(java.util.UUID teamId, String otherTeamName, boolean created) {
		titles.sendTeam(teamId, created ? "alliance-created" : "alliance-removed", java.util.Map.of("team_name", otherTeamName));
	}

	public void bountyCreated(java.util.UUID creatorTeam, String targetTeam, String amount) {
		if (!configs.get("bounties.yml").getBoolean("notifications.creator-team", true)) {
			return;
		}
		titles.sendTeam(creatorTeam, "bounty-created", java.util.Map.of(
				"target_team", targetTeam,
				"amount", amount
		));
	}

	public void bountyTargeted(java.util.UUID targetTeam, String creatorTeam, String amount) {
		if (!configs.get("bounties.yml").getBoolean("notifications.target-team", true)) {
			return;
		}
		if (configs.get("bounties.yml").getString("notifications.target-team-mode", "TITLE").equalsIgnoreCase("CHAT")) {
			titles.sendTeamChat(targetTeam, configs.get("bounties.yml").getString("notifications.target-team-chat", ""), java.util.Map.of(
					"creator_team", creatorTeam,
					"amount", amount
			));
			return;
		}
		titles.sendTeam(targetTeam, "bounty-targeted", java.util.Map.of(
				"creator_team", creatorTeam,
				"amount", amount
		));
	}

	public void bountyCompleted(java.util.UUID winnerTeam, String amount) {
		if (configs.get("bounties.yml").getBoolean("notifications.winner-team", true)) {
			titles.sendTeam(winnerTeam, "bounty-completed", java.util.Map.of("amount", amount));
		}
	}

	public void bountyLost(java.util.UUID targetTeam, String amount) {
		if (configs.get("bounties.yml").getBoolean("notifications.target-team", true)) {
			titles.sendTeam(targetTeam, "bounty-lost", java.util.Map.of("amount", amount));
		}
	}

	public void bountyResolved(java.util.UUID creatorTeam, String amount) {
		if (configs.get("bounties.yml").getBoolean("notifications.creator-team", true)) {
			titles.sendTeam(creatorTeam, "bounty-resolved", java.util.Map.of("amount", amount));
		}
	}

	public void challengeCompleted(java.util.UUID teamId, String challengeName, long teamXp, String money, int oldLevel, int newLevel) {
		java.util.Map<String, String> values = money == null || money.isBlank() || money.equals("0") || money.equals("0.00")
				? java.util.Map.of("challenge_name", dev.elmetro.nexorateams.core.text.SmallCapsFormatter.format(challengeName),
					"team_xp", Long.toString(teamXp))
				: java.util.Map.of("challenge_name", dev.elmetro.nexorateams.core.text.SmallCapsFormatter.format(challengeName),
					"team_xp", Long.toString(teamXp),
					"money", money);
		if (titles.sendTeam(teamId, "challenge-completed", values) && newLevel > oldLevel) {
			pendingLevelUps.compute(teamId, (ignored, current) -> {
				return current == null
						? new LevelRange(oldLevel, newLevel)
						: new LevelRange(Math.min(current.oldLevel(), oldLevel), Math.max(current.newLevel(), newLevel));
			});
			long delay = Math.max(titles.eventDurationTicks("challenge-completed"),
					configs.get("titles.yml").getLong("events.team-level-up.delay-after-challenge-ticks", 60));
			titles.runReplacingLater("challenge-level-up:" + teamId, () -> {
				LevelRange range = pendingLevelUps.remove(teamId);
				if (range != null) {
					titles.sendTeam(teamId, "team-level-up", java.util.Map.of(
							"old_level", Integer.toString(range.oldLevel()),
							"new_level", Integer.toString(range.newLevel())
					));
				}
			}, delay);
		}
	}

	private record LevelRange(int oldLevel, int newLevel) {
	}
}
