/*
 * Registers seven Brigadier commands through Fabric's registration callback, each gated by a
 * permission node and each handing its work to the runtime that `mod` holds. Player-name and
 * home-name arguments get tab completion from the online player list and from the runtime's home
 * suggestions. The runtime is looked up on every execution rather than at registration, so
 * commands can be registered early, but running one before the mod has a runtime throws. Each
 * execution logs the command name before delegating, then returns 1 once the runtime call returns.
 */
package dev.zalvifen.fabric26.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric26.FabricPermissions26;
import dev.zalvifen.fabric26.FabricRuntime26;
import dev.zalvifen.fabric26.ZalviFenFabric26;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class FabricCommands26 {

    /**
     * Kept so the runtime can be resolved at execution time, not captured when the commands are
     * built.
     */
    private final ZalviFenFabric26 mod;

    public FabricCommands26(ZalviFenFabric26 mod) {
        this.mod = mod;
    }

    /**
     * Registration happens inside the callback, which runs whenever Fabric builds a command
     * dispatcher, not when this method is called.
     */
    public void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            ZalviFenFabric26.LOGGER.info("ZalviFen Fabric 26.2: commands registering (selection={})", environment);
            register(dispatcher);
            ZalviFenFabric26.LOGGER.info("ZalviFen Fabric 26.2: commands registered: /tpa, /tpahere, /tpaccept, /tpdeny, /sethome, /tphome, /delhome");
        });
    }

    private void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check hides the command and blocks it for sources without the node; since
        // only the argument node executes, a bare /tpa fails to parse. StringArgumentType.word()
        // accepts a single unquoted token.
        dispatcher.register(Commands.literal("tpa")
                .requires(src -> allowed(src, "teleport.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> onlineSuggestions(ctx.getSource(), b))
                        .executes(ctx -> {
                            traceExecution("tpa");
                            // The only difference from /tpahere is the request type passed to the
                            // runtime.
                            runtime().sendRequest(ctx.getSource(), StringArgumentType.getString(ctx, "player"), TeleportRequest.Type.TPA);
                            return 1;
                        })));

        dispatcher.register(Commands.literal("tpahere")
                .requires(src -> allowed(src, "teleport.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> onlineSuggestions(ctx.getSource(), b))
                        .executes(ctx -> {
                            traceExecution("tpahere");
                            runtime().sendRequest(ctx.getSource(), StringArgumentType.getString(ctx, "player"), TeleportRequest.Type.TPAHERE);
                            return 1;
                        })));

        // Takes no argument: the runtime decides from the source alone which pending request is
        // answered.
        dispatcher.register(Commands.literal("tpaccept")
                .requires(src -> allowed(src, "teleport.use"))
                .executes(ctx -> { traceExecution("tpaccept"); runtime().accept(ctx.getSource()); return 1; }));

        dispatcher.register(Commands.literal("tpdeny")
                .requires(src -> allowed(src, "teleport.use"))
                .executes(ctx -> { traceExecution("tpdeny"); runtime().deny(ctx.getSource()); return 1; }));

        // The bare form uses the fixed name "home", the same default as bare /tphome, so the two
        // address the same home.
        dispatcher.register(Commands.literal("sethome")
                .requires(src -> allowed(src, "home.use"))
                .executes(ctx -> {
                    traceExecution("sethome");
                    runtime().setHome(ctx.getSource(), "home");
                    return 1;
                })
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, b) -> homeSuggestions(ctx.getSource(), b))
                        .executes(ctx -> {
                            traceExecution("sethome");
                            runtime().setHome(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                            return 1;
                        })));

        dispatcher.register(Commands.literal("tphome")
                .requires(src -> allowed(src, "home.use"))
                .executes(ctx -> {
                    traceExecution("tphome");
                    runtime().teleportHome(ctx.getSource(), "home");
                    return 1;
                })
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, b) -> homeSuggestions(ctx.getSource(), b))
                        .executes(ctx -> {
                            traceExecution("tphome");
                            runtime().teleportHome(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                            return 1;
                        })));

        // Unlike /sethome and /tphome there is no bare form, so a home name must always be given.
        dispatcher.register(Commands.literal("delhome")
                .requires(src -> allowed(src, "home.use"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, b) -> homeSuggestions(ctx.getSource(), b))
                        .executes(ctx -> {
                            traceExecution("delhome");
                            runtime().deleteHome(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                            return 1;
                        })));
    }

    /**
     * Matches by lower-casing both the typed text and each name, so typing "al" with players Alex,
     * alice and Bob suggests Alex then alice, in case-insensitive order. The sender is excluded by
     * UUID; for a non-player source the sender is null and nobody is excluded.
     */
    private CompletableFuture<Suggestions> onlineSuggestions(final CommandSourceStack src, final SuggestionsBuilder builder) {
        String prefix = builder.getRemaining().toLowerCase(Locale.ROOT);
        ServerPlayer sender = src.getPlayer();
        src.getServer().getPlayerList().getPlayers().stream()
                .filter(online -> sender == null || !online.getUUID().equals(sender.getUUID()))
                .map(Player::getPlainTextName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(builder::suggest);
        // All suggestions are added synchronously, so the returned future is already complete.
        return builder.buildFuture();
    }

    /**
     * Non-player sources get no suggestions. The typed text is passed to the runtime as it is,
     * with no lower-casing, so any matching is done there.
     */
    private CompletableFuture<Suggestions> homeSuggestions(final CommandSourceStack src, final SuggestionsBuilder builder) {
        ServerPlayer player = src.getPlayer();
        if (player != null) {
            runtime().homeSuggestions(player.getUUID(), builder.getRemaining()).forEach(builder::suggest);
        }
        return builder.buildFuture();
    }

    private static boolean allowed(final CommandSourceStack src, final String node) {
        // The player may be null for non-player sources; FabricPermissions26 receives it as it is.
        return FabricPermissions26.allowed(src.getServer(), src.getPlayer(), node);
    }

    private static void traceExecution(final String command) {
        ZalviFenFabric26.LOGGER.info("ZalviFen Fabric 26.2: executing /{}", command);
    }

    /**
     * Throws IllegalStateException when the mod has no runtime yet, rather than letting a null
     * reach the command handlers.
     */
    private FabricRuntime26 runtime() {
        FabricRuntime26 runtime = mod.runtime();
        if (runtime == null) {
            throw new IllegalStateException("ZalviFen command ran before server initialization");
        }
        return runtime;
    }
}
