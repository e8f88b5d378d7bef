/*
 * Decides permission nodes in code. "teleport.use" and "home.use" are granted to everyone, and the
 * four bypass nodes require the player to be an operator in the server's player list. A null node
 * or any other node is refused.
 */
package dev.zalvifen.fabric26;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class FabricPermissions26 {
    private FabricPermissions26() {}

    public static boolean allowed(MinecraftServer server, ServerPlayer player, String node) {
        if (node == null) return false;
        return switch (node) {
            case "teleport.use", "home.use" -> true;
            // Bypass nodes are reserved for operators.
            case "teleport.cooldown.bypass", "teleport.warmup.bypass", "home.warmup.bypass", "home.limit.bypass" ->
                    player != null && server.getPlayerList().isOp(new NameAndId(player.getGameProfile()));
            default -> false;
        };
    }
}
