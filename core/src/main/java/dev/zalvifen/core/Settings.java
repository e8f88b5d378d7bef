/*
 * Configuration values normalised on construction, so later code can rely on their ranges.
 */
package dev.zalvifen.core;

public record Settings(int requestExpirySeconds, int requestCooldownSeconds,
                       int tpaWarmupSeconds, int homeWarmupSeconds, int maxHomes) {
    public Settings {
        // Out-of-range expiry is pulled to the nearest bound (1000 becomes 600, 0 becomes 5); the
        // other counts cannot go negative, and maxHomes is at least 1.
        requestExpirySeconds = clamp(requestExpirySeconds, 5, 600);
        requestCooldownSeconds = Math.max(0, requestCooldownSeconds);
        tpaWarmupSeconds = Math.max(0, tpaWarmupSeconds);
        homeWarmupSeconds = Math.max(0, homeWarmupSeconds);
        maxHomes = Math.max(1, maxHomes);
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }
}
