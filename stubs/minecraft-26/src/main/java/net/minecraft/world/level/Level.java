// Stand-in for Minecraft 26's Level: a dimension with its key.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only a dimension key, with no blocks or entities.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.tryParse("overworld"));
    private final ResourceKey<Level> dimension;

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
}
