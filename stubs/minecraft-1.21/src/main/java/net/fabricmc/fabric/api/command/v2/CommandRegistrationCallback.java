// Stand-in for Fabric API's CommandRegistrationCallback over the 1.21 stand-in command source. The registry
// access and environment are passed through untyped: the mod reads neither.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2168;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess, environment) -> {
                for (CommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess, environment);
            });

    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
