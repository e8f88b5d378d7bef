// Stand-in for Minecraft 26's LivingEntity: health, damage and death.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

public class LivingEntity extends Entity {
    private float health = 20f;

    protected LivingEntity(UUID uuid, ServerLevel level, double x, double y, double z) {
        super(uuid, level, x, y, z);
    }

    /** Whether the damage landed. Target of the mods' LivingEntityMixin. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying() || amount <= 0f) return false;
        health = Math.max(0f, health - amount);
        return true;
    }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return !isDeadOrDying(); }
}
