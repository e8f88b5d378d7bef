// Stand-in for Minecraft 26's PlayerList: the online players and the operator list.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    /** Null when offline. */
    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    /**
     * Ops are kept only in memory here; the game also saves them to ops.json.
     */
    public void op(NameAndId player) { ops.add(player.id()); }

    public boolean isOp(NameAndId player) { return ops.contains(player.id()); }
}
