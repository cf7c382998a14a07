package net.beldavel.eldentrace.forge;

import net.beldavel.eldentrace.client.TraceClient;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Forge client setup, reached from EldenTraceForge only on a client distribution; it binds
 * TraceClient to the shared channel, key mappings, the tick loop and resource reloads.
 */
final class EldenTraceForgeClient {
    private EldenTraceForgeClient() {
    }

    /**
     * Must run before the key mapping and reload listener events are posted, or these listeners
     * never see them.
     */
    static void initialize() {
        RegisterKeyMappingsEvent.BUS.addListener(event -> event.register(TraceClient.VIEW_KEY));
        // Outgoing bytes go to the server through the shared channel; configure also makes
        // TraceClient the ClientPacketReceiver the channel hands server data to.
        TraceClient.configure(data ->
                EldenTraceForge.CHANNEL.send(new EldenTraceForge.Packet(data), PacketDistributor.SERVER.noArg()));
        // TraceClient ticks once at the end of every client tick.
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> TraceClient.tick());
        RegisterClientReloadListenersEvent.BUS.addListener(event ->
                event.registerReloadListener(TraceClient.reloadListener()));
    }
}
