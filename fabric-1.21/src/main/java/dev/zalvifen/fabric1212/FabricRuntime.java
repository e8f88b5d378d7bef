/*
 * Holds the mod's per-server state and routes commands and player events into it: teleport
 * requests and cooldowns, per-player homes kept in JSON files, and timed warmups before each
 * teleport. Building it loads the config and the homes of players already online. Command handlers
 * reject sources without a player, call the core services and turn their results into messages.
 * The tick method advances a counter that warmups use and sweeps expired requests, while
 * disconnect and shutdown release what is held for a player or for the whole server.
 */
package dev.zalvifen.fabric1212;

import dev.zalvifen.core.CooldownTracker;
import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.HomeRules;
import dev.zalvifen.core.JsonHomeStorage;
import dev.zalvifen.core.RequestCommandService;
import dev.zalvifen.core.RequestRegistry;
import dev.zalvifen.core.Settings;
import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric1212.home.FabricHomeManager;
import dev.zalvifen.fabric1212.message.Messages;
import dev.zalvifen.fabric1212.teleport.FabricWarmupManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class FabricRuntime {
    private final MinecraftServer server;
    private final Settings settings;
    private final Messages messages;
    private final RequestRegistry requests;
    /**
     * Shared with requestCommands, which reads it when sending, and cleared per player on
     * disconnect.
     */
    private final CooldownTracker cooldowns = new CooldownTracker();
    private final RequestCommandService requestCommands;
    private final JsonHomeStorage storage;
    private final FabricHomeManager homes;
    private final FabricWarmupManager warmups;
    /**
     * Counts server ticks from zero; each warmup is started with the current value, and
     * warmups.tick receives every new value.
     */
    private long tick;

    public FabricRuntime(MinecraftServer server) {
        this.server = server;
        FabricConfig config = FabricConfig.load(server);
        settings = config.settings();
        messages = config.messages();
        requests = new RequestRegistry(settings.requestExpirySeconds());
        requestCommands = new RequestCommandService(settings, requests, cooldowns);
        // Home files live in a "homes" folder beside config.json.
        Path homeDirectory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen").resolve("homes");
        // Storage I/O failures are passed to this callback and logged instead of being thrown to
        // the caller.
        storage = new JsonHomeStorage(homeDirectory, error -> ZalviFenFabric.LOGGER.error("Home storage I/O failed", error));
        homes = new FabricHomeManager(storage);
        warmups = new FabricWarmupManager(server, messages);
        // Load homes for players who are already online.
        for (class_3222 player : server.method_3760().method_14571()) onJoin(player);
    }

    public void sendRequest(class_2168 source, String targetName, TeleportRequest.Type type) {
        class_3222 requester = source.method_44023();
        if (requester == null) { messages.send(source, "player-only"); return; }
        // The target is matched by exact, case-sensitive name among online players; when none
        // matches, null ids are passed along with the typed name and the service decides the
        // outcome.
        class_3222 target = server.method_3760().method_14571().stream()
                .filter(candidate -> candidate.method_5820().equals(targetName))
                .findFirst().orElse(null);
        boolean bypass = hasBypassPermission(requester, "teleport.cooldown.bypass");
        RequestCommandService.Result result = requestCommands.send(
                requester.method_5667(), requester.method_5820(), target == null ? null : target.method_5667(),
                target == null ? null : target.method_5820(), targetName, type, bypass, System.currentTimeMillis());
        messages.deliver(result.notices());
    }

    public void accept(class_2168 source) {
        class_3222 target = source.method_44023();
        if (target == null) { messages.send(source, "player-only"); return; }
        // Any notices are delivered before the request is checked, so a null request still leaves
        // the player informed.
        RequestRegistry.AcceptResult accepted = requests.accept(target.method_5667(), System.currentTimeMillis());
        messages.deliver(accepted.notices());
        TeleportRequest request = accepted.request();
        if (request == null) return;
        class_3222 requester = server.method_3760().method_14602(request.requesterId());
        // The requester may have left since sending; only the accepting player is told.
        if (requester == null) { messages.send(target.method_5667(), "request-cancelled-offline", Map.of("player", request.requesterName())); return; }
        // For TPA the requester moves to the target; for any other type the target moves to the
        // requester, and the other player becomes the anchor.
        class_3222 mover = request.type() == TeleportRequest.Type.TPA ? requester : target;
        class_3222 anchor = mover == requester ? target : requester;
        // Both players must be alive when the request is accepted.
        if (!mover.method_5805() || mover.method_29504() || !anchor.method_5805() || anchor.method_29504()) {
            messages.send(target.method_5667(), "request-cancelled-dead", Map.of("player", request.requesterName()));
            messages.send(requester.method_5667(), "request-cancelled-dead", Map.of("player", request.targetName()));
            return;
        }
        messages.send(target.method_5667(), "request-accept-confirm", Map.of("player", request.requesterName()));
        messages.send(requester.method_5667(), "request-accepted", Map.of("player", request.targetName()));
        // Only the anchor's id is captured, so each call of the supplier looks the anchor up again
        // and returns null if that player is offline or dead instead of a stale position.
        UUID anchorId = anchor.method_5667();
        // Players with the bypass permission get a zero-second warmup.
        int warmupSeconds = hasBypassPermission(mover, "teleport.warmup.bypass") ? 0 : settings.tpaWarmupSeconds();
        boolean started = warmups.begin(mover, () -> {
            class_3222 liveAnchor = server.method_3760().method_14602(anchorId);
            return liveAnchor == null || !liveAnchor.method_5805() || liveAnchor.method_29504() ? null : FabricWarmupManager.snapshot(liveAnchor);
        }, warmupSeconds, tick);
        // When the warmup manager refuses to start, only the anchor is told that the mover is
        // busy.
        if (!started) messages.send(anchor.method_5667(), "request-cancelled-busy", Map.of("player", mover.method_5820()));
    }

    public void deny(class_2168 source) {
        class_3222 target = source.method_44023();
        if (target == null) { messages.send(source, "player-only"); return; }
        messages.deliver(requests.deny(target.method_5667()));
    }

    public void setHome(class_2168 source, String rawName) {
        class_3222 player = source.method_44023();
        if (player == null) { messages.send(source, "player-only"); return; }
        // A null result marks a name the rules reject.
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.method_5667(), "invalid-home-name", Map.of()); return; }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.method_5667());
        // homesOf returns null while a player's homes are not available, and the player is told
        // they are still loading.
        if (playerHomes == null) { messages.send(player.method_5667(), "homes-loading", Map.of()); return; }
        // Checked before saving, so the reply can say whether an existing home was replaced or a
        // new one made.
        boolean existed = playerHomes.containsKey(name);
        boolean bypassLimit = hasBypassPermission(player, "home.limit.bypass");
        if (!HomeRules.mayCreate(playerHomes, name, settings.maxHomes(), bypassLimit)) {
            messages.send(player.method_5667(), "home-limit", Map.of("limit", String.valueOf(settings.maxHomes())));
            return;
        }
        // The saved location is a snapshot of the player's position at this moment.
        homes.setHome(player.method_5667(), name, FabricWarmupManager.snapshot(player));
        messages.send(player.method_5667(), existed ? "home-updated" : "home-set", Map.of("home", name));
    }

    public void teleportHome(class_2168 source, String rawName) {
        class_3222 player = source.method_44023();
        if (player == null) { messages.send(source, "player-only"); return; }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.method_5667(), "invalid-home-name", Map.of()); return; }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.method_5667());
        if (playerHomes == null) { messages.send(player.method_5667(), "homes-loading", Map.of()); return; }
        HomeLocation home = playerHomes.get(name);
        if (home == null) { messages.send(player.method_5667(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes))); return; }
        int warmupSeconds = hasBypassPermission(player, "home.warmup.bypass") ? 0 : settings.homeWarmupSeconds();
        // The supplier always returns the same stored home, and the result of begin is not checked
        // here.
        warmups.begin(player, () -> home, warmupSeconds, tick);
    }

    public void deleteHome(class_2168 source, String rawName) {
        class_3222 player = source.method_44023();
        if (player == null) { messages.send(source, "player-only"); return; }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.method_5667(), "invalid-home-name", Map.of()); return; }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.method_5667());
        if (playerHomes == null) { messages.send(player.method_5667(), "homes-loading", Map.of()); return; }
        if (homes.deleteHome(player.method_5667(), name)) messages.send(player.method_5667(), "home-deleted", Map.of("home", name));
        else messages.send(player.method_5667(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes)));
    }

    public List<String> homeSuggestions(UUID playerId, String prefix) {
        Map<String, HomeLocation> playerHomes = homes.homesOf(playerId);
        if (playerHomes == null) return List.of();
        // The prefix is lowercased with Locale.ROOT before matching, so typing "Ba" matches a
        // stored "base"; stored names are compared as they are, in sorted order.
        return playerHomes.keySet().stream().sorted().filter(name -> name.startsWith(prefix.toLowerCase(Locale.ROOT))).toList();
    }

    public void onJoin(class_3222 player) {
        homes.loadFor(server, player.method_5667());
    }

    public void onDisconnect(class_3222 player) {
        UUID playerId = player.method_5667();
        // Request notices go out first, then the player's warmup, cooldown and loaded homes are
        // dropped.
        messages.deliver(requests.disconnect(playerId));
        warmups.cancelForDisconnect(playerId);
        cooldowns.clear(playerId);
        homes.unload(playerId);
    }

    public void onSuccessfulDamage(class_3222 player) { warmups.cancelForDamage(player.method_5667()); }
    public void onDeath(class_3222 player) { warmups.cancelForDeath(player.method_5667()); }
    public void onPlayerMove(class_3222 player) { warmups.onPlayerMove(player); }

    public void tick() {
        tick += 1L;
        warmups.tick(tick);
        // Expiry is swept once every 20 ticks, at ticks 20, 40 and so on, and is checked against
        // wall-clock time, not the tick count.
        if (tick % 20L == 0L) messages.deliver(requests.sweepExpired(System.currentTimeMillis()));
    }

    public void shutdown() {
        requests.clear();
        warmups.shutdown();
        homes.clear();
        // Storage is closed last, after homes are cleared.
        storage.close();
    }

    private boolean hasBypassPermission(class_3222 player, String node) {
        // Through the permissions API, a player without an explicit value for the node passes when
        // they have permission level 2.
        return Permissions.check(player, node, 2);
    }

    private static String sortedHomes(Map<String, HomeLocation> homes) {
        // An empty map gives "none"; otherwise names are sorted and comma-joined, so {b, a} gives
        // "a, b".
        if (homes.isEmpty()) return "none";
        return homes.keySet().stream().sorted().collect(Collectors.joining(", "));
    }
}
