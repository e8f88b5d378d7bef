// Stand-in for lucko's Fabric Permissions API with no permission provider installed: a check answers its default.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.world.entity.Entity;

public final class Permissions {
    private Permissions() {}

    public static boolean check(Entity entity, String permission, boolean defaultValue) {
        return defaultValue;
    }
}
