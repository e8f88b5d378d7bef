// Stand-in for Minecraft 1.21's DamageSource (intermediary class_1282).
package net.minecraft;

public class class_1282 {
}
