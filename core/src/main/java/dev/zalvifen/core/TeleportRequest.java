/*
 * One pending request between two players, with its type and absolute expiry in milliseconds.
 */
package dev.zalvifen.core;

import java.util.UUID;

public record TeleportRequest(UUID requesterId, UUID targetId, String requesterName, String targetName,
                              TeleportRequest.Type type, long expiresAtMillis) {
    public enum Type { TPA, TPAHERE }

    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAtMillis;
    }
}
