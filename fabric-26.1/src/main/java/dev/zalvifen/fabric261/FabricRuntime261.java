/*
 * Holds the per-server state for teleport requests, cooldowns, homes and warmups, and turns
 * commands and game events into calls on the core services. Command methods resolve the calling
 * player, check permissions, call the request registry, request command service or home manager,
 * and pass the resulting notices or message keys to Messages261. Timed work is driven by tick(): a
 * local counter feeds the warmups every tick, and expired requests are swept every 20 ticks.
 * Construction loads the config and the homes of players already online; shutdown() releases the
 * registry, warmups, homes and storage.
 */
package dev.zalvifen.fabric261;

import dev.zalvifen.core.CooldownTracker;
import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.HomeRules;
import dev.zalvifen.core.JsonHomeStorage;
import dev.zalvifen.core.RequestCommandService;
import dev.zalvifen.core.RequestRegistry;
import dev.zalvifen.core.Settings;
import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric261.home.FabricHomeManager261;
import dev.zalvifen.fabric261.message.Messages261;
import dev.zalvifen.fabric261.teleport.FabricWarmupManager261;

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

public final class FabricRuntime261 {
    private final MinecraftServer server;
    private final Settings settings;
    private final Messages261 messages;
    private final RequestRegistry requests;
    /**
     * Shared with requestCommands through its constructor and cleared per player on disconnect.
     */
    private final CooldownTracker cooldowns = new CooldownTracker();
    private final RequestCommandService requestCommands;
    private final JsonHomeStorage storage;
    private final FabricHomeManager261 homes;
    private final FabricWarmupManager261 warmups;

    // Server ticks elapsed since the runtime was created.
    private long tick;
    public FabricRuntime261(MinecraftServer server) {
        this.server = server;
        // A failed load throws IllegalStateException, so construction stops before any manager is
        // created.
        FabricConfig261 config = FabricConfig261.load(server);
        this.settings = config.settings();
        this.messages = config.messages();
        ZalviFenFabric261.LOGGER.info("ZalviFen Fabric 26.1: config initialized");
        this.requests = new RequestRegistry(settings.requestExpirySeconds());
        this.requestCommands = new RequestCommandService(settings, requests, cooldowns);
        Path homeDirectory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen").resolve("homes");
        this.storage = new JsonHomeStorage(homeDirectory, error -> ZalviFenFabric261.LOGGER.error("Home storage I/O failed", error));
        this.homes = new FabricHomeManager261(storage);
        this.warmups = new FabricWarmupManager261(server, messages);
        // Players already online when the runtime is created get their homes loaded the same way a
        // join would.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) onJoin(player);
        ZalviFenFabric261.LOGGER.info("ZalviFen Fabric 26.1: request, home, storage, and warmup managers initialized");
    }

    public void sendRequest(CommandSourceStack source, String targetName, TeleportRequest.Type type) {
        ServerPlayer sender = source.getPlayer();
        if (sender == null) { messages.send(source, "player-only"); return; }
        // The target is matched exactly and case-sensitively on plain name among online players;
        // with no match, the service still gets the typed name alongside a null id and name.
        ServerPlayer target = server.getPlayerList().getPlayers().stream().filter(player -> player.getPlainTextName().equals(targetName)).findFirst().orElse(null);
        boolean bypass = FabricPermissions261.allowed(server, sender, "teleport.cooldown.bypass");
        var result = requestCommands.send(
                sender.getUUID(),
                sender.getPlainTextName(),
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
        if (target == null) { messages.send(source, "player-only"); return; }
        // The registry resolves the accepting player's pending request; its notices are delivered
        // even when no request comes back.
        var result = requests.accept(target.getUUID(), System.currentTimeMillis());
        messages.deliver(result.notices());
        TeleportRequest request = result.request();
        if (request == null) return;
        ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterId());
        // If the requester is no longer online, only the accepting player is told and nothing
        // moves.
        if (requester == null) {
            messages.send(target.getUUID(), "request-cancelled-offline", Map.of("player", request.requesterName()));
            return;
        }
        // For TPA the requester moves to the target; for any other type the target moves to the
        // requester. For example, A sends TPA to B, and when B accepts, A moves to B.
        ServerPlayer mover = request.type() == TeleportRequest.Type.TPA ? requester : target;
        ServerPlayer stationary = mover == requester ? target : requester;
        if (!mover.isAlive() || !stationary.isAlive()) {
            messages.send(target.getUUID(), "request-cancelled-dead", Map.of("player", request.requesterName()));
            messages.send(requester.getUUID(), "request-cancelled-dead", Map.of("player", request.targetName()));
            return;
        }
        messages.send(target.getUUID(), "request-accept-confirm", Map.of("player", request.requesterName()));
        messages.send(requester.getUUID(), "request-accepted", Map.of("player", request.targetName()));
        // Only the anchor's UUID is captured, so the supplier looks the player up again each time
        // it is called and yields null if they are offline or dead.
        UUID anchorId = stationary.getUUID();
        // Bypass makes the warmup 0 seconds; otherwise the configured teleport warmup applies.
        int warmup = FabricPermissions261.allowed(server, mover, "teleport.warmup.bypass") ? 0 : settings
                .tpaWarmupSeconds();
        boolean started = warmups.begin(mover, () -> {
            ServerPlayer anchor = server.getPlayerList().getPlayer(anchorId);
            return anchor != null && anchor.isAlive() ? FabricWarmupManager261.snapshot(anchor) : null;
        }, warmup, tick);
        // When begin returns false, only the stationary player is sent request-cancelled-busy
        // naming the mover.
        if (!started) messages.send(stationary.getUUID(), "request-cancelled-busy", Map.of("player", mover.getPlainTextName()));
    }

