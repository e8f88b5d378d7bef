// Stand-in for Fabric API's permission API: with no permission provider installed, a check answers its default.
package net.fabricmc.fabric.api.permission.v1;

import net.minecraft.resources.Identifier;

public interface PermissionContextOwner {
    default boolean checkPermission(Identifier permission, boolean defaultValue) {
        return defaultValue;
    }
}
