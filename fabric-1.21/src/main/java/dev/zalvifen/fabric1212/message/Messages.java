package dev.zalvifen.fabric1212.message;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.zalvifen.core.Notice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_8824;
import net.minecraft.server.MinecraftServer;

/**
 * Renders configured messages for the Fabric runtime. A message is a MiniMessage string that is
 * serialized to JSON and parsed into a native text component.
 */
public final class Messages {
  private static final MiniMessage MINI = MiniMessage.miniMessage();

  private final MinecraftServer server;
  private final Map<String, String> raw;

  public Messages(MinecraftServer server, Map<String, String> rawMessages) {
    this.server = server;
    // Map.copyOf freezes the messages and throws on null keys or values.
    this.raw = Map.copyOf(rawMessages);
  }

  /** Sends a message to any command source (player or console). */
  public void send(class_2168 source, String key, String... placeholders) {
    source.method_9226(() -> render(key, placeholders), false);
  }

  /** Sends a message to an online player; silently skipped if they are offline. */
  public void send(UUID playerId, String key, Map<String, String> placeholders) {
    class_3222 player = server.method_3760().method_14602(playerId);
    if (player != null) {
      player.method_64398(render(key, placeholders));
    }
  }

  /** Delivers notices to locally online players. */
  public void deliver(Iterable<Notice> notices) {
    for (Notice notice : notices) {
      send(notice.recipientId(), notice.messageKey(), notice.placeholders());
    }
  }

  private class_2561 render(String key, String... placeholderPairs) {
    // Arguments alternate name and value. ("player", "Alex", "home", "base") gives two
    // placeholders, and an odd count throws.
    if (placeholderPairs.length % 2 != 0) {
      throw new IllegalArgumentException("placeholder pairs required");
    }
    Map<String, String> placeholders = new HashMap<>();
    for (int i = 0; i < placeholderPairs.length; i += 2) {
      placeholders.put(placeholderPairs[i], placeholderPairs[i + 1]);
    }
    return render(key, placeholders);
  }

  private class_2561 render(String key, Map<String, String> placeholders) {
    String format = raw.get(key);
    if (format == null) {
      // An unknown key renders visible text naming the key instead of throwing.
      return class_2561.method_43470("[ZalviFen] Missing message: " + key);
    }
    if (format.isEmpty()) { // an empty entry disables the message
      return class_2561.method_43473();
    }
    TagResolver.Builder resolvers = TagResolver.builder()
        .resolver(Placeholder.parsed("prefix", raw.getOrDefault("prefix", "")));
    placeholders.forEach((name, value) -> resolvers.resolver(Placeholder.unparsed(name, value)));
    Component adventure = MINI.deserialize(format, resolvers.build());

    // The Adventure component reaches the native text type through JSON. If parsing fails, the
    // result is empty text rather than an error.
    String json = GsonComponentSerializer.gson().serialize(adventure);
    return class_8824.field_46597.parse(JsonOps.INSTANCE, JsonParser.parseString(json))
        .result().orElseGet(class_2561::method_43473);
  }
}
