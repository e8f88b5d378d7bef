// Stand-in for Minecraft 1.21's PlayerMoveC2SPacket (intermediary class_2828); here it also names the world.
package net.minecraft;

public record class_2828(class_3218 world, double x, double y, double z) {
}
