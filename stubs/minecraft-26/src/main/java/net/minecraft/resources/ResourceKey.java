// Stand-in for Minecraft 26's ResourceKey: a registry's id and a value's id.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier value) {
        return new ResourceKey<>(registry.identifier(), value);
    }
}
