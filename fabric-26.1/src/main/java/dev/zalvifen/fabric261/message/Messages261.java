/*
 * Holds an immutable copy of the configured message formats and turns a key plus placeholders into
 * a chat component. The result is sent either as command feedback or as a system message to a
 * player looked up by UUID. Every format is rendered through MiniMessageBridge261, with the
 * configured "prefix" entry available to it as a tag.
 */
package dev.zalvifen.fabric261.message;

import dev.zalvifen.core.Notice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Renders configured MiniMessage texts for command sources and online players. */
public final class Messages261 {
    private final MinecraftServer server;
    private final Map<String, String> raw;

    public Messages261(MinecraftServer server, Map<String, String> raw) {
        this.server = server;
        // Map.copyOf rejects null keys or values, and later changes to the caller's map are not
        // seen here.
        this.raw = Map.copyOf(raw);
    }

    public void send(CommandSourceStack source, String key, String... placeholders) {
        // The supplier lets sendSuccess render lazily, and false keeps the feedback from being
        // broadcast to operators.
        source.sendSuccess(() -> render(key, placeholders), false);
    }

    public void send(UUID playerId, String key, Map<String, String> placeholders) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // A notice for a player who is no longer online is dropped silently.
        if (player == null) return;
        player.sendSystemMessage(render(key, placeholders));
    }

    public void deliver(Iterable<Notice> notices) {
        for (Notice notice : notices) send(notice.recipientId(), notice.messageKey(), notice.placeholders());
    }

    private Component render(String key, String... pairs) {
        // Arguments alternate between name and value; for example, ("player", "Alex", "time",
        // "30") becomes {player=Alex, time=30}. An odd count throws, and a repeated name keeps its
        // last value.
        if (pairs.length % 2 != 0) throw new IllegalArgumentException("placeholder pairs required");
        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) placeholders.put(pairs[i], pairs[i + 1]);
        return render(key, placeholders);
    }

    private Component render(String key, Map<String, String> placeholders) {
        String format = raw.get(key);
        // An unknown key yields visible text naming the key instead of an exception.
        if (format == null) return Component.literal("[ZalviFen] Missing message: " + key);
        // An empty format gives an empty component, which the send methods still deliver.
        if (format.isEmpty()) return Component.empty();
        // If no "prefix" entry is configured, the prefix tag expands to nothing.
        return MiniMessageBridge261.deserialize(format, raw.getOrDefault("prefix", ""), placeholders);
    }
}
