/*
 * Holds the mod's per-server state and turns commands and server events into calls on the request
 * registry, cooldowns, home storage and warmups. It is built after the server starts. Construction
 * loads config and loads homes for players already online. After that it receives ticks, joins,
 * disconnects, deaths, damage and movement from the entry point. Command handlers first resolve
 * the calling player and check bypass permissions, then reply with message keys and placeholder
 * values. Teleports go through warmups that are given a destination supplier. Shutdown clears
 * requests, warmups and homes before it closes storage.
 */
package dev.zalvifen.fabric263;

import dev.zalvifen.core.CooldownTracker;
import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.HomeRules;
import dev.zalvifen.core.JsonHomeStorage;
import dev.zalvifen.core.RequestCommandService;
import dev.zalvifen.core.RequestRegistry;
import dev.zalvifen.core.Settings;
import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric263.home.FabricHomeManager263;
import dev.zalvifen.fabric263.message.Messages263;
import dev.zalvifen.fabric263.teleport.FabricWarmupManager263;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricRuntime263 {
    private final MinecraftServer server;
    private final Settings settings;
    private final Messages263 messages;
    private final RequestRegistry requests;
    /**
     * The request service and onDisconnect share this tracker, so a player's cooldowns are dropped
     * when they leave.
     */
    private final CooldownTracker cooldowns = new CooldownTracker();
    private final RequestCommandService requestCommands;
    private final JsonHomeStorage storage;
    private final FabricHomeManager263 homes;
    private final FabricWarmupManager263 warmups;
    /**
     * Counts calls to tick() since this runtime was built. Warmups are timed against this counter,
     * while request expiry uses System.currentTimeMillis.
     */
    private long tick;

    public FabricRuntime263(MinecraftServer server) {
        this.server = server;
        // Loading throws on failure, so no runtime is ever built with defaults in place of an
        // unreadable config.
        var config = FabricConfig263.load(server);
        this.settings = config.settings();
        this.messages = config.messages();
        ZalviFenFabric263.LOGGER.info("ZalviFen Fabric 26.3: config initialized");
        this.requests = new RequestRegistry(settings.requestExpirySeconds());
        this.requestCommands = new RequestCommandService(settings, requests, cooldowns);
        Path homeDirectory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen").resolve("homes");
        this.storage = new JsonHomeStorage(homeDirectory, error -> ZalviFenFabric263.LOGGER.error("Home storage I/O failed", error));
        this.homes = new FabricHomeManager263(storage);
        this.warmups = new FabricWarmupManager263(server, messages);
        // Players who joined before the runtime existed had their join events ignored while it was
        // null, so their homes are loaded here.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) onJoin(player);
        ZalviFenFabric263.LOGGER.info("ZalviFen Fabric 26.3: request, home, storage, and warmup managers initialized");
    }

    public void sendRequest(CommandSourceStack source, String targetName, TeleportRequest.Type type) {
        ServerPlayer requester = source.getPlayer();
        if (requester == null) {
            messages.send(source, "player-only");
            return;
        }
        // The name match is exact and case-sensitive among online players. With no match, the
        // target id and name are passed as null, and the typed name is passed alongside.
        ServerPlayer target = server.getPlayerList().getPlayers().stream().filter(candidate -> candidate.getPlainTextName().equals(targetName)).findFirst().orElse(null);
        // Cooldown bypass is checked on the requester, not the target.
        boolean bypass = FabricPermissions263.allowed(server, requester, "teleport.cooldown.bypass");
        RequestCommandService.Result result = requestCommands.send(
                requester.getUUID(),
                requester.getPlainTextName(),
                target == null ? null : target.getUUID(),
                target == null ? null : target.getPlainTextName(),
                targetName,
                type,
                bypass,
                System.currentTimeMillis());
        messages.deliver(result.notices());
    }

    public void accept(CommandSourceStack source) {
        ServerPlayer target = source.getPlayer();
        if (target == null) {
            messages.send(source, "player-only");
            return;
        }
        // The registry's notices are delivered even when it returns no request.
        RequestRegistry.AcceptResult accepted = requests.accept(target.getUUID(), System.currentTimeMillis());
        messages.deliver(accepted.notices());
        TeleportRequest request = accepted.request();
        if (request == null) {
            return;
        }
        // The requester is looked up live by id. If they are not online, only the target is told.
        ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterId());
        if (requester == null) {
            messages.send(target.getUUID(), "request-cancelled-offline", Map.of("player", request.requesterName()));
            return;
        }
        // For TPA the requester travels to the target, and for the other type the target travels
        // to the requester. For example, if A sends TPA to B and B accepts, A is the mover and B
        // the anchor.
        ServerPlayer mover = request.type() == TeleportRequest.Type.TPA ? requester : target;
        ServerPlayer anchor = mover == requester ? target : requester;
        if (!mover.isAlive() || !anchor.isAlive()) {
            messages.send(target.getUUID(), "request-cancelled-dead", Map.of("player", request.requesterName()));
            messages.send(requester.getUUID(), "request-cancelled-dead", Map.of("player", request.targetName()));
            return;
        }
        messages.send(target.getUUID(), "request-accept-confirm", Map.of("player", request.requesterName()));
        messages.send(requester.getUUID(), "request-accepted", Map.of("player", request.targetName()));
        UUID anchorId = anchor.getUUID();
        // Warmup bypass is checked on the mover, who may not be the player who typed the command.
        int warmupSeconds = FabricPermissions263.allowed(server, mover, "teleport.warmup.bypass") ? 0 : settings.tpaWarmupSeconds();
        // The supplier re-reads the anchor by id instead of holding the accepted ServerPlayer, and
        // it returns null once the anchor is offline or dead.
        boolean started = warmups.begin(mover, () -> {
            ServerPlayer liveAnchor = server.getPlayerList().getPlayer(anchorId);
            return liveAnchor == null || !liveAnchor.isAlive() ? null : FabricWarmupManager263.snapshot(liveAnchor);
        }, warmupSeconds, tick);
        // If the warmup did not start, only the anchor is told, and the mover is named in the
        // message.
        if (!started) messages.send(anchor.getUUID(), "request-cancelled-busy", Map.of("player", mover.getPlainTextName()));
    }

    public void deny(CommandSourceStack source) {
        ServerPlayer target = source.getPlayer();
        if (target == null) {
            messages.send(source, "player-only");
            return;
        }
        messages.deliver(requests.deny(target.getUUID()));
    }

    /** Stores a new home or replaces an existing one. */
    public void setHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { messages.send(source, "player-only"); return; }
        // A null result from normalizeAndValidate means the name was rejected. Later steps use
        // only the normalized name.
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.getUUID(), "invalid-home-name", Map.of()); return; }
        Map<String,HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        // A null map means this player's homes are not loaded, so the command is refused instead
        // of treating the player as having no homes.
        if (playerHomes == null) { messages.send(player.getUUID(), "homes-loading", Map.of()); return; }
        // This is read before the write so the reply can say whether an existing home was
        // replaced.
        boolean existed = playerHomes.containsKey(name);
        boolean bypassLimit = FabricPermissions263.allowed(server, player, "home.limit.bypass");
        if (!HomeRules.mayCreate(playerHomes, name, settings.maxHomes(), bypassLimit)) {
            messages.send(player.getUUID(), "home-limit", Map.of("limit", String.valueOf(settings.maxHomes()))); return;
        }
        // The stored home is a snapshot of the player's current position, taken when the command
        // runs.
        homes.setHome(player.getUUID(), name, FabricWarmupManager263.snapshot(player));
        messages.send(player.getUUID(), existed ? "home-updated" : "home-set", Map.of("home", name));
    }

    /** Starts the home warmup towards the home location looked up when the command runs. */
    public void teleportHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { messages.send(source, "player-only"); return; }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.getUUID(), "invalid-home-name", Map.of()); return; }
        Map<String,HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        if (playerHomes == null) { messages.send(player.getUUID(), "homes-loading", Map.of()); return; }
        // The supplier below returns this captured object, so deleting or replacing the home
        // during the warmup does not change the destination.
        HomeLocation home = playerHomes.get(name);
        if (home == null) { messages.send(player.getUUID(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes))); return; }
        int warmupSeconds = FabricPermissions263.allowed(server, player, "home.warmup.bypass") ? 0 : settings.homeWarmupSeconds();
        warmups.begin(player, () -> home, warmupSeconds, tick);
    }

    public void deleteHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { messages.send(source, "player-only"); return; }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.getUUID(), "invalid-home-name", Map.of()); return; }
        // The map is fetched to refuse while homes are loading and to list names in the not-found
        // reply. The deletion itself goes through the manager.
        Map<String,HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        if (playerHomes == null) { messages.send(player.getUUID(), "homes-loading", Map.of()); return; }
        if (homes.deleteHome(player.getUUID(), name)) messages.send(player.getUUID(), "home-deleted", Map.of("home", name));
        else messages.send(player.getUUID(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes)));
    }

    public List<String> homeSuggestions(UUID playerId, String prefix) {
        Map<String,HomeLocation> playerHomes = homes.homesOf(playerId);
        if (playerHomes == null) return List.of();
        // Only the prefix is lowercased, and stored names are compared as they are. For example,
        // prefix "Ba" with homes farm, bay and base gives base, bay. An empty prefix returns every
        // home.
        return playerHomes.keySet().stream().sorted().filter(name -> name.startsWith(prefix.toLowerCase(Locale.ROOT))).toList();
    }

    public void onJoin(ServerPlayer player) { homes.loadFor(server, player.getUUID()); }
    /**
     * Requests, the warmup, cooldowns and the loaded homes are all dropped for this player, and
     * the notices from the registry are delivered.
     */
    public void onDisconnect(ServerPlayer player) {
        UUID playerId = player.getUUID();
        messages.deliver(requests.disconnect(playerId));
        warmups.cancelForDisconnect(playerId);
        cooldowns.clear(playerId);
        homes.unload(playerId);
    }

    public void onSuccessfulDamage(ServerPlayer player) { warmups.cancelForDamage(player.getUUID()); }
    public void onDeath(ServerPlayer player) { warmups.cancelForDeath(player.getUUID()); }
    public void onPlayerMove(ServerPlayer player) { warmups.onPlayerMove(player); }

    /** Advances the server tick counter for warmups and sweeps expired requests once per second. */
    public void tick() {
        tick++;
        warmups.tick(tick);
        // Because the counter is incremented first, the sweep runs on ticks 20, 40, 60 and so on.
        // Expiry itself is judged in wall-clock milliseconds.
        if (tick % 20 == 0) messages.deliver(requests.sweepExpired(System.currentTimeMillis()));
    }

    public void shutdown() {
        requests.clear();
        warmups.shutdown();
        homes.clear();
        storage.close();
    }

    /**
     * For example, homes farm and base give "base, farm", and an empty map gives "none".
     */
    private static String sortedHomes(Map<String,HomeLocation> homes) { if (homes.isEmpty()) return "none"; return homes.keySet().stream().sorted().collect(Collectors.joining(", ")); }
}
