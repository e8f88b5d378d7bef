// Stand-in for Minecraft 26's ServerGamePacketListenerImpl: one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Target of the mods' movement mixin. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.moveTo(packet.level(), packet.x(), packet.y(), packet.z());
    }
}
