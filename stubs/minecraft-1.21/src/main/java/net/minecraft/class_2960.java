// Stand-in for Minecraft 1.21's Identifier (intermediary class_2960): namespace:path, "minecraft" by default.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** tryParse: null for an invalid id. */
    public static class_2960 method_12829(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        // ":x" gives null here; Minecraft reads it as minecraft:x.
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new class_2960(namespace, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
