/*
 * Registers the ZalviFen teleport-request and home commands on the Brigadier dispatcher whenever
 * the Fabric command registration event fires. Each command is gated by a permission node, then
 * passes its source and optional word argument to the runtime fetched from the mod. Bare home
 * commands act on the name "home". Player and home arguments get tab suggestions. The runtime is
 * fetched on every execution, so a command throws if the mod has none yet.
 */
package dev.zalvifen.fabric1212.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.zalvifen.core.TeleportRequest;
import dev.zalvifen.fabric1212.FabricRuntime;
import dev.zalvifen.fabric1212.ZalviFenFabric;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

/**
 * Registers the ZalviFen commands. Every command forwards to {@link FabricRuntime}. Permissions
 * are checked through the Fabric Permissions API and default to allowed when no permission
 * provider decides otherwise.
 */
public final class FabricCommands {
  /**
   * Read on each execution through runtime(), not cached at construction, because the mod's
   * runtime may still be null here.
   */
  private final ZalviFenFabric mod;

  public FabricCommands(ZalviFenFabric mod) {
    this.mod = mod;
  }

  public void register() {
    // The registry access and environment arguments are ignored, so the same command tree is added
    // every time the event fires.
    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
  }

  private void register(CommandDispatcher<class_2168> dispatcher) {
    // /tpa <player>
    dispatcher.register(class_2170.method_9247("tpa")
        .requires(s -> allowed(s, "teleport.use"))
        .then(class_2170.method_9244("player", StringArgumentType.word())
            .suggests(this::onlineSuggestions)
            .executes(ctx -> {
              // Every executor returns 1 whatever the runtime does, so the command result never
              // carries a failure.
              runtime().sendRequest(ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                  TeleportRequest.Type.TPA);
              return 1;
            })));

    // /tpahere <player>
    dispatcher.register(class_2170.method_9247("tpahere")
        .requires(s -> allowed(s, "teleport.use"))
        .then(class_2170.method_9244("player", StringArgumentType.word())
            .suggests(this::onlineSuggestions)
            .executes(ctx -> {
              runtime().sendRequest(ctx.getSource(), StringArgumentType.getString(ctx, "player"),
                  TeleportRequest.Type.TPAHERE);
              return 1;
            })));

    dispatcher.register(class_2170.method_9247("tpaccept")
        .requires(s -> allowed(s, "teleport.use"))
        .executes(ctx -> {
          runtime().accept(ctx.getSource());
          return 1;
        }));

    dispatcher.register(class_2170.method_9247("tpdeny")
        .requires(s -> allowed(s, "teleport.use"))
        .executes(ctx -> {
          runtime().deny(ctx.getSource());
          return 1;
        }));

    // /sethome (<name>)
    dispatcher.register(class_2170.method_9247("sethome")
        .requires(s -> allowed(s, "home.use"))
        .executes(ctx -> {
          // The same default name is used by tphome and delhome, so the bare forms of all three
          // commands act on one entry.
          runtime().setHome(ctx.getSource(), "home");
          return 1;
        })
        .then(class_2170.method_9244("name", StringArgumentType.word())
            .suggests(this::homeSuggestions)
            .executes(ctx -> {
              runtime().setHome(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
              return 1;
            })));

    // /tphome (<name>)
    dispatcher.register(class_2170.method_9247("tphome")
        .requires(s -> allowed(s, "home.use"))
        .executes(ctx -> {
          runtime().teleportHome(ctx.getSource(), "home");
          return 1;
        })
        .then(class_2170.method_9244("name", StringArgumentType.word())
            .suggests(this::homeSuggestions)
            .executes(ctx -> {
              runtime().teleportHome(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
              return 1;
            })));

    // /delhome (<name>)
    dispatcher.register(class_2170.method_9247("delhome")
        .requires(s -> allowed(s, "home.use"))
        .executes(ctx -> {
          runtime().deleteHome(ctx.getSource(), "home");
          return 1;
        })
        .then(class_2170.method_9244("name", StringArgumentType.word())
            .suggests(this::homeSuggestions)
            .executes(ctx -> {
              runtime().deleteHome(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
              return 1;
            })));
  }

  private CompletableFuture<Suggestions> onlineSuggestions(
      CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
    // Lowercasing both sides makes the match case-insensitive, so typing "al" still suggests
    // "Alex".
    String prefix = builder.getRemaining().toLowerCase(Locale.ROOT);
    // This is null when the source has no such player, and then no name is filtered out.
    class_3222 self = ctx.getSource().method_44023();
    // Takes every player on the server's list, drops the caller by UUID so nobody is offered
    // themselves, keeps names that start with the prefix, and adds them in case-insensitive order.
    ctx.getSource().method_9211().method_3760().method_14571().stream()
        .filter(p -> self == null || !p.method_5667().equals(self.method_5667()))
        .map(class_1657::method_5820)
        .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .forEach(builder::suggest);
    return builder.buildFuture();
  }

  private CompletableFuture<Suggestions> homeSuggestions(
      CommandContext<class_2168> ctx, SuggestionsBuilder builder) {
    class_3222 player = ctx.getSource().method_44023();
    // A source without a player gets no suggestions. The remaining text is passed as typed, so
    // matching is left to the runtime.
    if (player != null) {
      runtime().homeSuggestions(player.method_5667(), builder.getRemaining())
          .forEach(builder::suggest);
    }
    return builder.buildFuture();
  }

  private static boolean allowed(class_2168 source, String node) {
    // The third argument is the fallback used when no provider answers. With true, a server
    // without a permission provider lets every source run every command.
    return Permissions.check(source, node, true);
  }

  private FabricRuntime runtime() {
    FabricRuntime runtime = mod.runtime();
    if (runtime == null) {
      // The exception goes out through the Brigadier executor instead of returning a result.
      throw new IllegalStateException("ZalviFen command ran before server initialization");
    }
    return runtime;
  }
}
