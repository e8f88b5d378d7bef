/*
 * Loads the mod's settings and message texts from a JSON file in the Fabric config directory. If
 * that file is absent, it first copies a bundled default there. load reads the file and pulls out
 * the "teleport", "homes" and "messages" sections through the object helper. It turns integer
 * options into a Settings through the number helper and wraps string messages in a Messages26
 * bound to the server. Any failure is logged and rethrown as an IllegalStateException.
 */
package dev.zalvifen.fabric26;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zalvifen.core.Settings;
import dev.zalvifen.fabric26.message.Messages26;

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

public record FabricConfig26(Settings settings, Messages26 messages) {
    public static FabricConfig26 load(MinecraftServer server) {
        Path directory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen");
        Path file = directory.resolve("config.json");
        try {
            Files.createDirectories(directory);
            // The default is copied only when no file exists, so an existing file is never
            // overwritten, even one that fails to parse.
            if (!Files.exists(file)) {
                try (InputStream input = FabricConfig26.class.getResourceAsStream("/default-config.json")) {
                    if (input == null) throw new IOException("default-config.json is missing from the mod jar");
                    Files.copy(input, file);
                }
            }
            JsonObject root;
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top-level value is not an object, and that ends in
                // the catch below.
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject teleport = object(root, "teleport");
            JsonObject home = object(root, "homes");
            JsonObject messageElement = object(root, "messages");
            Map<String, String> messages = new HashMap<>();
            // Only primitive values are kept, so numbers and booleans become their string form,
            // while nested objects or arrays under "messages" are skipped.
            messageElement.entrySet().forEach(entry -> {
                if (entry.getValue().isJsonPrimitive()) messages.put(entry.getKey(), entry.getValue().getAsString());
            });
            // Each option falls back to the default written here, so a file without "max-homes"
            // gives a limit of 5.
            Settings settings = new Settings(number(teleport, "request-expiry-seconds", 30),
                    number(teleport, "request-cooldown-seconds", 5), number(teleport, "warmup-seconds", 3),
                    number(home, "warmup-seconds", 3), number(home, "max-homes", 5));
            return new FabricConfig26(settings, new Messages26(server, messages));
        } catch (Exception error) {
            ZalviFenFabric26.LOGGER.error("Could not load config.json; ZalviFen cannot initialize safely", error);
            throw new IllegalStateException("ZalviFen configuration load failed", error);
        }
    }

    private static JsonObject object(JsonObject root, String key) {
        // A missing section, or one that is not an object, becomes an empty object, so every
        // lookup in it falls back to its default.
        return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    private static int number(JsonObject object, String key, int fallback) {
        // getAsInt throws on a value it cannot read as an int, such as a nested object or the text
        // "abc", and the catch then returns the fallback.
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }
}
