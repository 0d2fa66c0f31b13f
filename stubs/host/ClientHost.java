// Stand-in for the host, the game with Fabric Loader and Fabric API, which no registry here serves: it makes
// the client, calls the entrypoints that fabric.mod.json names, joins the player, registers the client
// commands, then ticks 20 times a second and runs each /command typed on standard input, and at the end
// of input fires CLIENT_STOPPING.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public class ClientHost {
    private static final long TICK_NANOS = 50_000_000L;

    private final class_310 client;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource() { };

    public ClientHost(File runDirectory) throws Exception {
        client = new class_310(runDirectory);
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(
                ClientHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Both lists must be present and hold plain class names; Fabric Loader allows either to be
        // missing and also accepts objects with adapter and value.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name)).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        client.field_1724 = new class_746();
        // registryAccess is null here, where Fabric API passes the game's registry access.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    private static Object create(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** Runs a typed line such as "/CustomMusic list"; a line that does not parse is shown as a chat line. */
    public void run(String line) {
        try {
            dispatcher.execute(line.substring(1), source);
        } catch (CommandSyntaxException e) {
            client.field_1724.method_7353(class_2561.method_30163(e.getMessage()), false);
        }
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    /** The first argument is the run directory. */
    public static void main(String[] args) throws Exception {
        ClientHost host = new ClientHost(new File(args.length > 0 ? args[0] : "run"));
        // Standard input is read on its own thread; ticks and commands both run on this one.
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            Optional<String> line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                host.tick();
                nextTick += TICK_NANOS;
            } else if (line.isEmpty()) {
                break;
            } else if (line.get().startsWith("/")) {
                host.run(line.get());
            }
        }
        host.stop();
    }
}
