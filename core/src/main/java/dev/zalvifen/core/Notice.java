package dev.zalvifen.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A message for one player: its key in the config's messages and the placeholders it is sent with. */
public record Notice(UUID recipientId, String messageKey, Map<String, String> placeholders) {
    public static Notice of(UUID recipientId, String messageKey, String... placeholderPairs) {
        if (placeholderPairs.length % 2 != 0) throw new IllegalArgumentException("placeholder pairs required");
        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i < placeholderPairs.length; i += 2) placeholders.put(placeholderPairs[i], placeholderPairs[i + 1]);
        return new Notice(recipientId, messageKey, Map.copyOf(placeholders));
    }
}
