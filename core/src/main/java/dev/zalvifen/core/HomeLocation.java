/*
 * Immutable saved position: world name and id, coordinates and facing.
 */
package dev.zalvifen.core;

public record HomeLocation(String world, String worldId, double x, double y, double z, float yaw, float pitch) {}
