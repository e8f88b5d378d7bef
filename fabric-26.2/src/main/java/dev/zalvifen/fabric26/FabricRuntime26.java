/*
 * Holds the mod's live state for one running server and turns commands and game events into calls
 * on the request registry, cooldown tracker, home manager and warmup manager. The constructor
 * loads config first, because the expiry, cooldown, warmup and home-limit values feed every
 * manager. It also loads homes for players who are already online. Command methods check that the
 * source is a player, validate input, ask FabricPermissions26 about bypasses and report through
 * Messages26. Warmups are timed against a private tick counter that advances in tick.
 */
package dev.zalvifen.fabric26;

import dev.zalvifen.core.CooldownTracker;
import dev.zalvifen.core.HomeLocation;
import dev.zalvifen.core.HomeRules;
import dev.zalvifen.core.JsonHomeStorage;
import dev.zalvifen.core.RequestCommandService;
import dev.zalvifen.core.RequestRegistry;
import dev.zalvifen.core.Settings;
import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric26.home.FabricHomeManager26;
import dev.zalvifen.fabric26.message.Messages26;
import dev.zalvifen.fabric26.teleport.FabricWarmupManager26;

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

public final class FabricRuntime26 {
    private final MinecraftServer server;
    private final Settings settings;
    private final Messages26 messages;
    private final RequestRegistry requests;
    /**
     * One tracker is shared with requestCommands, which applies cooldowns, and it is cleared per
     * player on disconnect.
     */
    private final CooldownTracker cooldowns = new CooldownTracker();
    private final RequestCommandService requestCommands;
    private final JsonHomeStorage storage;
    private final FabricHomeManager26 homes;
    private final FabricWarmupManager26 warmups;
    /**
     * Counts server ticks since this runtime was built; warmups start and finish against this
     * value, not wall-clock time.
     */
    private long tick;

