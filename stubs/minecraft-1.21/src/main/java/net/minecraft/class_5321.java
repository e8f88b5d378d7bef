// Stand-in for Minecraft 1.21's RegistryKey (intermediary class_5321): a registry's id and a value's id.
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 value) {
    /** of(registry, value) */
    public static <T> class_5321<T> method_29179(class_5321<?> registry, class_2960 value) {
        return new class_5321<>(registry.value(), value);
    }

    /** getValue */
    public class_2960 method_29177() { return value; }
}
