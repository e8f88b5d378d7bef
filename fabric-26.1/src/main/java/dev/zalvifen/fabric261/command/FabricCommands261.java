/*
 * Registers seven Brigadier commands on the Fabric command-registration event and forwards each
 * execution to the mod's server runtime. Each command root is gated by a permission node through
 * FabricPermissions261: "teleport.use" for the four teleport commands and "home.use" for the three
 * home commands. Player-name arguments are suggested from the online player list, and home-name
 * arguments from the runtime's home suggestions. The runtime is fetched on every execution rather
 * than at registration, so a command run before the runtime exists throws instead of using a null
 * reference.
 */
package dev.zalvifen.fabric261.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric261.FabricPermissions261;
import dev.zalvifen.fabric261.FabricRuntime261;
import dev.zalvifen.fabric261.ZalviFenFabric261;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Fabric 26.1 registrar for the teleport and home commands. */
public final class FabricCommands261 {
    private final ZalviFenFabric261 mod;

    public FabricCommands261(ZalviFenFabric261 mod) { this.mod = mod; }

    public void register() {
        // Nodes are added to whatever dispatcher Fabric passes to this callback; the registry
        // access is unused and the environment is only logged.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            ZalviFenFabric261.LOGGER.info("ZalviFen Fabric 26.1: commands registering (selection={})", environment);
            register(dispatcher);
            ZalviFenFabric261.LOGGER.info("ZalviFen Fabric 26.1: commands registered: /tpa, /tpahere, /tpaccept, /tpdeny, /sethome, /tphome, /delhome");
        });
    }

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate filters the whole literal, so a source without the node can
        // neither run the command nor get its argument suggestions.
        dispatcher.register(Commands.literal("tpa").requires(source -> allowed(source, "teleport.use"))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests((context, builder) -> onlineSuggestions(context.getSource(), builder))
                .executes(context -> {
                    traceExecution("tpa");
                    // word() accepts a single unquoted token, and the name is handed to the
                    // runtime exactly as typed, unresolved.
                    runtime().sendRequest(context.getSource(), StringArgumentType.getString(context, "player"), TeleportRequest.Type.TPA);
                    // Returns 1 whatever sendRequest decides, so the command's result value never
                    // reflects a failed request.
                    return 1;
                })));
        dispatcher.register(Commands.literal("tpahere").requires(source -> allowed(source, "teleport.use"))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests((context, builder) -> onlineSuggestions(context.getSource(), builder))
                .executes(context -> {
                    traceExecution("tpahere");
                    runtime().sendRequest(context.getSource(), StringArgumentType.getString(context, "player"), TeleportRequest.Type.TPAHERE);
                    return 1;
                })));
        // tpaccept and tpdeny take no argument, so the runtime must pick the pending request from
        // the source alone.
        dispatcher.register(Commands.literal("tpaccept").requires(source -> allowed(source, "teleport.use"))
            .executes(context -> {
                traceExecution("tpaccept");
                runtime().accept(context.getSource());
                return 1;
            }));
        dispatcher.register(Commands.literal("tpdeny").requires(source -> allowed(source, "teleport.use"))
            .executes(context -> {
                traceExecution("tpdeny");
                runtime().deny(context.getSource());
                return 1;
            }));
        dispatcher.register(Commands.literal("sethome").requires(source -> allowed(source, "home.use"))
            .executes(context -> {
                traceExecution("sethome");
                // A bare /sethome uses the name "home", the same default as a bare /tphome, so the
                // two argument-less forms refer to the same home.
                runtime().setHome(context.getSource(), "home");
                return 1;
            })
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests((context, builder) -> homeSuggestions(context.getSource(), builder))
                .executes(context -> {
                    traceExecution("sethome");
                    runtime().setHome(context.getSource(), StringArgumentType.getString(context, "name"));
                    return 1;
                })));
        dispatcher.register(Commands.literal("tphome").requires(source -> allowed(source, "home.use"))
            .executes(context -> {
                traceExecution("tphome");
                runtime().teleportHome(context.getSource(), "home");
                return 1;
            })
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests((context, builder) -> homeSuggestions(context.getSource(), builder))
                .executes(context -> {
                    traceExecution("tphome");
                    runtime().teleportHome(context.getSource(), StringArgumentType.getString(context, "name"));
                    return 1;
                })));
        // delhome has no argument-less form, so the default home can only be removed by typing its
        // name "home".
        dispatcher.register(Commands.literal("delhome").requires(source -> allowed(source, "home.use"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests((context, builder) -> homeSuggestions(context.getSource(), builder))
                .executes(context -> {
                    traceExecution("delhome");
                    runtime().deleteHome(context.getSource(), StringArgumentType.getString(context, "name"));
                    return 1;
                })));
    }

    private CompletableFuture<Suggestions> onlineSuggestions(CommandSourceStack source, SuggestionsBuilder builder) {
        // The partially typed text is lowercased with Locale.ROOT on both sides, so matching
        // ignores case under any server locale; for example, "al" matches both "Alex" and "ALICE".
        String prefix = builder.getRemaining().toLowerCase(Locale.ROOT);
        ServerPlayer sender = source.getPlayer();
        // The sender is excluded by UUID. A console source has no player, so sender is null and
        // every online player is offered, sorted case-insensitively so that "alice" comes before
        // "Bob".
        source.getServer().getPlayerList().getPlayers().stream()
            .filter(player -> sender == null || !player.getUUID().equals(sender.getUUID()))
            .map(Player::getPlainTextName)
            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .forEach(builder::suggest);
        // The suggestions are computed synchronously, so the future is already complete when it is
        // returned.
        return builder.buildFuture();
    }

    private CompletableFuture<Suggestions> homeSuggestions(CommandSourceStack source, SuggestionsBuilder builder) {
        ServerPlayer player = source.getPlayer();
        // A source without a player, such as the console, gets no home suggestions. Prefix
        // filtering is left to the runtime, which receives the raw remaining text.
        if (player != null) {
            runtime().homeSuggestions(player.getUUID(), builder.getRemaining())
                .forEach(builder::suggest);
        }
        return builder.buildFuture();
    }

    private static boolean allowed(CommandSourceStack source, String node) {
        // The player is null for non-player sources; how that case is decided is left to
        // FabricPermissions261.
        return FabricPermissions261.allowed(source.getServer(), source.getPlayer(), node);
    }

    private static void traceExecution(String command) {
        ZalviFenFabric261.LOGGER.info("ZalviFen Fabric 26.1: executing /{}", command);
    }

    private FabricRuntime261 runtime() {
        FabricRuntime261 runtime = mod.runtime();
        // mod.runtime() is null until the server is initialized, so the exception is thrown from
        // inside the command callback that triggered the lookup.
        if (runtime == null) throw new IllegalStateException("ZalviFen command ran before server initialization");
        return runtime;
    }
}
