/*
 * Hooks the return of method_64397 on class_1309 and tells the mod singleton about the hit, but
 * only when that method returned true and the entity is a class_3222.
 */
package dev.zalvifen.fabric1212.mixin;

import dev.zalvifen.fabric1212.ZalviFenFabric;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports successful damage to a player so a pending teleport warmup can be cancelled. */
@Mixin(class_1309.class)
public abstract class LivingEntityMixin {
  @Inject(method = "method_64397", at = @At("RETURN"))
  private void zalvifen$cancelWarmupOnSuccessfulDamage(CallbackInfoReturnable<Boolean> cir) {
    class_1297 self = (class_1297) (Object) this;
    // A false return, or any other kind of entity, results in no call.
    if (cir.getReturnValueZ() && self instanceof class_3222 player) {
      ZalviFenFabric.instance().onSuccessfulDamage(player);
    }
  }
}
