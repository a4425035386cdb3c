/*
 * Turns team events into named title events with placeholder values and hands them to a
 * TeamTitleService, which renders, deduplicates and delivers them. Bounty events first check
 * toggles in bounties.yml, and a targeted bounty can be switched to a chat message. When a
 * completed challenge raises the team level, a level-up title is also queued; level gains are
 * merged per team and shown once the challenge title has had time to play.
 */
package dev.elmetro.nexorateams.paper.notification;

import dev.elmetro.nexorateams.core.text.SmallCapsFormatter;
import dev.elmetro.nexorateams.paper.config.ConfigManager;
import dev.elmetro.nexorateams.paper.message.MessageService;
import dev.elmetro.nexorateams.paper.network.PaperNetworkBridge;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Smart team announcements. Team events prefer titles, with chat only when a user explicitly
 * configured it as the team-bounty mechanism.
 */
@SuppressWarnings("deprecation")
public final class TeamNotificationService {
	private final ConfigManager configs;
	private final TeamTitleService titles;
	/**
	 * Per team, the lowest starting level and highest reached level gathered since the last
	 * level-up title fired; the entry is removed when that title's task runs.
	 */
	private final Map<UUID, LevelRange> pendingLevelUps = new ConcurrentHashMap<>();
	public TeamNotificationService(JavaPlugin plugin, NexoraService service,
								   MessageService messages, ConfigManager configs,
								   PaperNetworkBridge network) {
		// Builds its own title service from the plugin collaborators; the other constructor
		// accepts a ready-made one.
		this(configs, new TeamTitleService(plugin, service, messages, configs, network));
	}

	public TeamNotificationService(ConfigManager configs, TeamTitleService titles) {
		this.configs = configs;
		this.titles = titles;
	}

	public TeamTitleService titles() {
		return titles;
	}

	public void teamCreated(UUID teamId, String teamName) {
		titles.sendTeam(teamId, "team-created", Map.of("team_name", teamName));
	}

	public void teamDisbanded(UUID teamId) {
		titles.sendTeam(teamId, "team-disbanded", Map.of());
	}

	public void teamDisbanded(UUID teamId, List<UUID> formerMembers) {
		// Recipients are passed explicitly and travel in the payload, so delivery reaches these
		// players without looking up the team's current members.
		titles.sendFormerTeam(teamId, formerMembers, "team-disbanded", Map.of());
	}

	public void homeCreated(UUID teamId, String homeName, String creator) {
		titles.sendTeam(teamId, "home-created", Map.of(
				"home_name", homeName,
				"creator", creator
		));
	}

	public void warpCreated(UUID teamId, String warpName, String creator) {
		titles.sendTeam(teamId, "warp-created", Map.of(
				"warp_name", warpName,
				"creator", creator
		));
	}

	public void teamPvp(UUID teamId, boolean enabled) {
		titles.sendTeam(teamId, enabled ? "team-pvp-enabled" : "team-pvp-disabled", Map.of());
	}

	public void teamColorChanged(UUID teamId, String colorName, String colorHex) {
		titles.sendTeam(teamId, "team-color-changed", Map.of(
				"colored_color_name", colorName,
				"color_hex", colorHex
		));
	}

	public void memberJoined(UUID teamId, String playerName) {
		titles.sendTeam(teamId, "member-joined", Map.of("player_name", playerName));
	}

	public void memberKicked(UUID teamId, String playerName) {
		titles.sendTeam(teamId, "member-kicked", Map.of("player_name", playerName));
	}

	public void memberRoleChanged(UUID teamId, String playerName, String roleName, boolean promoted) {
		titles.sendTeam(teamId, promoted ? "member-promoted" : "member-demoted", Map.of(
				"player_name", playerName,
				"role_name", roleName
		));
	}

	public void ownerChanged(UUID teamId, String playerName) {
		titles.sendTeam(teamId, "owner-changed", Map.of("player_name", playerName));
	}

	/**
	 * Whether an admin is allowed to toggle a specific team's PvP; off unless
	 * {@code team-pvp.admin-can-toggle} is set to {@code true} in the main config.
	 */
	public boolean adminCanToggleTeamPvp() {
		return configs.main().getBoolean("team-pvp.admin-can-toggle", false);
	}

