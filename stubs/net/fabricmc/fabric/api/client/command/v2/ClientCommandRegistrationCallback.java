// Stand-in for Fabric API's ClientCommandRegistrationCallback; the host fires it once with its dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) ->
            listeners.forEach(listener -> listener.register(dispatcher, registryAccess)));

    /** registryAccess is the game's registry view, which the mod does not use. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
