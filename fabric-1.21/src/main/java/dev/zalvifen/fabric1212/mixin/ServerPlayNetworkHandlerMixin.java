/*
 * Hooks the end of method_12063 so that, after each class_2828 packet is handled, the handler's
 * player is passed to the mod singleton.
 */
package dev.zalvifen.fabric1212.mixin;

import dev.zalvifen.fabric1212.ZalviFenFabric;

import net.minecraft.class_2828;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports handled player movement packets so a pending teleport warmup can be checked. */
@Mixin(class_3244.class)
public abstract class ServerPlayNetworkHandlerMixin {
  @Shadow
  public class_3222 field_14140;

  @Inject(method = "method_12063", at = @At("TAIL"))
  private void zalvifen$checkWarmupMovement(class_2828 packet, CallbackInfo ci) {
    ZalviFenFabric.instance().onPlayerMove(field_14140);
  }
}
