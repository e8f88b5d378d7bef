/*
 * Entry point for sending a teleport request. It rejects a missing target, a self target and,
 * unless bypassed, a running cooldown. It then hands the request to RequestRegistry and starts the
 * requester's cooldown only when a request was registered. Outcomes come back as a Result holding
 * the notices to deliver.
 */
package dev.zalvifen.core;

import java.util.List;
import java.util.UUID;

public final class RequestCommandService {
    private final Settings settings;
    private final RequestRegistry requests;
    private final CooldownTracker cooldowns;

    public RequestCommandService(Settings settings, RequestRegistry requests, CooldownTracker cooldowns) {
        this.settings = settings;
        this.requests = requests;
        this.cooldowns = cooldowns;
    }

    public Result send(UUID requesterId, String requesterName, UUID targetId, String targetName,
                       String requestedName, TeleportRequest.Type type, boolean cooldownBypass, long nowMillis) {
        if (targetId == null) {
            return new Result(false, List.of(Notice.of(requesterId, "target-not-found", "player", requestedName)));
        } else if (targetId.equals(requesterId)) {
            return new Result(false, List.of(Notice.of(requesterId, "cannot-request-self")));
        } else if (!cooldownBypass) {
            long remaining = cooldowns.remainingMillis(requesterId, nowMillis);
            if (remaining > 0L) {
                // Rounds up to whole seconds: 1500 ms left shows 2, and 1 ms shows 1.
                String seconds = String.valueOf((remaining + 999L) / 1000L);
                return new Result(false, List.of(Notice.of(requesterId, "cooldown-wait", "seconds", seconds)));
            }
        }

        RequestRegistry.SendResult sent = requests.send(requesterId, requesterName, targetId, targetName, type, nowMillis);
        // This runs for bypassing players too; a zero cooldown setting starts nothing, because
        // CooldownTracker.start ignores non-positive durations.
        if (sent.registered()) cooldowns.start(requesterId, settings.requestCooldownSeconds() * 1000L, nowMillis);
        return new Result(sent.registered(), sent.notices());
    }

    public record Result(boolean registered, List<Notice> notices) {
        public Result { notices = List.copyOf(notices); }
    }
}
