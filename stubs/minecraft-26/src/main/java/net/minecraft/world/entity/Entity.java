// Stand-in for Minecraft 26's Entity: identity, position, level and teleports.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class Entity {
    private final UUID uuid;
    private ServerLevel level;
    private double x, y, z;
    private float yRot, xRot;

    protected Entity(UUID uuid, ServerLevel level, double x, double y, double z) {
        this.uuid = uuid;
        moveTo(level, x, y, z);
    }

    /** Stand-in only: where the server puts an entity that walks. */
    public void moveTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID getUUID() { return uuid; }
    public ServerLevel level() { return level; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    /**
     * Always true in this stub; the game's Entity returns false once the entity is removed.
     */
    public boolean isAlive() { return true; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    /**
     * Ignores relatives and resetCamera; the game treats flagged coordinates as relative.
     */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relatives, float yRot, float xRot,
                              boolean resetCamera) {
        moveTo(target, x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }
}
