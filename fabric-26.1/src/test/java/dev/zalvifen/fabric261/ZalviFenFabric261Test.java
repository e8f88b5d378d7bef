/*
 * Runs ZalviFenFabric261 end to end on a test MinecraftServer that executes commands, advances
 * ticks, moves, hurts and kills players, and keeps each player's received messages. Every test
 * gets a new temporary directory and server: Alex joins before start, Blair after, and awaitTasks
 * blocks until background work finishes. restart rewrites config.json by text replacement between
 * a stop and a start. Warmups run on ticks at 20 a second, while request expiry and cooldowns run
 * on wall-clock time.
 */
package dev.zalvifen.fabric261;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every job through ZalviFenFabric261 as the stand-in server starts it from fabric.mod.json. */
class ZalviFenFabric261Test {
    /**
     * Config and home files for each test live under this temporary directory.
     */
    @TempDir Path dir;
    MinecraftServer server;
    ServerPlayer alex, blair;

    @BeforeEach
    void start() throws Exception {
        server = new MinecraftServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        alex = server.join("Alex"); // online before the start: the runtime loads these homes
        server.start();
        blair = server.join("Blair");
        // Blocks until two pending tasks complete, before the test sends commands.
        server.awaitTasks(2);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * The server is stopped first and started again so the edited file is read. The replace is
     * literal, so a from that does not match changes nothing without any failure.
     */
    void restart(String from, String to) throws Exception {
        server.stop();
        Path config = dir.resolve("config/zalvifen/config.json");
        Files.writeString(config, Files.readString(config).replace(from, to));
        start();
    }

    /**
     * Passing null issues the command as the console.
     */
    void run(ServerPlayer player, String command) {
        server.command(player == null ? null : player.getPlainTextName(), command);
    }

    /**
     * The last received message, or null before any arrives.
     */
    static String last(ServerPlayer player) {
        List<String> received = player.received();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /**
     * Compares dimension id, x and z; the height is ignored.
     */
    static void at(ServerPlayer player, String dimension, double x, double z) {
        assertEquals(List.of(dimension, x, z), List.of(player.level().dimension().identifier().toString(),
                player.getX(), player.getZ()));
    }

    @Test
    void startWritesTheDefaultConfigAndRegistersTheCommands() throws Exception {
        // The first start writes the packaged default config unchanged.
        assertEquals(new String(ZalviFenFabric261.class.getResourceAsStream("/default-config.json").readAllBytes()),
                Files.readString(dir.resolve("config/zalvifen/config.json")));
        // The default home name is "home".
        run(alex, "sethome");
        assertEquals("[ZalviFen] Home home set.", last(alex));
    }

    @Test
    void tpaWarmsUpThenMovesTheRequesterToWhereTheTargetStandsThen() {
        // tpa completion lists online players other than the sender.
        assertEquals(List.of("Blair"), assertDoesNotThrow(() -> server.suggest("Alex", "tpa ")));
        run(alex, "tpa Blair");
        assertEquals("[ZalviFen] Request sent to Blair. It expires in 30 seconds.", last(alex));
        assertEquals("[ZalviFen] Alex wants to teleport to you. Type /tpaccept or /tpdeny within 30 seconds.", last(blair));
        run(blair, "tpaccept");
        assertEquals("[ZalviFen] Teleporting in 3 seconds. Don't move.", last(alex));
        // Blair moves during the warmup. The destination is read when it fires, so Alex ends at
        // Blair's new spot.
        server.move("Blair", 7, 64, 9, null);
        // 59 ticks leave Alex in place, and the 60th completes the 3-second warmup.
        server.tick(59);
        at(alex, "minecraft:overworld", 0, 0);
        server.tick(1);
        at(alex, "minecraft:overworld", 7, 9);
        assertEquals("[ZalviFen] Teleported.", last(alex));
    }

    @Test
    void tpahereMovesTheAccepterAndOperatorsByLuckosOpFallbackSkipWarmupAndCooldown() {
        // Blair, as an operator, has no warmup, so one tick after accepting is enough.
        server.op("Blair");
        run(alex, "tpahere Blair");
        run(blair, "tpaccept");
        server.tick(1);
        at(blair, "minecraft:overworld", 0, 0);
        server.move("Alex", 3, 64, 3, null);
        // The immediate second request is not blocked by the cooldown for an operator. It replaces
        // the first and is then accepted.
        run(blair, "tpa Alex");
        run(blair, "tpa Alex");
        run(alex, "tpaccept");
        server.tick(1);
        at(blair, "minecraft:overworld", 3, 3);
        // Alex, not an operator, sent a request moments earlier, so the cooldown applies.
        run(alex, "tpa Blair");
        assertEquals("[ZalviFen] Wait 5 seconds before sending another request.", last(alex));
    }

    @Test
    void requestRefusalsAndDeny() {
        run(alex, "tpa Nobody");
        assertEquals("[ZalviFen] No online player named Nobody.", last(alex));
        run(alex, "tpa Alex");
        assertEquals("[ZalviFen] You cannot send a teleport request to yourself.", last(alex));
        run(blair, "tpaccept");
        assertEquals("[ZalviFen] You have no pending teleport request.", last(blair));
        run(alex, "tpa Blair");
        run(blair, "tpdeny");
        assertEquals("[ZalviFen] You denied the request from Alex.", last(blair));
        assertEquals("[ZalviFen] Blair denied your request.", last(alex));
    }

    @Test
    void expiredRequestsAreSweptAndBothTold() throws Exception {
        // Expiry is measured in real time, so the test sets it to 5 seconds, sleeps, and then
        // ticks so the periodic sweep can notify both sides.
        restart("\"request-expiry-seconds\": 30", "\"request-expiry-seconds\": 5");
        run(alex, "tpa Blair");
        Thread.sleep(5_000);
        server.tick(20);
        assertEquals("[ZalviFen] Your request to Blair expired.", last(alex));
        assertEquals("[ZalviFen] The request from Alex expired.", last(blair));
    }

    @Test
    void acceptingIsCancelledForADeadPlayerOrABusyMover() {
        run(alex, "sethome");
        // Alex is still warming up for tphome when Blair accepts. The second warmup is refused,
        // and both players are told.
        run(alex, "tphome");
        run(alex, "tpa Blair");
        run(blair, "tpaccept");
        assertEquals("[ZalviFen] You are already teleporting.", last(alex));
        assertEquals("[ZalviFen] The request was cancelled: Alex is already teleporting.", last(blair));
        // The 60 ticks let the home teleport finish before Alex dies. The new request then fails
        // on accept because a player is dead.
        server.tick(60);
        server.kill("Alex");
        run(blair, "tpa Alex");
        run(alex, "tpaccept");
        assertEquals("[ZalviFen] The request with Blair was cancelled: a player is dead.", last(alex));
    }

    @Test
    void homesAreSetUpdatedLimitedListedCompletedAndDeleted() throws Exception {
        run(alex, "sethome bad.name");
        assertEquals("[ZalviFen] Home names use 1 to 32 of a-z, 0-9, _ and -.", last(alex));
        run(alex, "tphome base");
        assertEquals("[ZalviFen] No home named base. Your homes: none", last(alex));
        // Five homes reach the default limit, and "Base" is stored as base.
        for (String name : List.of("a1", "a2", "a3", "b1", "Base")) run(alex, "sethome " + name);
        assertEquals("[ZalviFen] Home base set.", last(alex));
        // Updating an existing home is allowed at the limit.
        run(alex, "sethome a1");
        assertEquals("[ZalviFen] Home a1 updated.", last(alex));
        run(alex, "sethome extra");
        assertEquals("[ZalviFen] You have reached the limit of 5 homes.", last(alex));
        // Operators are not held to the limit.
        server.op("Alex");
        run(alex, "sethome extra");
        assertEquals("[ZalviFen] Home extra set.", last(alex));
        // Each of the three home commands completes the player's home names by prefix.
        assertEquals(List.of("a1", "a2", "a3"), server.suggest("Alex", "tphome a"));
        assertEquals(List.of("b1", "base"), server.suggest("Alex", "delhome b"));
        assertEquals(List.of("extra"), server.suggest("Alex", "sethome e"));
        run(alex, "delhome a2");
        assertEquals("[ZalviFen] Home a2 deleted.", last(alex));
        // For an absent home, the reply lists the remaining homes sorted.
        run(alex, "delhome home");
        assertEquals("[ZalviFen] No home named home. Your homes: a1, a3, b1, base, extra", last(alex));
    }

    @Test
    void tphomeLandsInTheHomesDimensionAndHomesOutliveLeavingAndRestarts() throws Exception {
        // The home is set in the Nether. Leaving and rejoining reloads homes, and awaitTasks(1)
        // waits for that.
        server.move("Alex", 12, 70, -4, "minecraft:the_nether");
        run(alex, "sethome fort");
        server.move("Alex", 1, 64, 1, "minecraft:overworld");
        server.leave("Alex");
        alex = server.join("Alex");
        server.awaitTasks(1);
        run(alex, "tphome fort");
        server.tick(60);
        at(alex, "minecraft:the_nether", 12, -4);
        // On stop the homes are saved in a JSON file named by UUID.
        server.stop();
        assertTrue(Files.readString(dir.resolve("config/zalvifen/homes/" + alex.getUUID() + ".json")).contains("\"fort\""));
        // Alex joins before start, so the homes load after the restart.
        start();
        run(alex, "tphome fort");
        assertEquals("[ZalviFen] Teleporting in 3 seconds. Don't move.", last(alex));
    }

    @Test
    void warmupsAreCancelledByMovingDamageDeathAndLeaving() {
        run(alex, "sethome");
        run(alex, "tphome");
        // A move that stays in the starting block keeps the warmup. A move to another block
        // cancels it.
        server.move("Alex", 0.5, 64, 0.5, null);
        server.move("Alex", 2, 64, 0, null);
        assertEquals("[ZalviFen] Teleport cancelled: you moved.", last(alex));
        run(alex, "tphome");
        server.hurt("Alex");
        assertEquals("[ZalviFen] Teleport cancelled: you took damage.", last(alex));
        run(alex, "tphome");
        // Death cancels silently, and the later ticks confirm that Alex never teleports.
        server.kill("Alex");
        run(blair, "sethome");
        run(blair, "tphome");
        // Blair leaving cancels the warmup, so no message follows the warmup notice.
        server.leave("Blair");
        server.tick(60);
        assertFalse(String.join("\n", alex.received()).contains("Teleported"));
        assertEquals("[ZalviFen] Teleporting in 3 seconds. Don't move.", last(blair));
    }

    @Test
    void leavingWithdrawsAndCancelsPendingRequests() throws Exception {
        ServerPlayer casey = server.join("Casey");
        server.awaitTasks(1);
        run(alex, "tpa Blair");
        run(casey, "tpa Alex");
        // Both of Alex's pending requests end when Alex leaves, and each other player gets a
        // different message.
        server.leave("Alex");
        assertEquals("[ZalviFen] Alex withdrew their teleport request.", last(blair));
        assertEquals("[ZalviFen] The request with Alex was cancelled: they are offline.", last(casey));
    }

    @Test
    void consoleIsRefusedAndMessagesCanBeEmptyOrMissing() throws Exception {
        // Commands from the console are refused with a message in the console output.
        run(null, "tpa Alex");
        assertEquals(List.of("[ZalviFen] Only players can use this command."), server.consoleOutput());
        // An empty template still sends a message, an empty one.
        restart("\"home-set\": \"<prefix><green>Home <home> set.</green>\"", "\"home-set\": \"\"");
        run(alex, "sethome");
        assertEquals("", last(alex));
        // Deleting the key with its comma leaves the message missing, and the reply reports the
        // missing key.
        restart("\"home-set\": \"\",", "");
        run(alex, "sethome x");
        assertEquals("[ZalviFen] Missing message: home-set", last(alex));
    }
}
