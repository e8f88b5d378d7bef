// Stand-in for Minecraft 1.21's RegistryKeys (intermediary class_7924).
package net.minecraft;

public final class class_7924 {
    /** WORLD */
    public static final class_5321<Object> field_41223 = new class_5321<>(class_2960.method_12829("root"), class_2960.method_12829("dimension"));

    private class_7924() {}
}
