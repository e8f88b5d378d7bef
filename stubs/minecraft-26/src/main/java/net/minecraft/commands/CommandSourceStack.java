// Stand-in for Minecraft 26's CommandSourceStack: a player or the console.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Null for the console. */
    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }

    /**
     * broadcastToOps is ignored here, unlike Minecraft, which relays feedback to operators when it
     * is true.
     */
    public void sendSuccess(Supplier<Component> feedback, boolean broadcastToOps) {
        if (player != null) player.sendSystemMessage(feedback.get());
        else server.tellConsole(feedback.get().getString());
    }
}
