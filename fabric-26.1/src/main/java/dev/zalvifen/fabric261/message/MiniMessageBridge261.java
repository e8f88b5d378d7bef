/*
 * Parses a MiniMessage format with Adventure, serializes the result to Gson JSON, and decodes that
 * JSON with the vanilla ComponentSerialization codec, so formatting carries over through the
 * shared JSON text form.
 */
package dev.zalvifen.fabric261.message;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Converts Adventure MiniMessage output to vanilla components through their JSON form. */
public final class MiniMessageBridge261 {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private MiniMessageBridge261() {}

    public static Component deserialize(String format, String prefix, Map<String, String> placeholders) {
        TagResolver.Builder resolvers = TagResolver.builder();
        // The prefix is a parsed placeholder, so its own MiniMessage tags are rendered.
        resolvers.resolver(Placeholder.parsed("prefix", prefix));
        // Other values are unparsed, so markup in them shows as literal text; for example, a value
        // of "<red>x" appears exactly as typed.
        placeholders.forEach((name, value) -> resolvers.resolver(Placeholder.unparsed(name, value)));
        String json = GsonComponentSerializer.gson().serialize(MINI.deserialize(format, resolvers.build()));
        // getOrThrow throws if the codec rejects the JSON that Adventure produced.
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }
}
