/*
 * Keeps each player's homes in an in-memory map that is filled asynchronously from JsonHomeStorage
 * and saved back after every change. Each load registers a fresh Session token. The completion
 * hops to the server thread through server.execute and is applied only if that token is still the
 * current one, so a load that finishes after an unload or a newer load is discarded. Until a load
 * has been applied, homesOf returns null, setHome does nothing and deleteHome returns false.
 */
package dev.zalvifen.fabric261.home;

import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.JsonHomeStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Loads homes asynchronously and applies loaded results to the cache on the server thread. */
public final class FabricHomeManager261 {
    private final JsonHomeStorage storage;
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<UUID, Map<String, HomeLocation>> cache = new HashMap<>();

    public FabricHomeManager261(JsonHomeStorage storage) { this.storage = storage; }

    public void loadFor(MinecraftServer server, UUID playerId) {
        Session session = new Session();
        sessions.put(playerId, session);
        // Example: a player joins (token A), leaves, and rejoins (token B) before A's load
        // finishes. A's result then arrives while sessions holds B, so the identity check drops
        // it.
        storage.load(playerId).thenAccept(loaded -> server.execute(() -> {
            // The loaded map is copied, so later edits do not write into the map returned by
            // storage.
            if (sessions.get(playerId) == session) cache.put(playerId, new HashMap<>(loaded));
        }));
    }

    public void unload(UUID playerId) {
        sessions.remove(playerId);
        cache.remove(playerId);
    }

    public Map<String, HomeLocation> homesOf(UUID playerId) { return cache.get(playerId); }

    public void setHome(UUID playerId, String name, HomeLocation home) {
        Map<String, HomeLocation> homes = cache.get(playerId);
        if (homes == null) return;
        homes.put(name, home);
        // An immutable snapshot is saved, so later edits to the cached map cannot affect the save
        // that was handed to storage.
        storage.save(playerId, Map.copyOf(homes));
    }

    public boolean deleteHome(UUID playerId, String name) {
        Map<String, HomeLocation> homes = cache.get(playerId);
        // The same false is returned both when homes are not loaded yet and when the name is
        // absent.
        if (homes == null || homes.remove(name) == null) return false;
        storage.save(playerId, Map.copyOf(homes));
        return true;
    }

    public void clear() {
        sessions.clear();
        cache.clear();
    }

    /**
     * Session has no state; only its object identity is compared.
     */
    private static final class Session {}
}
