// Stand-in for Minecraft 26's ServerboundMovePlayerPacket; here it also names the level.
package net.minecraft.network.protocol.game;

import net.minecraft.server.level.ServerLevel;

public record ServerboundMovePlayerPacket(ServerLevel level, double x, double y, double z) {
}
