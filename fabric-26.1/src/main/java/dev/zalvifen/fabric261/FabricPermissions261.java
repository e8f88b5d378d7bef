/*
 * Checks a permission node through the Fabric permissions API with a default: the use nodes allow
 * everyone, the bypass nodes allow operators and other nodes deny. A null player skips the API and
 * gets that default, which is false for bypass nodes.
 */
package dev.zalvifen.fabric261;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class FabricPermissions261 {
    private FabricPermissions261() {}

    public static boolean allowed(MinecraftServer server, ServerPlayer player, String node) {
        boolean fallback = switch (node) {
            case "teleport.use", "home.use" -> true;
            case "teleport.cooldown.bypass", "teleport.warmup.bypass", "home.warmup.bypass", "home.limit.bypass" ->
                    player != null && server.getPlayerList().isOp(new NameAndId(player.getGameProfile()));
            default -> false;
        };
        return player == null ? fallback : Permissions.check(player, node, fallback);
    }
}
