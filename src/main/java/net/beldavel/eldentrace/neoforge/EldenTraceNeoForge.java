/*
 * Connects the shared trace runtime to NeoForge on the server side. The constructor subscribes
 * payload registration on the mod bus, and the start, stop, tick and command handlers on the game
 * bus. Incoming TracePayloads are unwrapped to raw bytes and passed either to the client receiver
 * or to the server runtime along with the sending player. Outgoing server bytes go through a
 * ServerTransport that is created when the server starts.
 */
package net.beldavel.eldentrace.neoforge;

import net.beldavel.eldentrace.network.ClientPacketReceiver;
import net.beldavel.eldentrace.network.TracePayload;
import net.beldavel.eldentrace.server.EldenTraceCommands;
import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.beldavel.eldentrace.server.ServerTransport;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@Mod("eldentrace")
public final class EldenTraceNeoForge {
    public EldenTraceNeoForge(IEventBus modBus) {
        // Payload registration is a mod-bus event, so it goes on the bus passed to the
        // constructor; the other four handlers listen for game events on NeoForge.EVENT_BUS.
        modBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.addListener(this::start);
        NeoForge.EVENT_BUS.addListener(this::stop);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::commands);
    }

    private void commands(RegisterCommandsEvent event) {
        EldenTraceCommands.register(event.getDispatcher());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar version "1" must match on both sides; the handlers come in order
        // client-bound then server-bound, and the server handler casts the sender to ServerPlayer.
        event.registrar("1").playBidirectional(TracePayload.TYPE, TracePayload.CODEC,
                (TracePayload payload, IPayloadContext context) -> ClientPacketReceiver.receive(payload.data()),
                (TracePayload payload, IPayloadContext context) -> EldenTraceRuntime.receive((ServerPlayer)context.player(), payload.data()));
    }

    private void start(ServerStartedEvent event) {
        // The transport's supports check asks whether this player's connection has the
        // TracePayload channel, which lets the runtime tell which players can receive trace data.
        // Its send method wraps the bytes in a new TracePayload addressed to that single player.
        EldenTraceRuntime.start(event.getServer(), FMLPaths.CONFIGDIR.get(), new ServerTransport() {
            @Override
            public boolean supports(ServerPlayer player) { return player.connection.hasChannel(TracePayload.TYPE); }
            @Override
            public void send(ServerPlayer player, byte[] data) {
                PacketDistributor.sendToPlayer(player, new TracePayload(data));
            }
        });
    }

    /**
     * Stopping is signalled while the server is still up, so the runtime can still use the server
     * it is handed.
     */
    private void stop(ServerStoppingEvent event) { EldenTraceRuntime.stop(event.getServer()); }
    /**
     * The Post variant runs the runtime's tick after the server's own work for that tick.
     */
    private void tick(ServerTickEvent.Post event) { EldenTraceRuntime.tick(event.getServer()); }
}
