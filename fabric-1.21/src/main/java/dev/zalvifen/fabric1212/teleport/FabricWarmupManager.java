/*
 * Runs delayed teleports. `begin` registers a warmup with `WarmupTracker` and stores the
 * destination supplier and starting `class_2338` per player UUID. `tick` fires each entry the
 * tracker reports as due. `onPlayerMove` and the `cancelFor*` methods abort pending entries. The
 * tracker and both maps are kept in step: entries are added together in `begin` and removed
 * together when fired, cancelled or shut down.
 */
package dev.zalvifen.fabric1212.teleport;

import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.WarmupTracker;
import dev.zalvifen.fabric1212.message.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class FabricWarmupManager {
    private final MinecraftServer server;
    private final Messages messages;
    /**
     * The tracker owns timing; the two maps hold per-player data the tracker does not keep.
     */
    private final WarmupTracker tracker = new WarmupTracker();
    private final Map<UUID, Supplier<HomeLocation>> destinations = new HashMap<>();
    private final Map<UUID, class_2338> startingBlocks = new HashMap<>();

    public FabricWarmupManager(MinecraftServer server, Messages messages) {
        this.server = server;
        this.messages = messages;
    }

    public boolean begin(class_3222 mover, Supplier<HomeLocation> destination, int warmupSeconds, long currentTick) {
        UUID playerId = mover.method_5667();
        // On rejection the maps are left untouched, so an already pending warmup keeps its
        // original destination and start.
        if (!tracker.begin(playerId, currentTick, warmupSeconds)) {
            messages.send(playerId, "teleport-in-progress", Map.of());
            return false;
        }
        destinations.put(playerId, destination);
        startingBlocks.put(playerId, mover.method_24515().method_10062());
        // A zero-second warmup sends no message but still waits for `tick` to report it due.
        if (warmupSeconds > 0) {
            messages.send(playerId, "teleport-warmup", Map.of("seconds", String.valueOf(warmupSeconds)));
        }
        return true;
    }

    public void tick(long currentTick) {
        for (UUID playerId : tracker.due(currentTick)) {
            // Entries are removed before `fire`, so they are cleared even when `fire` returns
            // early without teleporting.
            Supplier<HomeLocation> destination = destinations.remove(playerId);
            startingBlocks.remove(playerId);
            fire(playerId, destination);
        }
    }

    public void onPlayerMove(class_3222 player) {
        UUID playerId = player.method_5667();
        class_2338 start = startingBlocks.get(playerId);
        // Only players with a recorded start are checked; any difference from the value stored in
        // `begin` cancels.
        if (start != null && !start.equals(player.method_24515())) {
            cancel(playerId, WarmupTracker.CancellationReason.MOVEMENT);
        }
    }

    public void cancelForDamage(UUID playerId) { cancel(playerId, WarmupTracker.CancellationReason.DAMAGE); }
    public void cancelForDeath(UUID playerId) { cancel(playerId, WarmupTracker.CancellationReason.DEATH); }
    public void cancelForDisconnect(UUID playerId) { cancel(playerId, WarmupTracker.CancellationReason.DISCONNECT); }

    public boolean hasPending(UUID playerId) { return tracker.hasPending(playerId); }

    private void cancel(UUID playerId, WarmupTracker.CancellationReason reason) {
        // A null result means nothing was pending, so repeated or late cancels change nothing and
        // send no message.
        if (tracker.cancel(playerId, reason) == null) {
            return;
        }
        destinations.remove(playerId);
        startingBlocks.remove(playerId);
        String message = switch (reason) {
            case MOVEMENT -> "teleport-cancelled-moved";
            case DAMAGE -> "teleport-cancelled-damage";
            // Death, disconnect and shutdown cancel silently.
            case DEATH, DISCONNECT, SHUTDOWN -> null;
        };
        // The message is sent only if `method_14602` still finds the player on the server.
        if (message != null && server.method_3760().method_14602(playerId) != null) {
            messages.send(playerId, message, Map.of());
        }
    }

    private void fire(UUID playerId, Supplier<HomeLocation> destinationSupplier) {
        class_3222 mover = server.method_3760().method_14602(playerId);
        // If the player cannot be found or either check fails, the teleport is dropped without any
        // message.
        if (mover == null || !mover.method_5805() || mover.method_29504()) {
            return;
        }
        // The supplier is evaluated only now, so the destination is read when the warmup ends, not
        // when it began.
        HomeLocation location = destinationSupplier == null ? null : destinationSupplier.get();
        if (location == null) {
            messages.send(playerId, "teleport-destination-invalid", Map.of());
            return;
        }
        class_3218 world = resolveWorld(location);
        if (world == null) {
            messages.send(playerId, "teleport-destination-invalid", Map.of());
            return;
        }
        try {
            mover.method_7346();
            boolean teleported = mover.method_48105(world, location.x(), location.y(), location.z(), Set.of(), location.yaw(), location.pitch(), false);
            // A false return and a thrown `RuntimeException` both produce "teleport-failed".
            messages.send(playerId, teleported ? "teleport-success" : "teleport-failed", Map.of());
        } catch (RuntimeException error) {
            messages.send(playerId, "teleport-failed", Map.of());
        }
    }

    private class_3218 resolveWorld(HomeLocation location) {
        // `worldId` is tried first; `world` is used only when parsing `worldId` yields null.
        var dimension = class_2960.method_12829(location.worldId());
        if (dimension == null) {
            dimension = class_2960.method_12829(location.world());
        }
        if (dimension == null) {
            return null;
        }
        return server.method_3847(class_5321.method_29179(class_7924.field_41223, dimension));
    }

    public static HomeLocation snapshot(class_3222 player) {
        // The same dimension string fills both location fields, so `resolveWorld` gets the same id
        // from either.
        String dimension = player.method_64396().method_9225().method_27983().method_29177().toString();
        return new HomeLocation(dimension, dimension, player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
    }

    public void shutdown() {
        // A copy is iterated because `cancel` removes from `destinations`, which would break
        // iteration over the live `HashMap` key set.
        for (UUID playerId : Set.copyOf(destinations.keySet())) {
            cancel(playerId, WarmupTracker.CancellationReason.SHUTDOWN);
        }
        // Clearing afterwards also drops any tracker or map entries that had no matching
        // destination.
        tracker.clear();
        destinations.clear();
        startingBlocks.clear();
    }
}
