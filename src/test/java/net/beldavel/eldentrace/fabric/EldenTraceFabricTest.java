/*
 * Runs the shared LoaderScenario through Fabric. load points FabricLoader at the temporary game
 * folder and calls both the server and the client initializer. Each scenario hook then fires the
 * matching Fabric event by calling its invoker directly, in the order the scenario needs.
 */
package net.beldavel.eldentrace.fabric;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

class EldenTraceFabricTest extends LoaderScenario {
    @Override
    protected void load(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        new EldenTraceFabric().onInitialize();
        // Both initializers run in one process, because the scenario drives a server and a client
        // together.
        new EldenTraceFabricClient().onInitializeClient();
    }

    @Override
    protected void started(MinecraftServer server) {
        // Commands are registered with the INTEGRATED selection before SERVER_STARTED fires, so
        // the command tree exists when the runtime starts.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                server.overworld().registryAccess(), Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    protected void tick(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    protected void clientTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    @Override
    protected void stopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
