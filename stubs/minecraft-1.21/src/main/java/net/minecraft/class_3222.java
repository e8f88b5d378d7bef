// Stand-in for Minecraft 1.21's ServerPlayerEntity (intermediary class_3222): receives chat and teleports,
// printing both on the console server.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private final List<String> received = new ArrayList<>();

    public class_3222(MinecraftServer server, UUID uuid, String name, class_3218 world) {
        super(uuid, name, world, 0, 64, 0);
        this.server = server;
    }

    /** sendMessage(Text) */
    public void method_64398(class_2561 message) {
        received.add(message.method_10851());
        server.print("[to " + method_5820() + "] " + message.method_10851());
    }

    /** getCommandSource */
    public class_2168 method_64396() { return new class_2168(server, this); }

    @Override
    public boolean method_48105(class_3218 target, double x, double y, double z, Set<?> flags, float yaw, float pitch,
                                boolean resetCamera) {
        boolean moved = super.method_48105(target, x, y, z, flags, yaw, pitch, resetCamera);
        server.print("[teleport] " + method_5820() + " -> " + target.method_27983().method_29177() + " " + x + " " + y + " " + z);
        return moved;
    }

    /** Stand-in only: the texts this player received, in order. */
    public List<String> received() { return received; }
}
