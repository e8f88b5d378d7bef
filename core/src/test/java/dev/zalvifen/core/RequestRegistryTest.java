/*
 * Tests RequestRegistry directly with a 30-second expiry and times given in milliseconds. Each
 * call returns the notices to send, and the keys helper reduces them to "recipient:messageKey"
 * strings, so one assertion checks who is told what and in which order. The tests cover accept,
 * deny, expiry, a request sent the other way round, replacing one's own request, a busy target and
 * disconnects. The last test goes through RequestCommandService, which adds the missing-target,
 * self-request and cooldown checks in front of the registry.
 */
package dev.zalvifen.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RequestRegistryTest {
    private final UUID alex = UUID.randomUUID(), blair = UUID.randomUUID(), casey = UUID.randomUUID(), dana = UUID.randomUUID();
    /**
     * The expiry is in seconds, while the times passed to send, accept and sweep are milliseconds,
     * so 30 seconds is 30_000.
     */
    private final RequestRegistry registry = new RequestRegistry(30);

    /**
     * Only recipient and key are compared here; placeholders are checked separately where they
     * matter.
     */
    private static List<String> keys(List<Notice> notices) {
        return notices.stream().map(n -> n.recipientId() + ":" + n.messageKey()).toList();
    }

    @Test
    void sendTellsBothAndAcceptHandsTheRequestOver() {
        // The sender's notice comes first, then the target's. The target's key carries the request
        // type, here tpahere.
        RequestRegistry.SendResult sent = registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPAHERE, 0);
        assertTrue(sent.registered());
        assertEquals(List.of(alex + ":request-sent", blair + ":request-received-tpahere"), keys(sent.notices()));
        // The target's placeholders name the sender and give the expiry in seconds.
        assertEquals(java.util.Map.of("player", "Alex", "seconds", "30"), sent.notices().get(1).placeholders());
        // Accepting by the target returns the request and removes it from both the target's
        // incoming and the sender's outgoing side.
        RequestRegistry.AcceptResult accepted = registry.accept(blair, 1000);
        assertEquals(TeleportRequest.Type.TPAHERE, accepted.request().type());
        assertFalse(registry.hasIncoming(blair) || registry.hasOutgoing(alex));
        // With nothing left, a second accept returns no request and only a no-pending notice to
        // the one accepting.
        assertEquals(List.of(blair + ":no-pending-request"), keys(registry.accept(blair, 1000).notices()));
    }

    @Test
    void denyEndsTheRequestAndTellsBoth() {
        registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPA, 0);
        // The one denying is told first, then the requester. A second deny finds nothing.
        assertEquals(List.of(blair + ":request-denied-target", alex + ":request-denied-requester"), keys(registry.deny(blair)));
        assertEquals(List.of(blair + ":no-pending-request"), keys(registry.deny(blair)));
    }

    @Test
    void expiredRequestsAreSweptAndCannotBeAccepted() {
        registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPA, 0);
        // At 29_999 ms nothing has expired yet. At 30_000, exactly 0 + 30 × 1000, the request
        // expires and both sides are told, requester first.
        assertEquals(List.of(), registry.sweepExpired(29_999));
        assertEquals(List.of(alex + ":request-expired-requester", blair + ":request-expired-target"),
                keys(registry.sweepExpired(30_000)));
        assertFalse(registry.hasIncoming(blair));

        registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPA, 0);
        // Accepting at the moment of expiry first sweeps the expired request, with its two
        // notices, then reports that nothing is pending. That gives three notices and a null
        // request.
        RequestRegistry.AcceptResult late = registry.accept(blair, 30_000);
        assertNull(late.request());
        assertEquals(List.of(alex + ":request-expired-requester", blair + ":request-expired-target",
                blair + ":no-pending-request"), keys(late.notices()));
    }

    @Test
    void aReverseRequestIsSupersededAndAnOwnPendingOneReplaced() {
        registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPA, 0);
        // Blair's request to Alex, sent while Alex's request to Blair is pending, is registered
        // and supersedes Alex's. Alex is told first and keeps no outgoing request.
        RequestRegistry.SendResult reverse = registry.send(blair, "Blair", alex, "Alex", TeleportRequest.Type.TPA, 0);
        assertTrue(reverse.registered());
        assertEquals(alex + ":request-superseded", keys(reverse.notices()).get(0));
        assertFalse(registry.hasOutgoing(alex));

        // Blair already has an outgoing request to Alex, so sending to Casey replaces it. Blair is
        // told it was replaced, Alex that it was withdrawn, and then the normal sent and received
        // notices follow.
        RequestRegistry.SendResult replaced = registry.send(blair, "Blair", casey, "Casey", TeleportRequest.Type.TPA, 0);
        assertEquals(List.of(blair + ":request-replaced", alex + ":request-withdrawn", blair + ":request-sent",
                casey + ":request-received-tpa"), keys(replaced.notices()));
        assertFalse(registry.hasIncoming(alex));
    }

    @Test
    void aBusyTargetRefusesUntilItsRequestExpires() {
        registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPA, 0);
        // Blair already has an incoming request from Alex, so Casey's request is refused and only
        // Casey is told.
        RequestRegistry.SendResult busy = registry.send(casey, "Casey", blair, "Blair", TeleportRequest.Type.TPA, 0);
        assertFalse(busy.registered());
        assertEquals(List.of(casey + ":target-busy"), keys(busy.notices()));

        // A refusal withdraws neither the sender's own pending request nor one the other way round.
        registry.send(blair, "Blair", casey, "Casey", TeleportRequest.Type.TPA, 0);
        // Now Blair has a request to Casey and Casey one to Dana, and Casey again sends to the
        // busy Blair.
        registry.send(casey, "Casey", dana, "Dana", TeleportRequest.Type.TPA, 0);
        assertEquals(List.of(casey + ":target-busy"),
                keys(registry.send(casey, "Casey", blair, "Blair", TeleportRequest.Type.TPA, 0).notices()));
        // The refused send left both Blair's and Casey's outgoing requests in place.
        assertTrue(registry.hasOutgoing(blair) && registry.hasOutgoing(casey) && registry.hasIncoming(dana));
        // At 30_000 ms Alex's request to Blair has expired, so Blair is free. The registered
        // result begins with that expiry's notices.
        RequestRegistry.SendResult later = registry.send(casey, "Casey", blair, "Blair", TeleportRequest.Type.TPA, 30_000);
        assertTrue(later.registered());
        assertEquals(alex + ":request-expired-requester", keys(later.notices()).get(0));
    }

    @Test
    void disconnectWithdrawsOutgoingAndCancelsIncoming() {
        // Alex has both an outgoing request, to Blair, and an incoming one, from Casey, when Alex
        // disconnects.
        registry.send(alex, "Alex", blair, "Blair", TeleportRequest.Type.TPA, 0);
        registry.send(casey, "Casey", alex, "Alex", TeleportRequest.Type.TPA, 0);
        // The target of Alex's outgoing request hears it was withdrawn, and the sender of the
        // incoming one hears it was cancelled because Alex is offline. Alex gets nothing.
        assertEquals(List.of(blair + ":request-withdrawn", casey + ":request-cancelled-offline"), keys(registry.disconnect(alex)));
        assertFalse(registry.hasIncoming(blair) || registry.hasOutgoing(casey));
    }

    @Test
    void commandServiceRefusesUnknownSelfAndCooldownUnlessBypassed() {
        CooldownTracker cooldowns = new CooldownTracker();
        // The service shares the test's registry and gets its own cooldown tracker.
        RequestCommandService service = new RequestCommandService(new Settings(30, 5, 3, 3, 5), registry, cooldowns);
        // A null target id and name mean the typed name, "Nobody", matched no online player, and
        // the refusal goes to the sender alone.
        assertEquals(List.of(alex + ":target-not-found"),
                keys(service.send(alex, "Alex", null, null, "Nobody", TeleportRequest.Type.TPA, false, 0).notices()));
        // The self-request check applies even with the bypass flag set.
        assertEquals(List.of(alex + ":cannot-request-self"),
                keys(service.send(alex, "Alex", alex, "Alex", "Alex", TeleportRequest.Type.TPA, true, 0).notices()));
        assertTrue(service.send(alex, "Alex", blair, "Blair", "Blair", TeleportRequest.Type.TPA, false, 0).registered());
        // The first send at 0 started the sender's cooldown, so a send 1.5 seconds later is
        // refused. The refusal carries the remaining wait as 4 whole seconds.
        RequestCommandService.Result waiting = service.send(alex, "Alex", casey, "Casey", "Casey", TeleportRequest.Type.TPA, false, 1_500);
        assertFalse(waiting.registered());
        assertEquals("4", waiting.notices().get(0).placeholders().get("seconds"));
        // The bypass flag skips the cooldown and registers at once. That replaces the sender's
        // pending request to Blair with one to Casey.
        assertTrue(service.send(alex, "Alex", casey, "Casey", "Casey", TeleportRequest.Type.TPA, true, 1_500).registered());
        // By 6.5 seconds the cooldown has passed without the bypass.
        assertTrue(service.send(alex, "Alex", blair, "Blair", "Blair", TeleportRequest.Type.TPA, false, 6_500).registered());
    }
}
