/*
 * Mod entry point that registers commands at startup and connects server lifecycle, tick,
 * connection and death events to a FabricRuntime. The runtime exists only between server start and
 * server stopping, and every hook checks it for null, so events outside that window are ignored.
 * The static instance and the forwarding methods give code outside these hooks the same guarded
 * access.
 */
package dev.zalvifen.fabric1212;

import dev.zalvifen.fabric1212.command.FabricCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZalviFenFabric implements ModInitializer {
    public static final String MOD_ID = "zalvifen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Set in onInitialize and returned by instance().
     */
    private static ZalviFenFabric instance;
    private FabricRuntime runtime;

    @Override
    public void onInitialize() {
        instance = this;
        // Commands are registered before any runtime exists; runtime() returns null until the
        // server has started.
        new FabricCommands(this).register();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The runtime and its config are built only once the server has started, so an error
            // while loading the config is thrown out of this callback.
            runtime = new FabricRuntime(server);
            LOGGER.info("ZalviFen Fabric 1.21.2-1.21.11 initialized");
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Setting the field to null after shutdown makes every later hook a no-op.
            if (runtime != null) { runtime.shutdown(); runtime = null; }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (runtime != null) runtime.tick();
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (runtime != null) runtime.onJoin(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (runtime != null) runtime.onDisconnect(handler.field_14140);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Only player deaths are forwarded; other entities are ignored.
            if (entity instanceof class_3222 player && runtime != null) runtime.onDeath(player);
        });
    }

    public static ZalviFenFabric instance() { return instance; }
    public FabricRuntime runtime() { return runtime; }
    /**
     * Move and damage events reach the runtime only through these methods, which also ignore calls
     * made while no runtime exists.
     */
    public void onPlayerMove(class_3222 player) { if (runtime != null) runtime.onPlayerMove(player); }
    public void onSuccessfulDamage(class_3222 player) { if (runtime != null) runtime.onSuccessfulDamage(player); }
}
