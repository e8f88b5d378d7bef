/*
 * Renders message templates looked up by key in a copied configuration map, and sends them either
 * to a command source or to an online player found by UUID. Placeholders arrive either as
 * alternating name/value strings or as a map; both reach the map form of render. That form handles
 * missing and empty templates, then passes the template to MiniMessageBridge26 with the configured
 * "prefix" entry. Notices are delivered one by one through the UUID path, so offline recipients
 * are skipped.
 */
package dev.zalvifen.fabric26.message;

import dev.zalvifen.core.Notice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends configured MiniMessage chat text to players and command sources.
 */
public final class Messages26 {

    private final MinecraftServer server;
    private final Map<String, String> raw;

    public Messages26(final MinecraftServer server, final Map<String, String> raw) {
        this.server = server;
        this.raw = Map.copyOf(raw);
    }

    public void send(final CommandSourceStack source, final String key, final String... placeholderPairs) {
        // Rendering happens inside the supplier, so the text is built only when the source asks
        // for it; false stops the feedback from being logged to other operators.
        source.sendSuccess(() -> render(key, placeholderPairs), false);
    }

    public void send(final UUID playerId, final String key, final Map<String, String> placeholders) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }

        player.sendSystemMessage(render(key, placeholders));
    }

    public void deliver(final Iterable<Notice> notices) {
        for (Notice notice : notices) {
            send(notice.recipientId(), notice.messageKey(), notice.placeholders());
        }
    }

    private Component render(final String key, final String... pairs) {
        // Pairs must alternate name then value: ("player", "Steve") yields {player=Steve}, while
        // ("player", "Steve", "seconds") throws. A repeated name keeps its last value.
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("placeholder pairs required");
        }

        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            placeholders.put(pairs[i], pairs[i + 1]);
        }

        return render(key, placeholders);
    }

    private Component render(final String key, final Map<String, String> placeholders) {
        String format = raw.get(key);
        if (format == null) {
            // A key missing from the configuration shows a visible fallback instead of failing.
            return Component.literal("[ZalviFen] Missing message: " + key);
        }
        if (format.isEmpty()) {
            // An empty template produces empty text and skips MiniMessage parsing.
            return Component.empty();
        }

        // A missing "prefix" entry becomes an empty string.
        return MiniMessageBridge26.deserialize(format, raw.getOrDefault("prefix", ""), placeholders);
    }
}
