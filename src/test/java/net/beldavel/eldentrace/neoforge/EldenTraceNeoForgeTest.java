/*
 * Runs the shared LoaderScenario through NeoForge. load builds a mod event bus, hands it to the
 * mod's constructor, registers the client subscriber, and posts the registration events on that
 * bus. Server and client events afterwards go to NeoForge.EVENT_BUS.
 */
package net.beldavel.eldentrace.neoforge;

import java.nio.file.Path;

import net.beldavel.eldentrace.fabric.LoaderScenario;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

class EldenTraceNeoForgeTest extends LoaderScenario {
    @Override
    protected void load(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        // A fresh mod bus takes the place of the one NeoForge passes to the mod's constructor.
        IEventBus modBus = BusBuilder.builder().build();
        new EldenTraceNeoForge(modBus);
        // The client subscriber (Dist.CLIENT) goes on both buses, as NeoForge does on a client.
        modBus.register(EldenTraceNeoForgeClient.class);
        NeoForge.EVENT_BUS.register(EldenTraceNeoForgeClient.class);
        // Posted only after the subscribers are registered, so payload, key mapping and reload
        // listener handlers all receive their events.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new AddClientReloadListenersEvent());
    }

    @Override
    protected void started(MinecraftServer server) {
        // Commands are registered before the started event, matching the order on a real server.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    protected void tick(MinecraftServer server) {
        // Only the Post phase is posted, once for each server tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    protected void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    protected void stopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }
}
