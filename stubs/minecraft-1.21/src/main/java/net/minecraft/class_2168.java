// Stand-in for Minecraft 1.21's ServerCommandSource (intermediary class_2168): a player or the console.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /** getPlayer: null for the console. */
    public class_3222 method_44023() { return player; }
    /** getServer */
    public MinecraftServer method_9211() { return server; }
    /** getWorld */
    public class_3218 method_9225() { return player != null ? player.world : server.method_3847(class_1937.field_25179); }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (player != null) player.method_64398(feedback.get());
        else server.tellConsole(feedback.get().method_10851());
    }
}
