// Stand-in for Minecraft 1.21's World (intermediary class_1937): a dimension with its registry key.
package net.minecraft;

public class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_12829("overworld"));
    private final class_5321<class_1937> key;

    public class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return key; }
}
