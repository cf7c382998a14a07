/*
 * Sets up the client side of the trace feature. It registers the view key and gives TraceClient a
 * sender that wraps bytes in TracePayload and sends them to the server. It also passes incoming
 * payload bytes to TraceClient.receive and ticks TraceClient at the end of every client tick.
 */
package net.beldavel.eldentrace.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.beldavel.eldentrace.client.TraceClient;
import net.beldavel.eldentrace.network.TracePayload;

public final class EldenTraceFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        KeyMappingHelper.registerKeyMapping(TraceClient.VIEW_KEY);
        TraceClient.configure(payload -> ClientPlayNetworking.send(new TracePayload(payload)));
        ClientPlayNetworking.registerGlobalReceiver(TracePayload.TYPE, (payload, context) ->
                TraceClient.receive(payload.data()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> TraceClient.tick());
    }
}
