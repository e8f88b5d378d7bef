/*
 * Runs delayed teleports for players. begin registers a warmup with the WarmupTracker and stores,
 * keyed by player UUID, the destination supplier and the block the player stood on. tick is
 * expected to be called with the current game tick; for each player the tracker reports due, both
 * entries are removed and the teleport fires. Leaving the starting block, damage, death,
 * disconnect or shutdown all cancel through one path that clears both maps and, only for movement
 * and damage, messages the player if still online.
 */
package dev.zalvifen.fabric263.teleport;

import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.WarmupTracker;
import dev.zalvifen.fabric263.ZalviFenFabric263;
import dev.zalvifen.fabric263.message.Messages263;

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

public final class FabricWarmupManager263 {
    private final MinecraftServer server;
    private final Messages263 messages;
    private final WarmupTracker tracker = new WarmupTracker();
    /**
     * Holds an entry only while the player has a warmup pending; cancel and tick always remove it
     * together with the matching startingBlocks entry.
     */
    private final Map<UUID, Supplier<HomeLocation>> destinations = new HashMap<>();
    private final Map<UUID, BlockPos> startingBlocks = new HashMap<>();

    public FabricWarmupManager263(MinecraftServer server, Messages263 messages) {
        this.server = server;
        this.messages = messages;
    }

    public boolean begin(ServerPlayer mover, Supplier<HomeLocation> destination, int warmupSeconds, long currentTick) {
        UUID playerId = mover.getUUID();
        // When the tracker refuses the warmup, nothing is stored, so an existing warmup keeps its
        // destination and start block.
        if (!this.tracker.begin(playerId, currentTick, warmupSeconds)) {
            this.messages.send(playerId, "teleport-in-progress", Map.of());
            return false;
        }

        this.destinations.put(playerId, destination);
        // immutable() keeps the stored start from changing if the returned position object is
        // later mutated.
        this.startingBlocks.put(playerId, mover.blockPosition().immutable());
        // A zero-second warmup sends no countdown message, but the teleport still only happens
        // once tick reports the player due.
        if (warmupSeconds > 0) {
            this.messages.send(playerId, "teleport-warmup", Map.of("seconds", String.valueOf(warmupSeconds)));
        }
        return true;
    }

    public void tick(long currentTick) {
        for (UUID playerId : this.tracker.due(currentTick)) {
            // Removing before firing means each supplier is used at most once; a missing entry
            // arrives as null and ends as "teleport-destination-invalid".
            Supplier<HomeLocation> destination = this.destinations.remove(playerId);
            this.startingBlocks.remove(playerId);
            this.fire(playerId, destination);
        }
    }

    public void onPlayerMove(ServerPlayer player) {
        UUID playerId = player.getUUID();
        BlockPos start = this.startingBlocks.get(playerId);
        // Compared by block, so turning or moving inside one block, e.g. x from 10.2 to 10.8, does
        // not cancel.
        if (start != null && !start.equals(player.blockPosition())) {
            this.cancel(playerId, WarmupTracker.CancellationReason.MOVEMENT);
        }
    }

    public void cancelForDamage(UUID playerId) {
        this.cancel(playerId, WarmupTracker.CancellationReason.DAMAGE);
    }

    public void cancelForDeath(UUID playerId) {
        this.cancel(playerId, WarmupTracker.CancellationReason.DEATH);
    }

    public void cancelForDisconnect(UUID playerId) {
        this.cancel(playerId, WarmupTracker.CancellationReason.DISCONNECT);
    }

    private void cancel(UUID playerId, WarmupTracker.CancellationReason reason) {
        // A null result means no warmup was pending, so repeated cancels such as damage followed
        // by death do nothing.
        if (this.tracker.cancel(playerId, reason) == null) {
            return;
        }

        this.destinations.remove(playerId);
        this.startingBlocks.remove(playerId);
        String messageKey = switch (reason) {
            case MOVEMENT -> "teleport-cancelled-moved";
            case DAMAGE -> "teleport-cancelled-damage";
            case DEATH, DISCONNECT, SHUTDOWN -> null;
        };
        // Death, disconnect and shutdown map to no message; the online check avoids messaging a
        // player who has left.
        if (messageKey != null && this.server.getPlayerList().getPlayer(playerId) != null) {
            this.messages.send(playerId, messageKey, Map.of());
        }
    }

    private void fire(UUID playerId, Supplier<HomeLocation> destinationSupplier) {
        ServerPlayer mover = this.server.getPlayerList().getPlayer(playerId);
        // A player who is offline or dead when the warmup ends is dropped without any message.
        if (mover == null || !mover.isAlive()) {
            return;
        }

        // The supplier runs only now, so the destination reflects state at fire time rather than
        // when the warmup began.
        HomeLocation location = destinationSupplier == null ? null : destinationSupplier.get();
        if (location == null) {
            this.messages.send(playerId, "teleport-destination-invalid", Map.of());
            return;
        }

        ServerLevel level = this.resolveLevel(location);
        if (level == null) {
            this.messages.send(playerId, "teleport-destination-invalid", Map.of());
            return;
        }

        try {
            mover.closeContainer();
            // The empty relative-flag set makes the coordinates and rotation absolute.
            boolean teleported = mover.teleportTo(
                    level,
                    location.x(),
                    location.y(),
                    location.z(),
                    Set.of(),
                    location.yaw(),
                    location.pitch(),
                    false
            );
            this.messages.send(playerId, teleported ? "teleport-success" : "teleport-failed", Map.of());
        } catch (RuntimeException error) {
            ZalviFenFabric263.LOGGER.warn("Teleport failed for {}", playerId, error);
            this.messages.send(playerId, "teleport-failed", Map.of());
        }
    }

    private ServerLevel resolveLevel(HomeLocation location) {
        // worldId is tried first and world only as a fallback; if neither parses, or no level with
        // that dimension is loaded, the destination counts as invalid.
        Identifier dimension = Identifier.tryParse(location.worldId());
        if (dimension == null) {
            dimension = Identifier.tryParse(location.world());
        }
        if (dimension == null) {
            return null;
        }
        return this.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
    }

    public static HomeLocation snapshot(ServerPlayer player) {
        // The same dimension identifier fills both world fields, so resolveLevel succeeds on its
        // first parse for snapshots.
        String dimension = player.level().dimension().identifier().toString();
        return new HomeLocation(
                dimension,
                dimension,
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot()
        );
    }

    public void shutdown() {
        // Iterates a copy because cancel removes from destinations during the loop; the clears
        // afterwards also drop any tracker entries cancel did not reach.
        for (UUID playerId : Set.copyOf(this.destinations.keySet())) {
            this.cancel(playerId, WarmupTracker.CancellationReason.SHUTDOWN);
        }
        this.tracker.clear();
        this.destinations.clear();
        this.startingBlocks.clear();
    }
}
