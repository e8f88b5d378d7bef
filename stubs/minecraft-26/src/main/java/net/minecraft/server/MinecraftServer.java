// Stand-in for Minecraft 26's dedicated server: the player list, three levels, the command dispatcher, a task
// queue for its server thread, and the events that Fabric API fires. Mixins are not woven here: where the game
// would run the mod's mixin, the server calls onPlayerMove(player) or onSuccessfulDamage(player) on each main
// entrypoint object that has it. Tests drive it through its methods; Main drives it from console lines.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static List<ModInitializer> mods;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final Map<String, ServerGamePacketListenerImpl> connections = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<String> consoleOutput = new ArrayList<>();

    public MinecraftServer(Path gameDir, PrintStream out) {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String id : List.of("overworld", "the_nether", "the_end")) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(id));
            levels.put(key, new ServerLevel(key));
        }
    }

    /** Registers commands and fires SERVER_STARTED; the first server of a JVM runs the main entrypoints before,
     * as Fabric Loader runs them once however many servers the game starts. */
    public void start() {
        if (mods == null) {
            mods = FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class);
            mods.forEach(ModInitializer::onInitialize);
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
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

    public ServerPlayer join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, getLevel(Level.OVERWORLD), new GameProfile(uuid, name));
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
        playerList.getPlayers().add(player);
        connections.put(name, connection);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {}, this);
        return player;
    }

    public void leave(String name) {
        ServerGamePacketListenerImpl connection = connections.remove(name);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        playerList.getPlayers().remove(connection.player);
    }

    public void op(String name) {
        playerList.op(new NameAndId(player(name).getGameProfile()));
    }

    /** Runs a typed command (without its slash) for a player, or for the console when name is null. */
    public void command(String name, String command) {
        CommandSourceStack source = new CommandSourceStack(this, name == null ? null : player(name));
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException | RuntimeException error) {
            source.sendSuccess(() -> Component.literal(error.getMessage()), false);
        }
    }

    public List<String> suggest(String name, String partial) throws CommandSyntaxException {
        return dispatcher.getCompletionSuggestions(partial, player(name).createCommandSourceStack()).getList();
    }

    /** The player walks: the move packet is handled, then the movement mixin's call is made. */
    public void move(String name, double x, double y, double z, String dimension) {
        ServerPlayer player = player(name);
        ServerLevel level = dimension == null ? player.level()
                : getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(dimension)));
        connections.get(name).handleMovePlayer(new ServerboundMovePlayerPacket(level, x, y, z));
        mixinCall("onPlayerMove", player);
    }

    public void hurt(String name) {
        ServerPlayer player = player(name);
        if (player.hurtServer(player.level(), new DamageSource(), 1f)) mixinCall("onSuccessfulDamage", player);
    }

    public void kill(String name) {
        ServerPlayer player = player(name);
        if (player.hurtServer(player.level(), new DamageSource(), Float.MAX_VALUE)) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, new DamageSource());
        }
    }

    public ServerPlayer player(String name) {
        ServerGamePacketListenerImpl connection = connections.get(name);
        if (connection == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return connection.player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Null for an unknown dimension. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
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

    private void mixinCall(String method, ServerPlayer player) {
        for (ModInitializer mod : mods) {
            try {
                mod.getClass().getMethod(method, ServerPlayer.class).invoke(mod, player);
            } catch (NoSuchMethodException notThisMod) {
                // the mod has no such mixin
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
