/*
 * Fabric entry point that registers the mod's commands at startup and wires server lifecycle,
 * tick, connection and death events to a FabricRuntime261. The runtime exists only between server
 * start and server stopping, and each handler checks it for null, so events outside that window do
 * nothing. Movement and damage have public forwarding methods here instead of registered handlers,
 * and the static instance gives other code access to this object.
 */
package dev.zalvifen.fabric261;

import dev.zalvifen.fabric261.command.FabricCommands261;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZalviFenFabric261 implements ModInitializer {
    public static final String MOD_ID = "zalvifen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Set in onInitialize and read through instance().
     */
    private static ZalviFenFabric261 instance;
    /**
     * Null before the server starts and after it begins stopping.
     */
    private FabricRuntime261 runtime;

    @Override public void onInitialize() {
        LOGGER.info("ZalviFen Fabric 26.1: initializing on {} environment", FabricLoader.getInstance().getEnvironmentType());
        instance = this;
        // Commands are registered for dedicated and integrated servers alike.
        // Runtime state is created only after the server has started.
        new FabricCommands261(this).register();
        LOGGER.info("ZalviFen Fabric 26.1: command registration callback attached");
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("ZalviFen Fabric 26.1: integrated/dedicated server started; initializing config and managers");
            // A new runtime is made on each server start, so a server that stops and starts again
            // reloads config and gets fresh state.
            runtime = new FabricRuntime261(server);
            LOGGER.info("ZalviFen Fabric 26.1: runtime initialized");
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Cleared after shutdown so later ticks and events reach no closed runtime.
            if (runtime != null) { runtime.shutdown(); runtime = null; }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> { if (runtime != null) runtime.tick(); });
        // Joining loads that player's homes, which the home commands need before they act.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> { if (runtime != null) runtime.onJoin(handler.player); });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { if (runtime != null) runtime.onDisconnect(handler.player); });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player && runtime != null) runtime.onDeath(player);
        });
        LOGGER.info("ZalviFen Fabric 26.1: lifecycle, tick, connection, death, and damage handlers registered");
    }
    public static ZalviFenFabric261 instance() { return instance; }
    public FabricRuntime261 runtime() { return runtime; }
    public void onPlayerMove(ServerPlayer player) { if (runtime != null) runtime.onPlayerMove(player); }
    public void onSuccessfulDamage(ServerPlayer player) { if (runtime != null) runtime.onSuccessfulDamage(player); }
}