    public void deny(CommandSourceStack source) {
        ServerPlayer target = source.getPlayer();
        if (target == null) { messages.send(source, "player-only"); return; }
        messages.deliver(requests.deny(target.getUUID()));
    }

    public void setHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { messages.send(source, "player-only"); return; }
        // normalizeAndValidate returns null for a rejected name, and later steps use only the
        // normalized form.
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.getUUID(), "invalid-home-name", Map.of()); return; }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        // A null map means the player's homes are not available yet, so set, teleport and delete
        // all stop here with homes-loading.
        if (playerHomes == null) {
            messages.send(player.getUUID(), "homes-loading", Map.of());
            return;
        }
        // Read before setHome changes the map, so it picks home-updated or home-set.
        boolean replacing = playerHomes.containsKey(name);
        boolean bypass = FabricPermissions261.allowed(server, player, "home.limit.bypass");
        // HomeRules decides from the current map, the name, the limit and the bypass flag; on
        // refusal nothing is stored.
        if (!HomeRules.mayCreate(playerHomes, name, settings.maxHomes(), bypass)) {
            messages.send(player.getUUID(), "home-limit", Map.of("limit", String.valueOf(settings.maxHomes())));
            return;
        }
        // The home stores the player's current position as captured by snapshot.
        homes.setHome(player.getUUID(), name, FabricWarmupManager261.snapshot(player));
        messages.send(player.getUUID(), replacing ? "home-updated" : "home-set", Map.of("home", name));
    }

    public void teleportHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { messages.send(source, "player-only"); return; }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.getUUID(), "invalid-home-name", Map.of()); return; }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        if (playerHomes == null) {
            messages.send(player.getUUID(), "homes-loading", Map.of());
            return;
        }
        HomeLocation home = playerHomes.get(name);
        if (home == null) {
            // The error lists the existing homes alphabetically, or "none".
            messages.send(player.getUUID(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes)));
            return;
        }
        int warmup = FabricPermissions261.allowed(server, player, "home.warmup.bypass") ? 0 : settings.homeWarmupSeconds();
        // The destination is fixed when the command runs, unlike a request teleport, and begin's
        // result is not checked here.
        warmups.begin(player, () -> home, warmup, tick);
    }

    public void deleteHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { messages.send(source, "player-only"); return; }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) { messages.send(player.getUUID(), "invalid-home-name", Map.of()); return; }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        if (playerHomes == null) {
            messages.send(player.getUUID(), "homes-loading", Map.of());
            return;
        }
        // deleteHome's result picks the message; the map fetched above serves the loading check
        // and the name list.
        if (homes.deleteHome(player.getUUID(), name)) messages.send(player.getUUID(), "home-deleted", Map.of("home", name));
        else messages.send(player.getUUID(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes)));
    }

    /**
     * Returns home names in alphabetical order that start with the input lowercased under
     * Locale.ROOT, or an empty list if homes aren't available; e.g. input "Ba" with attic, bank
     * and base gives [bank, base].
     */
    public List<String> homeSuggestions(UUID playerId, String input) {
        Map<String, HomeLocation> playerHomes = homes.homesOf(playerId);
        if (playerHomes == null) return List.of();
        return playerHomes.keySet().stream()
                .sorted()
                .filter(name -> name.startsWith(input.toLowerCase(Locale.ROOT)))
                .toList();
    }

    public void onJoin(ServerPlayer player) {
        homes.loadFor(server, player.getUUID());
    }

    /**
     * Pending requests are resolved and their notices delivered first, then warmups, cooldowns and
     * loaded homes are dropped.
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

    /**
     * The counter moves before warmups see it, and expiry runs on ticks 20, 40, 60 and so on,
     * about once a second at the standard 20 ticks per second.
     */
    public void tick() {
        tick++;
        warmups.tick(tick);
        if (tick % 20 == 0) messages.deliver(requests.sweepExpired(System.currentTimeMillis()));
    }

    /**
     * Storage is closed last, after requests, warmups and in-memory homes are cleared.
     */
    public void shutdown() {
        requests.clear();
        warmups.shutdown();
        homes.clear();
        storage.close();
    }

    /**
     * Gives "none" for an empty map, otherwise names sorted and joined, e.g. "bank, base".
     */
    private static String sortedHomes(Map<String, HomeLocation> homes) {
        if (homes.isEmpty()) return "none";
        return homes.keySet().stream().sorted().collect(Collectors.joining(", "));
    }
}
