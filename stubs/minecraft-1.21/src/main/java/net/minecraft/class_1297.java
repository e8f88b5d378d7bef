// Stand-in for Minecraft 1.21's Entity (intermediary class_1297): identity, position, level and life.
package net.minecraft;

import java.util.Set;
import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    private final String name;
    protected class_3218 world;
    private double x, y, z;
    private float yaw, pitch;

    protected class_1297(UUID uuid, String name, class_3218 world, double x, double y, double z) {
        this.uuid = uuid;
        this.name = name;
        moveTo(world, x, y, z);
    }

    /** Stand-in only: where the server puts an entity that walks. */
    public void moveTo(class_3218 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }
    /** getNameForScoreboard */
    public String method_5820() { return name; }
    /** getBlockPos */
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    /** isAlive */
    public boolean method_5805() { return true; }
    /** getX, getY, getZ, getYaw, getPitch */
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }

    /** teleport(ServerWorld, x, y, z, flags, yaw, pitch, resetCamera) */
    public boolean method_48105(class_3218 target, double x, double y, double z, Set<?> flags, float yaw, float pitch,
                                boolean resetCamera) {
        moveTo(target, x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
        return true;
    }
}