    public FabricRuntime26(MinecraftServer server) {
        this.server = server;
        FabricConfig26 config = FabricConfig26.load(server);
        this.settings = config.settings();
        this.messages = config.messages();
        ZalviFenFabric26.LOGGER.info("ZalviFen Fabric 26.2: config initialized");
        this.requests = new RequestRegistry(settings.requestExpirySeconds());
        this.requestCommands = new RequestCommandService(settings, requests, cooldowns);
        Path homeDirectory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen").resolve("homes");
        this.storage = new JsonHomeStorage(homeDirectory,
                error -> ZalviFenFabric26.LOGGER.error("Home storage I/O failed", error));
        this.homes = new FabricHomeManager26(storage);
        this.warmups = new FabricWarmupManager26(server, messages);
        // Players who are online before the runtime exists get no join event, so their homes are
        // loaded here instead.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            onJoin(player);
        }
        ZalviFenFabric26.LOGGER.info("ZalviFen Fabric 26.2: request, home, storage, and warmup managers initialized");
    }

    public void sendRequest(CommandSourceStack source, String target, TeleportRequest.Type type) {
        ServerPlayer sender = source.getPlayer();
        if (sender == null) {
            messages.send(source, "player-only");
            return;
        }
        // The target is matched by exact, case-sensitive plain name among online players. With no
        // match, null id and name are passed along with the raw target text, and the service
        // chooses the notices.
        ServerPlayer online = server.getPlayerList().getPlayers().stream()
                .filter(player -> player.getPlainTextName().equals(target)).findFirst().orElse(null);
        boolean bypassCooldown = FabricPermissions26.allowed(server, sender, "teleport.cooldown.bypass");
        RequestCommandService.Result result = requestCommands.send(sender.getUUID(), sender.getPlainTextName(),
                online == null ? null : online.getUUID(), online == null ? null : online.getPlainTextName(),
                target, type, bypassCooldown, System.currentTimeMillis());
        messages.deliver(result.notices());
    }

    public void accept(CommandSourceStack source) {
        ServerPlayer target = source.getPlayer();
        if (target == null) {
            messages.send(source, "player-only");
            return;
        }
        // The returned request is null when nothing was accepted, but its notices are delivered
        // either way.
        RequestRegistry.AcceptResult result = requests.accept(target.getUUID(), System.currentTimeMillis());
        messages.deliver(result.notices());
        TeleportRequest request = result.request();
        if (request == null) return;
        // The requester may have gone offline between sending the request and its acceptance.
        ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterId());
        if (requester == null) {
            messages.send(target.getUUID(), "request-cancelled-offline", Map.of("player", request.requesterName()));
            return;
        }
        // For TPA the requester moves to the accepting player; for the other type the accepting
        // player moves to the requester.
        ServerPlayer mover = request.type() == TeleportRequest.Type.TPA ? requester : target;
        ServerPlayer destination = mover == requester ? target : requester;
        if (!mover.isAlive() || !destination.isAlive()) {
            messages.send(target.getUUID(), "request-cancelled-dead", Map.of("player", request.requesterName()));
            messages.send(requester.getUUID(), "request-cancelled-dead", Map.of("player", request.targetName()));
            return;
        }
        messages.send(target.getUUID(), "request-accept-confirm", Map.of("player", request.requesterName()));
        messages.send(requester.getUUID(), "request-accepted", Map.of("player", request.targetName()));
        UUID destinationId = destination.getUUID();
        // The bypass is checked on the player who will move, not on the player who ran the
        // command.
        int delay = FabricPermissions26.allowed(server, mover, "teleport.warmup.bypass") ? 0 : settings.tpaWarmupSeconds();
        // The destination is resolved when the warmup completes, so it follows the anchor player.
        boolean started = warmups.begin(mover, () -> {
            ServerPlayer liveDestination = server.getPlayerList().getPlayer(destinationId);
            return liveDestination == null || !liveDestination.isAlive()
                    ? null : FabricWarmupManager26.snapshot(liveDestination);
        }, delay, tick);
        // When begin refuses to start, only the destination player is told, through
        // "request-cancelled-busy".
        if (!started) {
            messages.send(destination.getUUID(), "request-cancelled-busy", Map.of("player", mover.getPlainTextName()));
        }
    }

    public void deny(CommandSourceStack source) {
        ServerPlayer target = source.getPlayer();
        if (target == null) messages.send(source, "player-only");
        else messages.deliver(requests.deny(target.getUUID()));
    }

    public void setHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            messages.send(source, "player-only");
            return;
        }
        // A null result means the name was rejected; otherwise the normalized form is the key used
        // for every lookup below.
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) {
            messages.send(player.getUUID(), "invalid-home-name", Map.of());
            return;
        }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        // A null map means this player's homes are not loaded yet, which is different from an
        // empty map of no homes.
        if (playerHomes == null) {
            messages.send(player.getUUID(), "homes-loading", Map.of());
            return;
        }
        // This is checked before saving so the reply can say whether an existing home was replaced
        // or a new one was set.
        boolean updating = playerHomes.containsKey(name);
        boolean mayExceed = FabricPermissions26.allowed(server, player, "home.limit.bypass");
        // mayCreate receives the current homes and the name, so it can tell replacing an existing
        // home from adding one beyond maxHomes.
        if (!HomeRules.mayCreate(playerHomes, name, settings.maxHomes(), mayExceed)) {
            messages.send(player.getUUID(), "home-limit", Map.of("limit", String.valueOf(settings.maxHomes())));
            return;
        }
        // The home stores the player's position at the moment the command runs.
        homes.setHome(player.getUUID(), name, FabricWarmupManager26.snapshot(player));
        messages.send(player.getUUID(), updating ? "home-updated" : "home-set", Map.of("home", name));
    }

    public void teleportHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            messages.send(source, "player-only");
            return;
        }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) {
            messages.send(player.getUUID(), "invalid-home-name", Map.of());
            return;
        }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        if (playerHomes == null) {
            messages.send(player.getUUID(), "homes-loading", Map.of());
            return;
        }
        HomeLocation destination = playerHomes.get(name);
        if (destination == null) {
            messages.send(player.getUUID(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes)));
            return;
        }
        int delay = FabricPermissions26.allowed(server, player, "home.warmup.bypass") ? 0 : settings.homeWarmupSeconds();
        // The location is fixed now, unlike accept, whose destination is looked up when the warmup
        // ends. The result of begin is not checked here.
        warmups.begin(player, () -> destination, delay, tick);
    }

    public void deleteHome(CommandSourceStack source, String rawName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            messages.send(source, "player-only");
            return;
        }
        String name = HomeRules.normalizeAndValidate(rawName);
        if (name == null) {
            messages.send(player.getUUID(), "invalid-home-name", Map.of());
            return;
        }
        Map<String, HomeLocation> playerHomes = homes.homesOf(player.getUUID());
        if (playerHomes == null) {
            messages.send(player.getUUID(), "homes-loading", Map.of());
            return;
        }
        // Loading was confirmed above, so false here means the name was not among the player's
        // homes.
        if (homes.deleteHome(player.getUUID(), name)) {
            messages.send(player.getUUID(), "home-deleted", Map.of("home", name));
        } else {
            messages.send(player.getUUID(), "home-not-found", Map.of("home", name, "homes", sortedHomes(playerHomes)));
        }
    }

    /**
     * Returns an empty list while homes are unloaded. The partial text is lowercased with
     * Locale.ROOT before prefix matching, so "Ba" matches a stored "base" but never a stored
     * "Base".
     */
    public List<String> homeSuggestions(UUID owner, String rawPartial) {
        Map<String, HomeLocation> playerHomes = homes.homesOf(owner);
        if (playerHomes == null) return List.of();
        return playerHomes.keySet().stream().sorted()
                .filter(name -> name.startsWith(rawPartial.toLowerCase(Locale.ROOT))).toList();
    }

    public void onJoin(ServerPlayer player) {
        homes.loadFor(server, player.getUUID());
    }

    public void onDisconnect(ServerPlayer player) {
        UUID id = player.getUUID();
        // Registry notices about this player's pending requests go out before the warmup, cooldown
        // and home state is dropped.
        messages.deliver(requests.disconnect(id));
        warmups.cancelForDisconnect(id);
        cooldowns.clear(id);
        homes.unload(id);
    }

    public void onSuccessfulDamage(ServerPlayer player) { warmups.cancelForDamage(player.getUUID()); }
    public void onDeath(ServerPlayer player) { warmups.cancelForDeath(player.getUUID()); }
    public void onPlayerMove(ServerPlayer player) { warmups.onPlayerMove(player); }

    /**
     * Called once per server tick by ZalviFenFabric26.
     */
    public void tick() {
        tick += 1;
        // The counter is raised before warmups see it, so the first tick after construction is
        // tick 1.
        warmups.tick(tick);
        // Expired requests are swept once every 20 ticks.
        if (tick % 20 == 0) messages.deliver(requests.sweepExpired(System.currentTimeMillis()));
    }

    public void shutdown() {
        // Storage is closed last, after the managers that might still use it have been cleared.
        requests.clear();
        warmups.shutdown();
        homes.clear();
        storage.close();
    }

    /**
     * An empty map gives "none" so the not-found message still has text; otherwise names are
     * sorted and comma-joined, e.g. "base, farm".
     */
    private static String sortedHomes(Map<String, HomeLocation> homes) {
        if (homes.isEmpty()) return "none";
        return homes.keySet().stream().sorted().collect(Collectors.joining(", "));
    }
}
