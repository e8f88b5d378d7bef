// Stand-in for Minecraft 1.21's LivingEntity (intermediary class_1309): health, damage and death.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    private float health = 20f;

    protected class_1309(UUID uuid, String name, class_3218 world, double x, double y, double z) {
        super(uuid, name, world, x, y, z);
    }

    /** damage(ServerWorld, DamageSource, amount): whether the damage landed. Target of LivingEntityMixin. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (method_29504() || amount <= 0f) return false;
        health = Math.max(0f, health - amount);
        return true;
    }

    /** isDead */
    public boolean method_29504() { return health <= 0f; }

    @Override
    public boolean method_5805() { return !method_29504(); }
}
