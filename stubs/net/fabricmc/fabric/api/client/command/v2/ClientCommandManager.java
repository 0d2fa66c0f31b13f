// Stand-in for Fabric API's ClientCommandManager: starts the builders of client command nodes.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public final class ClientCommandManager {
    private ClientCommandManager() {
    }

    public static ArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <T> ArgumentBuilder<FabricClientCommandSource> argument(String name, ArgumentType<T> type) {
        return new ArgumentBuilder<>(name, type);
    }
}
