/*
 * Loads the mod's JSON configuration from a "zalvifen" folder in the Fabric config directory,
 * first copying the default file bundled in the jar when none exists there. It then builds a
 * Settings value from the "teleport" and "homes" sections and a Messages261 from the "messages"
 * section. Missing or mistyped sections act as empty, and unreadable numbers fall back to built-in
 * defaults, so a partial file still loads. I/O errors, malformed JSON or a non-object root are
 * logged and rethrown as IllegalStateException.
 */
package dev.zalvifen.fabric261;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zalvifen.core.Settings;
import dev.zalvifen.fabric261.message.Messages261;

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

public record FabricConfig261(Settings settings, Messages261 messages) {
    public static FabricConfig261 load(MinecraftServer server) {
        Path directory = FabricLoader.getInstance().getConfigDir().resolve("zalvifen");
        Path file = directory.resolve("config.json");
        try {
            Files.createDirectories(directory);
                // The default is copied only when no file exists, so an existing config is left
                // untouched.
                if (!Files.exists(file)) {
                    try (InputStream in = FabricConfig261.class.getResourceAsStream("/default-config.json")) {
                    if (in == null) throw new IOException("default-config.json is missing from the mod jar");
                    Files.copy(in, file);
                }
            }
            JsonObject root;
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the document's root is an array or a primitive, which
                // ends in the catch below.
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject teleport = object(root, "teleport");
            JsonObject home = object(root, "homes");
            JsonObject rawMessages = object(root, "messages");
            Map<String, String> messages = new HashMap<>();
            // Only primitive values are kept, each stored as a string; nested objects, arrays and
            // JSON nulls under "messages" are skipped.
            rawMessages.entrySet().forEach(entry -> {
                if (entry.getValue().isJsonPrimitive()) messages.put(entry.getKey(), entry.getValue().getAsString());
            });
            // Fallbacks apply per field: with {"teleport":{"warmup-seconds":"abc"}} the teleport
            // warmup stays 3 while every other field is still read normally.
            Settings settings = new Settings(
                    number(teleport, "request-expiry-seconds", 30),
                    number(teleport, "request-cooldown-seconds", 5),
                    number(teleport, "warmup-seconds", 3),
                    number(home, "warmup-seconds", 3),
                    number(home, "max-homes", 5));
            return new FabricConfig261(settings, new Messages261(server, messages));
        } catch (Exception exception) {
                ZalviFenFabric261.LOGGER.error("Could not load config.json; ZalviFen cannot initialize safely", exception);
                throw new IllegalStateException("ZalviFen configuration load failed", exception);
        }
    }
    /**
     * Returns an empty object when the key is absent or holds a non-object, so number() then
     * yields the fallback for every field of that section.
     */
    private static JsonObject object(JsonObject root, String name) { return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : new JsonObject(); }
    /**
     * A numeric string such as "10" reads as 10, while null, arrays, objects and non-numeric
     * strings throw inside getAsInt and are turned into the fallback.
     */
    private static int number(JsonObject object, String name, int fallback) {
        try { return object.has(name) ? object.get(name).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }
}
