/*
 * Loads the mod's settings and message texts from config.json in a zalvifen folder under the
 * loader's config directory, and copies a bundled default into place when the file does not exist
 * yet. The parsed JSON is split into teleport, homes and messages sections. Missing or unreadable
 * numbers fall back to built-in defaults, and only primitive message values are kept. Any failure
 * is logged and rethrown as an IllegalStateException, so the runtime cannot be built from a partly
 * read file.
 */
package dev.zalvifen.fabric263;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zalvifen.core.Settings;
import dev.zalvifen.fabric263.message.Messages263;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

public record FabricConfig263(Settings settings, Messages263 messages) {
    public static FabricConfig263 load(MinecraftServer server) {
        Path directory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen");
        Path file = directory.resolve("config.json");
        try {
            Files.createDirectories(directory);
            // An existing file is never overwritten, so an edited config is kept across restarts.
            if (!Files.exists(file)) {
                try (InputStream resource = FabricConfig263.class.getResourceAsStream("/default-config.json")) {
                    if (resource == null) throw new IOException("default-config.json is missing from the mod jar");
                    Files.copy(resource, file);
                }
            }
            JsonObject root;
            // getAsJsonObject throws when the top level is not an object, and that ends in the
            // catch below.
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { root = JsonParser.parseReader(reader).getAsJsonObject(); }
            // A missing or non-object section becomes an empty object, so every lookup in it falls
            // back to its default.
            JsonObject teleport = object(root, "teleport"), homes = object(root, "homes"), rawMessages = object(root, "messages");
            // Nested objects and arrays are skipped. A number or boolean is stored in its string
            // form.
            Map<String, String> messageMap = new HashMap<>(); rawMessages.entrySet().forEach(entry -> { if (entry.getValue().isJsonPrimitive()) messageMap.put(entry.getKey(), entry.getValue().getAsString()); });
            Settings settings = new Settings(number(teleport, "request-expiry-seconds", 30), number(teleport, "request-cooldown-seconds", 5), number(teleport, "warmup-seconds", 3), number(homes, "warmup-seconds", 3), number(homes, "max-homes", 5));
            return new FabricConfig263(settings, new Messages263(server, messageMap));
        } catch (Exception error) {
            ZalviFenFabric263.LOGGER.error("Could not load config.json; ZalviFen cannot initialize safely", error);
            throw new IllegalStateException("ZalviFen configuration load failed", error);
        }
    }
    private static JsonObject object(JsonObject root, String key) { return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject(); }
    /**
     * If the value is not numeric, getAsInt throws and the fallback is returned. For example,
     * "warmup-seconds": "abc" in homes gives 3.
     */
    private static int number(JsonObject source, String key, int fallback) { try { return source.has(key) ? source.get(key).getAsInt() : fallback; } catch (RuntimeException invalid) { return fallback; } }
}
