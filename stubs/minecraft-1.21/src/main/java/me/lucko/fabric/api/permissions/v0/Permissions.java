// Stand-in for lucko's Fabric Permissions API with no permission provider installed: a check answers its
// default, and the level form asks whether the player is an operator of at least that level.
package me.lucko.fabric.api.permissions.v0;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class Permissions {
    private Permissions() {}

    public static boolean check(class_2168 source, String permission, boolean defaultValue) {
        return defaultValue;
    }

    public static boolean check(class_1297 entity, String permission, int defaultRequiredLevel) {
        return entity instanceof class_3222 player && player.method_64396().method_9211().opLevel(player) >= defaultRequiredLevel;
    }
}
