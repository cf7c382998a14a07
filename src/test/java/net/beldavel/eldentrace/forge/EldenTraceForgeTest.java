/*
 * Runs the shared LoaderScenario through Forge. load sets the game paths and the client side,
 * constructs the mod, and posts the client registration events. The other hooks post the Forge
 * command, server-started, tick and stopping events on each event's BUS.
 */
package net.beldavel.eldentrace.forge;

import java.nio.file.Path;

import net.beldavel.eldentrace.fabric.LoaderScenario;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

class EldenTraceForgeTest extends LoaderScenario {
    @Override
    protected void load(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        // The side is set before the mod is constructed, because FMLEnvironment.dist tells mod
        // code whether it runs on a client.
        FMLEnvironment.dist = Dist.CLIENT;
        new EldenTraceForge();
        // Posted after construction, so the handlers the mod subscribed receive the key mapping
        // and reload listener registration.
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent());
        RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent());
    }

    @Override
    protected void started(MinecraftServer server) {
        // Commands are registered before the started event, matching the order on a real server.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
    }

    @Override
    protected void tick(MinecraftServer server) {
        // Only the Post phase is posted, once for each server tick.
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    @Override
    protected void clientTick() {
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    @Override
    protected void stopping(MinecraftServer server) {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
    }
}
