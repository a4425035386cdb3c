/*
 * Supplies per-owner team limits from LuckPerms meta and permission data and keeps team caches in
 * step with LuckPerms changes. create returns null when LuckPerms is not enabled or not registered
 * as a service; otherwise the constructor subscribes to user recalculation events. Any
 * recalculation, or a late user load, invalidates the owner's cached team through NexoraService,
 * and close ends the subscription.
 */
package dev.elmetro.nexorateams.paper.integration;

import dev.elmetro.nexorateams.api.model.LimitType;
import dev.elmetro.nexorateams.core.limit.NumericLimitParser;
import dev.elmetro.nexorateams.paper.service.NexoraService;

import java.util.OptionalInt;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class LuckPermsBridge implements NexoraService.ExternalLimitProvider, AutoCloseable {
    private final LuckPerms luckPerms;
    private final NexoraService service;
    private final EventSubscription<UserDataRecalculateEvent> subscription;

    private LuckPermsBridge(final LuckPerms luckPerms, final NexoraService service) {
        this.luckPerms = luckPerms;
        this.service = service;
        this.subscription = luckPerms.getEventBus().subscribe(
                UserDataRecalculateEvent.class, event -> invalidate(event.getUser().getUniqueId()));
    }

    public static LuckPermsBridge create(final NexoraService service) {
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) return null;
        final RegisteredServiceProvider<LuckPerms> registration =
                Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        return registration == null ? null : new LuckPermsBridge(registration.getProvider(), service);
    }

    @Override
    public OptionalInt resolve(final UUID ownerId, final LimitType type, final int hardCap) {
        // Only users LuckPerms already holds are read; an unloaded owner starts an asynchronous
        // load and gets an empty result now, and the finished load invalidates the team so a later
        // lookup resolves the limit again.
        final User user = luckPerms.getUserManager().getUser(ownerId);
        if (user == null) {
            luckPerms.getUserManager().loadUser(ownerId).thenAccept(loaded -> invalidate(ownerId));
            return OptionalInt.empty();
        }
        // Meta "nexorateams-<type key>" wins whenever the parser returns a value; otherwise
        // permission nodes under "nexorateams.limit.<type key>." go to the parser, both bounded by
        // hardCap.
        final String meta = user.getCachedData().getMetaData().getMetaValue("nexorateams-" + type.key());
        final OptionalInt metadata = NumericLimitParser.metadata(meta, hardCap);
        if (metadata.isPresent()) return metadata;
        return NumericLimitParser.highestPositive(
                user.getCachedData().getPermissionData().getPermissionMap(),
                "nexorateams.limit." + type.key() + ".", hardCap);
    }

    private void invalidate(final UUID ownerId) {
        // Owners without a team are ignored; the lookup completes asynchronously, so invalidation
        // can land some time after the triggering event.
        service.findPlayerTeam(ownerId).thenAccept(team -> team.ifPresent(value -> service.invalidate(value.id())));
    }

    @Override
    public void close() {
        subscription.close();
    }
}
