// Stand-in for Minecraft 1.21's PlayerEntity (intermediary class_1657).
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    protected class_1657(UUID uuid, String name, class_3218 world, double x, double y, double z) {
        super(uuid, name, world, x, y, z);
    }

    /** closeHandledScreen: no screens are open here. */
    public void method_7346() {}
}