	public void allianceChanged(UUID teamId, String otherTeamName, boolean created) {
		titles.sendTeam(teamId, created ? "alliance-created" : "alliance-removed", Map.of("team_name", otherTeamName));
	}

	public void bountyCreated(UUID creatorTeam, String targetTeam, String amount) {
		// notifications.creator-team controls both the created and resolved notices, and
		// target-team controls both targeted and lost; each defaults to true when absent.
		if (!configs.get("bounties.yml").getBoolean("notifications.creator-team", true)) {
			return;
		}
		titles.sendTeam(creatorTeam, "bounty-created", Map.of(
				"target_team", targetTeam,
				"amount", amount
		));
	}

	public void bountyTargeted(UUID targetTeam, String creatorTeam, String amount) {
		if (!configs.get("bounties.yml").getBoolean("notifications.target-team", true)) {
			return;
		}
		// The mode comparison ignores case, so "chat" also selects chat. Chat messages reach only
		// members online on this server and skip the title event's enabled and duplicate checks.
		if (configs.get("bounties.yml").getString("notifications.target-team-mode", "TITLE").equalsIgnoreCase("CHAT")) {
			titles.sendTeamChat(targetTeam, configs.get("bounties.yml").getString("notifications.target-team-chat", ""), Map.of(
					"creator_team", creatorTeam,
					"amount", amount
			));
			return;
		}
		titles.sendTeam(targetTeam, "bounty-targeted", Map.of(
				"creator_team", creatorTeam,
				"amount", amount
		));
	}

	public void bountyCompleted(UUID winnerTeam, String amount) {
		if (configs.get("bounties.yml").getBoolean("notifications.winner-team", true)) {
			titles.sendTeam(winnerTeam, "bounty-completed", Map.of("amount", amount));
		}
	}

	public void bountyLost(UUID targetTeam, String amount) {
		if (configs.get("bounties.yml").getBoolean("notifications.target-team", true)) {
			titles.sendTeam(targetTeam, "bounty-lost", Map.of("amount", amount));
		}
	}

	public void bountyResolved(UUID creatorTeam, String amount) {
		if (configs.get("bounties.yml").getBoolean("notifications.creator-team", true)) {
			titles.sendTeam(creatorTeam, "bounty-resolved", Map.of("amount", amount));
		}
	}

	public void challengeCompleted(UUID teamId, String challengeName, long teamXp, String money, int oldLevel, int newLevel) {
		// A missing, blank, "0" or "0.00" amount leaves out the money key, so money_suffix renders
		// empty; other zero spellings such as "0.0" still count as money.
		Map<String, String> values = money == null || money.isBlank() || money.equals("0") || money.equals("0.00")
				? Map.of("challenge_name", SmallCapsFormatter.format(challengeName),
					"team_xp", Long.toString(teamXp))
				: Map.of("challenge_name", SmallCapsFormatter.format(challengeName),
					"team_xp", Long.toString(teamXp),
					"money", money);
		// The level-up is queued only when the level rose and the challenge title was actually
		// sent, meaning it was enabled and not suppressed as a duplicate.
		if (titles.sendTeam(teamId, "challenge-completed", values) && newLevel > oldLevel) {
			// Merging keeps the widest range, so a pending 3 to 4 followed by 4 to 6 becomes 3 to
			// 6 and one title covers both gains.
			pendingLevelUps.compute(teamId, (ignored, current) -> {
				return current == null
						? new LevelRange(oldLevel, newLevel)
						: new LevelRange(Math.min(current.oldLevel(), oldLevel), Math.max(current.newLevel(), newLevel));
			});
			// The wait lasts at least the challenge title's full fade-in, stay and fade-out; with
			// default timings that is 5+45+10 = 60 ticks, which equals the configured fallback.
			long delay = Math.max(titles.eventDurationTicks("challenge-completed"),
					configs.get("titles.yml").getLong("events.team-level-up.delay-after-challenge-ticks", 60));
			// The key is per team, so a newer challenge cancels the earlier task and schedules a
			// new one; the merged range is read only when the surviving task fires.
			titles.runReplacingLater("challenge-level-up:" + teamId, () -> {
				LevelRange range = pendingLevelUps.remove(teamId);
				if (range != null) {
					titles.sendTeam(teamId, "team-level-up", Map.of(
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
