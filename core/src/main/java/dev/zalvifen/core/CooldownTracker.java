/*
 * Keeps one cooldown deadline per player in caller-supplied milliseconds; start sets it and
 * remainingMillis reports the time left, forgetting a deadline once it has passed.
 */
package dev.zalvifen.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CooldownTracker {
    private final Map<UUID, Long> expiresAt = new HashMap<>();

    public long remainingMillis(UUID playerId, long nowMillis) {
        Long until = expiresAt.get(playerId);
        if (until == null) return 0L;
        long remaining = until - nowMillis;
        if (remaining <= 0L) {
            expiresAt.remove(playerId, until);
            return 0L;
        }
        return remaining;
    }

    public void start(UUID playerId, long durationMillis, long nowMillis) {
        // A zero or negative duration leaves any earlier deadline in place; starting at 1000 for
        // 5000 stores 6000.
        if (durationMillis > 0L) expiresAt.put(playerId, nowMillis + durationMillis);
    }

    public void clear(UUID playerId) {
        expiresAt.remove(playerId);
    }
}
