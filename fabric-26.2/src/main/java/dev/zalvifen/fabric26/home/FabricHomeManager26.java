/*
 * Keeps each player's homes in an in-memory cache filled by an asynchronous storage load, and
 * persists a snapshot after every change. Each load gets its own Session token, so a load that
 * finishes after the player was unloaded or loaded again is discarded. Until a player's load has
 * landed, homesOf returns null and setHome and deleteHome do nothing.
 */
package dev.zalvifen.fabric26.home;

import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.JsonHomeStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Loads each player's homes asynchronously from storage and keeps them in an in-memory cache.
 */
public final class FabricHomeManager26 {

    private final JsonHomeStorage storage;
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<UUID, Map<String, HomeLocation>> cache = new HashMap<>();

    public FabricHomeManager26(final JsonHomeStorage storage) {
        this.storage = storage;
    }

    /**
     * The result is applied through server.execute so the cache is only changed on the server
     * thread. The identity check drops the result if unload or a newer loadFor replaced this
     * session in between.
     */
    public void loadFor(final MinecraftServer server, final UUID playerId) {
        Session session = new Session();
        sessions.put(playerId, session);
        storage.load(playerId).thenAccept(homes -> server.execute(() -> {
            if (sessions.get(playerId) == session) {
                cache.put(playerId, new HashMap<>(homes));
            }
        }));
    }

    public void unload(final UUID playerId) {
        sessions.remove(playerId);
        cache.remove(playerId);
    }

    public Map<String, HomeLocation> homesOf(final UUID playerId) {
        return cache.get(playerId);
    }

    public void setHome(final UUID playerId, final String name, final HomeLocation home) {
        Map<String, HomeLocation> homes = cache.get(playerId);
        if (homes == null) {
            return;
        }
        homes.put(name, home);
        // Map.copyOf hands storage a snapshot, so later edits to the cached map do not change what
        // is being saved.
        storage.save(playerId, Map.copyOf(homes));
    }

    public boolean deleteHome(final UUID playerId, final String name) {
        Map<String, HomeLocation> homes = cache.get(playerId);
        // Returns false both when the homes have not loaded and when no home has that name; only
        // an actual removal triggers a save.
        if (homes == null || homes.remove(name) == null) {
            return false;
        }
        storage.save(playerId, Map.copyOf(homes));
        return true;
    }

    public void clear() {
        sessions.clear();
        cache.clear();
    }

    /**
     * Carries no data; sessions are told apart only by object identity.
     */
    private static final class Session {
    }
}
