// Stand-in for Minecraft 1.21's ServerPlayNetworkHandler (intermediary class_3244): one player's connection.
package net.minecraft;

public class class_3244 {
    /** player */
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    /** onPlayerMove: target of ServerPlayNetworkHandlerMixin. */
    public void method_12063(class_2828 packet) {
        field_14140.moveTo(packet.world(), packet.x(), packet.y(), packet.z());
    }
}
