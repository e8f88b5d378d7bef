// Stand-in for Minecraft 26's Identifier: namespace:path, "minecraft" by default.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /** Null for an invalid id. */
    public static Identifier tryParse(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        return colon < 0 ? valid("minecraft", id) : valid(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = valid(namespace, path);
        if (id == null) throw new IllegalArgumentException("Invalid id " + namespace + ":" + path);
        return id;
    }

    private static Identifier valid(String namespace, String path) {
        // Unlike vanilla, an empty namespace or path gives null here, so ":x" and "x:" do not
        // parse.
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new Identifier(namespace, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
