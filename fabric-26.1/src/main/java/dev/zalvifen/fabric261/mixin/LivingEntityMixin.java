/*
 * Runs after each return from LivingEntity.hurtServer and calls the mod's singleton only when that
 * call returned true for a server player.
 */
package dev.zalvifen.fabric261.mixin;

import dev.zalvifen.fabric261.ZalviFenFabric261;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports successful damage to a player so a pending teleport warmup can be cancelled. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void zalvifen$cancelWarmupOnSuccessfulDamage(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not an Entity at compile
        // time, while at runtime this is the hurt instance.
        Entity self = (Entity) (Object) this;
        // Every living entity passes through here, so non-players and failed damage are skipped.
        if (cir.getReturnValueZ() && self instanceof ServerPlayer player) {
            ZalviFenFabric261.instance().onSuccessfulDamage(player);
        }
    }
}
