/*
 * Client-side hookup, subscribed only on the client dist. It registers the view key and gives
 * TraceClient a sender that wraps bytes in a TracePayload bound for the server. It also adds a
 * "replay" reload listener and calls TraceClient.tick after every client tick.
 */
package net.beldavel.eldentrace.neoforge;

import net.beldavel.eldentrace.client.TraceClient;
import net.beldavel.eldentrace.network.TracePayload;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "eldentrace", value = Dist.CLIENT)
public final class EldenTraceNeoForgeClient {
    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) {
        event.register(TraceClient.VIEW_KEY);
        // The sender is set during key registration, at client startup, rather than per tick.
        // Every TraceClient send then goes straight to ClientPacketDistributor.
        TraceClient.configure(bytes ->
                ClientPacketDistributor.sendToServer(new TracePayload(bytes)));
    }
    @SubscribeEvent public static void reloadListeners(AddClientReloadListenersEvent event) {
        // The listener is registered under the eldentrace:replay identifier, so it runs on each
        // client resource reload.
        event.addListener(Identifier.fromNamespaceAndPath("eldentrace", "replay"),
                TraceClient.reloadListener());
    }
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        TraceClient.tick();
    }
}
