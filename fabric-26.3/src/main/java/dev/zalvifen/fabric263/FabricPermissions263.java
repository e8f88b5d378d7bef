/*
 * Answers permission checks for the mod's nodes by asking the player's permission check with a
 * built-in default. Both use nodes default to allowed, all four bypass nodes default to operator
 * status, and any other node defaults to denied. With no player, the default is returned directly.
 */
package dev.zalvifen.fabric263;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class FabricPermissions263 {
    private FabricPermissions263() {}
    public static boolean allowed(MinecraftServer server, ServerPlayer player, String node) {
        boolean defaultValue = switch (node) {
            case "teleport.use", "home.use" -> true;
            case "teleport.cooldown.bypass", "teleport.warmup.bypass", "home.warmup.bypass", "home.limit.bypass" -> player != null && server.getPlayerList().isOp(new NameAndId(player.getGameProfile()));
            default -> false;
        };
        if (player == null) return defaultValue;
        // The node is namespaced under the mod id, so "home.use" is checked as zalvifen:home.use.
        Identifier permission = Identifier.fromNamespaceAndPath(ZalviFenFabric263.MOD_ID, node);
        return player.checkPermission(permission, defaultValue);
    }
}
