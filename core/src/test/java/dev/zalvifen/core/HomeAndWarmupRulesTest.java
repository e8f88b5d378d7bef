/*
 * Unit tests for the core rules that need no server: the tick-based warmup tracker, home-name
 * checks, the home limit, clamping in Settings, and the JSON home storage. Each test builds its
 * own objects, so no state carries over between them. The storage test runs in a JUnit temporary
 * directory and collects reported errors in a list, so it can check both the returned data and the
 * error callback.
 */
package dev.zalvifen.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeAndWarmupRulesTest {
    /**
     * One fixed location is reused as every home value, because only the map keys matter to the
     * limit and storage checks.
     */
    private static final HomeLocation SPOT = new HomeLocation("minecraft:overworld", "minecraft:overworld", 1, 64, 2, 90f, 0f);

    @Test
    void warmupIsDueAfterItsDelayOnlyOnceAndCanBeCancelled() {
        WarmupTracker tracker = new WarmupTracker();
        UUID player = UUID.randomUUID();
        // A 3-second warmup begun at tick 100 falls due at tick 160, so 20 ticks make a second.
        // The second begin fails because a warmup is already pending.
        assertTrue(tracker.begin(player, 100, 3));
        assertFalse(tracker.begin(player, 101, 0));
        assertEquals(List.of(), tracker.due(159));
        // due hands the player over exactly once, at tick 160, and then forgets it, so tick 161
        // returns nothing.
        assertEquals(List.of(player), tracker.due(160));
        assertEquals(List.of(), tracker.due(161));

        // A zero-second warmup is still scheduled one tick later, which is why the cancellation
        // reports tick 201 and not 200.
        assertTrue(tracker.begin(player, 200, 0));
        WarmupTracker.Cancellation cancelled = tracker.cancel(player, WarmupTracker.CancellationReason.MOVEMENT);
        assertEquals(201, cancelled.dueAtTick());
        // Cancelling again finds nothing pending and returns null, so the later due call returns
        // an empty list.
        assertNull(tracker.cancel(player, WarmupTracker.CancellationReason.DAMAGE));
        assertEquals(List.of(), tracker.due(300));
    }

    @Test
    void homeNamesAreLowercasedAndChecked() {
        // Names are lowercased before the check, and only letters, digits, underscore and hyphen
        // pass. The empty name and a 33-character name are both refused.
        assertEquals("base_1-a", HomeRules.normalizeAndValidate("Base_1-A"));
        assertNull(HomeRules.normalizeAndValidate("bad.name"));
        assertNull(HomeRules.normalizeAndValidate(""));
        assertNull(HomeRules.normalizeAndValidate("x".repeat(33)));
    }

    @Test
    void homeLimitAllowsUpdatesAndBypass() {
        Map<String, HomeLocation> homes = Map.of("a", SPOT, "b", SPOT);
        // With two homes stored, a new name fits under a limit of 3 but not 2. Re-setting an
        // existing name or having the bypass flag ignores the limit.
        assertTrue(HomeRules.mayCreate(homes, "c", 3, false));
        assertFalse(HomeRules.mayCreate(homes, "c", 2, false));
        assertTrue(HomeRules.mayCreate(homes, "a", 2, false));
        assertTrue(HomeRules.mayCreate(homes, "c", 2, true));
    }

    @Test
    void settingsAreClamped() {
        // Out-of-range arguments are clamped, not rejected: 1 rises to 5, negatives become 0 and
        // the last 0 becomes 1. The expiry of 9999 is cut to 600.
        Settings low = new Settings(1, -1, -2, -3, 0);
        assertEquals(new Settings(5, 0, 0, 0, 1), low);
        assertEquals(600, new Settings(9999, 5, 3, 3, 5).requestExpirySeconds());
    }

    @Test
    void storageSavesAndLoadsAndSetsACorruptFileAside(@TempDir Path dir) throws Exception {
        UUID player = UUID.randomUUID();
        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The storage reports errors through the callback it is given, and its save and load
        // return futures, so get() waits for the work to finish.
        try (JsonHomeStorage storage = new JsonHomeStorage(dir, errors::add)) {
            storage.save(player, Map.of("home", SPOT)).get();
            assertEquals(Map.of("home", SPOT), storage.load(player).get());
            // An unknown player has no file and loads as an empty map, not as an error.
            assertEquals(Map.of(), storage.load(UUID.randomUUID()).get());

            // After the file is overwritten with invalid JSON, load returns an empty map and
            // reports one error. It also renames the bad file with a .corrupt- suffix, so the
            // player's file no longer exists.
            Files.writeString(dir.resolve(player + ".json"), "{ not json");
            assertEquals(Map.of(), storage.load(player).get());
            assertEquals(1, errors.size());
            assertFalse(Files.exists(dir.resolve(player + ".json")));
            try (var files = Files.list(dir)) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith(player + ".json.corrupt-")));
            }
        }
    }
}
