// Stand-in for Minecraft 26's ServerPlayer: receives chat and teleports, printing both on the console server;
// its permission checks come from Fabric API's PermissionContextOwner.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.permission.v1.PermissionContextOwner;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements PermissionContextOwner {
    private final MinecraftServer server;
    private final List<String> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /**
     * The text is recorded and printed to the console rather than sent to a client as in vanilla.
     */
    public void sendSystemMessage(Component message) {
        received.add(message.getString());
        server.print("[to " + getPlainTextName() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this); }

    @Override
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relatives, float yRot, float xRot,
                              boolean resetCamera) {
        // This stub also prints a teleport line, which vanilla does not.
        boolean moved = super.teleportTo(target, x, y, z, relatives, yRot, xRot, resetCamera);
        server.print("[teleport] " + getPlainTextName() + " -> " + target.dimension().identifier() + " " + x + " " + y + " " + z);
        return moved;
    }

    /** Stand-in only: the texts this player received, in order. */
    public List<String> received() { return received; }
}
