// Stand-in for Minecraft 1.21's dedicated server: the player list, three worlds, an operator list, the command
// dispatcher, a task queue for its server thread, and the events that Fabric API fires. Mixins are not woven
// here: where the game would run the mod's mixin, the server calls onPlayerMove(player) or
// onSuccessfulDamage(player) on each main entrypoint object that has it. Tests drive it through its methods;
// Main drives it from console lines.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2828;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class MinecraftServer {
    private final PrintStream out;
    private final class_3324 playerManager = new class_3324();
    private final Map<class_5321<class_1937>, class_3218> worlds = new HashMap<>();
    private final Map<String, class_3244> connections = new HashMap<>();
    private final Set<UUID> operators = new HashSet<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<String> consoleOutput = new ArrayList<>();
    private static List<ModInitializer> mods;

    public MinecraftServer(Path gameDir, PrintStream out) {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String id : List.of("overworld", "the_nether", "the_end")) {
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_12829(id));
            worlds.put(key, new class_3218(key));
        }
    }

    /** Registers commands and fires SERVER_STARTED; the first server of a JVM runs the main entrypoints before,
     * as Fabric Loader runs them once however many servers the game starts. */
    public void start() {
        if (mods == null) {
            mods = FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class);
            mods.forEach(ModInitializer::onInitialize);
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, "DEDICATED");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** One server tick: the tasks handed to execute(), then END_SERVER_TICK. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            runTasks();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        }
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Runs the next count tasks, waiting up to five seconds for each one that comes from another thread. */
    public void awaitTasks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Runnable task = tasks.poll(5, TimeUnit.SECONDS);
            if (task == null) return;
            task.run();
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_3222 join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        class_3222 player = new class_3222(this, uuid, name, method_3847(class_1937.field_25179));
        class_3244 handler = new class_3244(player);
        playerManager.method_14571().add(player);
        connections.put(name, handler);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() {}, this);
        return player;
    }

    public void leave(String name) {
        class_3244 handler = connections.remove(name);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        playerManager.method_14571().remove(handler.field_14140);
    }

    public void op(String name) {
        operators.add(player(name).method_5667());
    }

    /** The player's operator level: 4 for operators, else 0. */
    public int opLevel(class_3222 player) {
        return operators.contains(player.method_5667()) ? 4 : 0;
    }

    /** Runs a typed command (without its slash) for a player, or for the console when name is null. */
    public void command(String name, String command) {
        class_2168 source = new class_2168(this, name == null ? null : player(name));
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException | RuntimeException error) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470(error.getMessage()), false);
        }
    }

    public List<String> suggest(String name, String partial) throws CommandSyntaxException {
        return dispatcher.getCompletionSuggestions(partial, new class_2168(this, player(name))).getList();
    }

    /** The player walks: the move packet is handled, then the movement mixin's call is made. */
    public void move(String name, double x, double y, double z, String dimension) {
        class_3222 player = player(name);
        class_3218 world = dimension == null ? player.method_64396().method_9225()
                : method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_12829(dimension)));
        connections.get(name).method_12063(new class_2828(world, x, y, z));
        mixinCall("onPlayerMove", player);
    }

    public void hurt(String name) {
        class_3222 player = player(name);
        if (player.method_64397(player.method_64396().method_9225(), new class_1282(), 1f)) mixinCall("onSuccessfulDamage", player);
    }

    public void kill(String name) {
        class_3222 player = player(name);
        if (player.method_64397(player.method_64396().method_9225(), new class_1282(), Float.MAX_VALUE)) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, new class_1282());
        }
    }

    public class_3222 player(String name) {
        class_3244 handler = connections.get(name);
        if (handler == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return handler.field_14140;
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getWorld(key): null for an unknown dimension. */
    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    /** Feedback that command sources without a player send to the console. */
    public void tellConsole(String text) {
        consoleOutput.add(text);
        print("[console] " + text);
    }

    public List<String> consoleOutput() {
        return consoleOutput;
    }

    public void print(String line) {
        out.println(line);
    }

    private void mixinCall(String method, class_3222 player) {
        for (ModInitializer mod : mods) {
            try {
                mod.getClass().getMethod(method, class_3222.class).invoke(mod, player);
            } catch (NoSuchMethodException notThisMod) {
                // the mod has no such mixin
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
