/*
 * Holds pending teleport requests, each stored twice: under its requester in outgoing and under
 * its target in incoming, so a player has at most one request out and one in. Every mutating
 * method changes both maps together through removeBoth and returns notices for the caller to
 * deliver. Expiry is checked lazily when a request is touched, and eagerly by sweepExpired.
 */
package dev.zalvifen.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RequestRegistry {
    private final int expirySeconds;
    private final Map<UUID, TeleportRequest> outgoing = new HashMap<>();
    private final Map<UUID, TeleportRequest> incoming = new HashMap<>();

    public RequestRegistry(int expirySeconds) {
        // Clamps to 5 to 600 seconds, the same range Settings uses: 2 becomes 5, and 900 becomes
        // 600.
        this.expirySeconds = Math.max(5, Math.min(600, expirySeconds));
    }

    /**
     * The steps run in a fixed order: clear an expired request on the target, refuse if someone
     * else is waiting on the target, drop a reverse request between the pair, replace the
     * requester's own earlier request, then store the new one. A repeat to the same target counts
     * as an earlier request and is replaced with a fresh expiry.
     */
    public SendResult send(UUID requesterId, String requesterName, UUID targetId, String targetName,
                           TeleportRequest.Type type, long nowMillis) {
        List<Notice> notices = new ArrayList<>();

        // Expiring first stops a stale request from blocking the target in the busy check below.
        TeleportRequest stale = incoming.get(targetId);
        if (stale != null && stale.isExpired(nowMillis)) {
            expire(stale, notices);
        }

        // A busy target refuses before any pending request of either player is withdrawn.
        TeleportRequest pending = incoming.get(targetId);
        if (pending != null && !pending.requesterId().equals(requesterId)) {
            notices.add(Notice.of(requesterId, "target-busy", "player", targetName));
            return new SendResult(false, notices, null);
        }

        // A pending request in the opposite direction is superseded by this one.
        TeleportRequest reverse = outgoing.get(targetId);
        // If B had asked A and A now asks B, B's request is removed, so the pair holds only one.
        if (reverse != null && reverse.targetId().equals(requesterId)) {
            removeBoth(reverse);
            notices.add(Notice.of(targetId, "request-superseded", "player", requesterName));
        }

        TeleportRequest previous = outgoing.get(requesterId);
        if (previous != null) {
            removeBoth(previous);
            notices.add(Notice.of(requesterId, "request-replaced", "player", previous.targetName()));
            notices.add(Notice.of(previous.targetId(), "request-withdrawn", "player", requesterName));
        }

        TeleportRequest request = new TeleportRequest(requesterId, targetId, requesterName, targetName,
                type, nowMillis + expirySeconds * 1000L);
        if (outgoing.containsKey(requesterId)) {
            notices.add(Notice.of(requesterId, "request-pending-own"));
            return new SendResult(false, notices, null);
        }

        incoming.put(targetId, request);
        outgoing.put(requesterId, request);
        String seconds = String.valueOf(expirySeconds);
        notices.add(Notice.of(requesterId, "request-sent", "player", targetName, "seconds", seconds));
        notices.add(Notice.of(targetId, type == TeleportRequest.Type.TPA
                ? "request-received-tpa" : "request-received-tpahere", "player", requesterName, "seconds", seconds));
        return new SendResult(true, notices, request);
    }

    /**
     * On success the request leaves both maps, so it cannot be accepted twice; an expired one
     * yields the expiry notices followed by no-pending-request.
     */
    public AcceptResult accept(UUID targetId, long nowMillis) {
        TeleportRequest request = incoming.get(targetId);
        if (request == null) {
            return new AcceptResult(null, List.of(Notice.of(targetId, "no-pending-request")));
        } else if (request.isExpired(nowMillis)) {
            List<Notice> notices = new ArrayList<>();
            expire(request, notices);
            notices.add(Notice.of(targetId, "no-pending-request"));
            return new AcceptResult(null, notices);
        }
        removeBoth(request);
        return new AcceptResult(request, List.of());
    }

    public List<Notice> deny(UUID targetId) {
        TeleportRequest request = incoming.get(targetId);
        if (request == null) {
            return List.of(Notice.of(targetId, "no-pending-request"));
        }
        removeBoth(request);
        return List.of(
                Notice.of(targetId, "request-denied-target", "player", request.requesterName()),
                Notice.of(request.requesterId(), "request-denied-requester", "player", request.targetName()));
    }

    /**
     * Iterates a copy because expire removes from the map being walked; scanning outgoing alone
     * reaches every request, since each one is stored there too.
     */
    public List<Notice> sweepExpired(long nowMillis) {
        List<Notice> notices = new ArrayList<>();
        for (TeleportRequest request : List.copyOf(outgoing.values())) {
            if (request.isExpired(nowMillis)) expire(request, notices);
        }
        return notices;
    }

    /**
     * Cleans up both directions for a leaving player: their outgoing request is withdrawn with a
     * notice for its target, and a request aimed at them is cancelled with a notice for its
     * requester.
     */
    public List<Notice> disconnect(UUID playerId) {
        List<Notice> notices = new ArrayList<>();
        TeleportRequest out = outgoing.get(playerId);
        if (out != null) {
            removeBoth(out);
            notices.add(Notice.of(out.targetId(), "request-withdrawn", "player", out.requesterName()));
        }
        TeleportRequest in = incoming.get(playerId);
        if (in != null) {
            removeBoth(in);
            notices.add(Notice.of(in.requesterId(), "request-cancelled-offline", "player", in.targetName()));
        }
        return notices;
    }

    public boolean hasIncoming(UUID playerId) { return incoming.containsKey(playerId); }
    public boolean hasOutgoing(UUID playerId) { return outgoing.containsKey(playerId); }
    public void clear() { incoming.clear(); outgoing.clear(); }

    /**
     * Shared by send, accept and sweepExpired; each side gets its own notice key.
     */
    private void expire(TeleportRequest request, List<Notice> notices) {
        removeBoth(request);
        notices.add(Notice.of(request.requesterId(), "request-expired-requester", "player", request.targetName()));
        notices.add(Notice.of(request.targetId(), "request-expired-target", "player", request.requesterName()));
    }

    /**
     * Two-argument remove drops a mapping only if it still holds an equal request, so a newer
     * request under the same key survives.
     */
    private void removeBoth(TeleportRequest request) {
        outgoing.remove(request.requesterId(), request);
        incoming.remove(request.targetId(), request);
    }

    /**
     * request is null whenever registered is false; the notice list is copied into an immutable
     * list.
     */
    public record SendResult(boolean registered, List<Notice> notices, TeleportRequest request) {
        public SendResult { notices = List.copyOf(notices); }
    }
    public record AcceptResult(TeleportRequest request, List<Notice> notices) {
        public AcceptResult { notices = List.copyOf(notices); }
    }
}
