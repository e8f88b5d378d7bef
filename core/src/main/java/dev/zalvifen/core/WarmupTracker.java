/*
 * Counts down per-player warmups in ticks at 20 per second. begin schedules one, due hands back
 * and forgets those whose tick has come, and cancel removes one early, reporting why and when it
 * would have fired.
 */
package dev.zalvifen.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WarmupTracker {
    public enum CancellationReason { MOVEMENT, DAMAGE, DEATH, DISCONNECT, SHUTDOWN }

    public record Cancellation(UUID playerId, CancellationReason reason, long dueAtTick) {}

    private final Map<UUID, Long> dueAtTick = new HashMap<>();

    public boolean begin(UUID playerId, long currentTick, int delaySeconds) {
        if (dueAtTick.containsKey(playerId)) return false;
        // Always at least one tick: at tick 100, a 3-second delay is due at 160 and a 0-second one
        // at 101.
        dueAtTick.put(playerId, currentTick + Math.max(1L, delaySeconds * 20L));
        return true;
    }

    public List<UUID> due(long currentTick) {
        List<UUID> ready = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : List.copyOf(dueAtTick.entrySet())) {
            // Walks a copy so entries can be removed during the loop; the two-argument remove
            // skips an entry changed since the copy was taken.
            if (currentTick >= entry.getValue() && dueAtTick.remove(entry.getKey(), entry.getValue())) {
                ready.add(entry.getKey());
            }
        }
        return List.copyOf(ready);
    }

    public Cancellation cancel(UUID playerId, CancellationReason reason) {
        Long dueAt = dueAtTick.remove(playerId);
        return dueAt == null ? null : new Cancellation(playerId, reason, dueAt);
    }

    public boolean cancel(UUID playerId) {
        return cancel(playerId, CancellationReason.SHUTDOWN) != null;
    }

    public boolean hasPending(UUID playerId) {
        return dueAtTick.containsKey(playerId);
    }

    public void clear() {
        dueAtTick.clear();
    }
}
