/*
 * Runs after a handled movement packet and hands the connection's player to the mod's singleton
 * for its warmup movement check.
 */
package dev.zalvifen.fabric26.mixin;

import dev.zalvifen.fabric26.ZalviFenFabric26;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports handled player movement packets so a pending teleport warmup can be checked. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * TAIL injects before the method's last return, so early returns in the handler skip this
     * call.
     */
    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void zalvifen$checkWarmupMovement(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ZalviFenFabric26.instance().onPlayerMove(this.player);
    }
}
