package dev.zalvifen.fabric1212.home;

import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.JsonHomeStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Server-side home caching over the shared JSON storage. Session tokens guard against stale
 * async loads resurrecting data after a player leaves and rejoins.
 */
public final class FabricHomeManager {
  private final JsonHomeStorage storage;
  private final Map<UUID, Session> sessions = new HashMap<>();
  private final Map<UUID, Map<String, HomeLocation>> cache = new HashMap<>();

  public FabricHomeManager(JsonHomeStorage storage) {
    this.storage = storage;
  }

  /** Start loading a player's homes; callers must check {@link #homesOf} for availability. */
  public void loadFor(MinecraftServer server, UUID playerId) {
    // Each load gets a new Session as its identity token. A leave and rejoin replaces it, so the
    // older load fails the == check and is discarded.
    Session session = new Session();
    sessions.put(playerId, session);
    // The result is applied through server.execute, so both HashMaps are only touched on the
    // server thread.
    storage.load(playerId).thenAccept(homes -> server.execute(() -> {
      if (sessions.get(playerId) == session) {
        // The map is copied into a mutable HashMap because setHome and deleteHome edit it in
        // place.
        cache.put(playerId, new HashMap<>(homes));
      }
    }));
  }

  public void unload(UUID playerId) {
    sessions.remove(playerId);
    cache.remove(playerId);
  }

  /** @return the player's homes, or null if not loaded yet. */
  public Map<String, HomeLocation> homesOf(UUID playerId) {
    return cache.get(playerId);
  }

  public void setHome(UUID playerId, String name, HomeLocation home) {
    Map<String, HomeLocation> homes = cache.get(playerId);
    // Changes made before the load finishes are dropped without notice.
    if (homes == null) {
      return;
    }
    homes.put(name, home);
    // Storage gets an immutable snapshot, so later edits to the cached map don't alter what is
    // being saved.
    storage.save(playerId, Map.copyOf(homes));
  }

  public boolean deleteHome(UUID playerId, String name) {
    Map<String, HomeLocation> homes = cache.get(playerId);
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

  private static final class Session {
  }
}
