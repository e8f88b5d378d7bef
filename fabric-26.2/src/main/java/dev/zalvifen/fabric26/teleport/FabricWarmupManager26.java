/*
 * Keeps at most one pending teleport per player across three structures keyed by player id: the
 * WarmupTracker decides whether a warmup may start and when it is due, while the two maps hold the
 * destination supplier and the starting block. begin fills all three; tick fires what the tracker
 * reports due, and the movement, damage, death and disconnect hooks cancel through one private
 * path. Both maps are emptied for a player whenever the tracker reports it due or cancelled. The
 * destination is only read from its supplier, and its level only resolved, when the teleport
 * fires.
 */
package dev.zalvifen.fabric26.teleport;

import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.WarmupTracker;
import dev.zalvifen.fabric26.ZalviFenFabric26;
import dev.zalvifen.fabric26.message.Messages26;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Delays teleports by their warmup and cancels them when the mover walks off its block, is hurt, dies or leaves.
 */
public final class FabricWarmupManager26 {

    private final MinecraftServer server;
    private final Messages26 messages;
    private final WarmupTracker tracker = new WarmupTracker();
    private final Map<UUID, Supplier<HomeLocation>> destinations = new HashMap<>();
    /**
     * Block the player stood on at begin; leaving it cancels the warmup.
     */
    private final Map<UUID, BlockPos> startingBlocks = new HashMap<>();

    public FabricWarmupManager26(final MinecraftServer server, final Messages26 messages) {
        this.server = server;
        this.messages = messages;
    }

    /**
     * When tracker.begin refuses, the player gets teleport-in-progress and nothing is stored.
     * Otherwise the teleport waits until tick finds it due; a warmup of 0 seconds sends no warmup
     * message.
     */
    public boolean begin(final ServerPlayer mover, final Supplier<HomeLocation> destination,
                         final int warmupSeconds, final long currentTick) {
        UUID playerId = mover.getUUID();
        if (!tracker.begin(playerId, currentTick, warmupSeconds)) {
            messages.send(playerId, "teleport-in-progress", Map.of());
            return false;
        }

        destinations.put(playerId, destination);
        // immutable() keeps a mutable position from being stored.
        startingBlocks.put(playerId, mover.blockPosition().immutable());
        if (warmupSeconds > 0) {
            messages.send(playerId, "teleport-warmup", Map.of("seconds", String.valueOf(warmupSeconds)));
        }
        return true;
    }

    /**
     * Called with the current tick count; each due player's entries are removed before fire, so
     * the maps hold nothing for that player afterward, whatever fire does.
     */
    public void tick(final long currentTick) {
        for (UUID playerId : tracker.due(currentTick)) {
            Supplier<HomeLocation> destination = destinations.remove(playerId);
            startingBlocks.remove(playerId);
            fire(playerId, destination);
        }
    }

    public void onPlayerMove(final ServerPlayer player) {
        UUID playerId = player.getUUID();
        BlockPos start = startingBlocks.get(playerId);
        // Positions are compared by block, so moving from x 10.2 to 10.9 (both block 10) keeps the
        // warmup, while reaching 11.0 cancels it.
        if (start != null && !start.equals(player.blockPosition())) {
            cancel(playerId, WarmupTracker.CancellationReason.MOVEMENT);
        }
    }

    public void cancelForDamage(final UUID playerId) {
        cancel(playerId, WarmupTracker.CancellationReason.DAMAGE);
    }

    public void cancelForDeath(final UUID playerId) {
        cancel(playerId, WarmupTracker.CancellationReason.DEATH);
    }

    public void cancelForDisconnect(final UUID playerId) {
        cancel(playerId, WarmupTracker.CancellationReason.DISCONNECT);
    }

    private void cancel(final UUID playerId, final WarmupTracker.CancellationReason reason) {
        // A null from the tracker ends here, so a cancel for a player with no tracked warmup
        // leaves the maps and chat alone.
        if (tracker.cancel(playerId, reason) == null) {
            return;
        }

        destinations.remove(playerId);
        startingBlocks.remove(playerId);
        // Death, disconnect and shutdown send nothing, and the online check keeps messages from
        // going to players who have left.
        String messageKey = switch (reason) {
            case MOVEMENT -> "teleport-cancelled-moved";
            case DAMAGE -> "teleport-cancelled-damage";
            case DEATH, DISCONNECT, SHUTDOWN -> null;
        };
        if (messageKey != null && server.getPlayerList().getPlayer(playerId) != null) {
            messages.send(playerId, messageKey, Map.of());
        }
    }

    /**
     * Nothing happens if the player is offline or dead by now. A null supplier, null location or
     * unknown dimension all end in teleport-destination-invalid.
     */
    private void fire(final UUID playerId, final Supplier<HomeLocation> destinationSupplier) {
        ServerPlayer mover = server.getPlayerList().getPlayer(playerId);
        if (mover == null || !mover.isAlive()) {
            return;
        }

        HomeLocation location = destinationSupplier == null ? null : destinationSupplier.get();
        ServerLevel level = location == null ? null : resolveLevel(location);
        if (level == null) {
            messages.send(playerId, "teleport-destination-invalid", Map.of());
            return;
        }

        try {
            mover.closeContainer();
            // The empty set marks no coordinate as relative, so position and rotation are
            // absolute. The boolean result picks success or failed, and a runtime exception is
            // logged and reported as failed.
            boolean teleported = mover.teleportTo(level, location.x(), location.y(), location.z(),
                    Set.of(), location.yaw(), location.pitch(), false);
            messages.send(playerId, teleported ? "teleport-success" : "teleport-failed", Map.of());
        } catch (RuntimeException error) {
            ZalviFenFabric26.LOGGER.warn("Teleport failed for {}", playerId, error);
            messages.send(playerId, "teleport-failed", Map.of());
        }
    }

    /**
     * worldId is tried first, and world only when worldId does not parse. A parsable id for a
     * dimension the server lacks gives null from getLevel.
     */
    private ServerLevel resolveLevel(final HomeLocation location) {
        Identifier dimension = Identifier.tryParse(location.worldId());
        if (dimension == null) {
            dimension = Identifier.tryParse(location.world());
        }
        if (dimension == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
    }

    public static HomeLocation snapshot(final ServerPlayer player) {
        // The dimension id is passed for both names that resolveLevel tries.
        String dimension = player.level().dimension().identifier().toString();
        return new HomeLocation(dimension, dimension, player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
    }

    public void shutdown() {
        // The keys are copied because cancel removes entries while the loop runs. SHUTDOWN sends
        // no message, and the clears drop anything cancel left.
        for (UUID playerId : Set.copyOf(destinations.keySet())) {
            cancel(playerId, WarmupTracker.CancellationReason.SHUTDOWN);
        }
        tracker.clear();
        destinations.clear();
        startingBlocks.clear();
    }
}
