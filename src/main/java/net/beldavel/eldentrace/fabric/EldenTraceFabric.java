/*
 * Connects the server side of the trace feature to Fabric. It registers the commands and one
 * payload type for both directions, and passes the bytes of each incoming payload to
 * EldenTraceRuntime.receive along with the sending player. The runtime starts only once the server
 * has started, with the config directory and a transport that wraps outgoing bytes in
 * TracePayload. After that it is ticked at the end of every server tick and stopped as the server
 * begins stopping.
 */
package net.beldavel.eldentrace.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.beldavel.eldentrace.network.TracePayload;
import net.beldavel.eldentrace.server.EldenTraceCommands;
import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.beldavel.eldentrace.server.ServerTransport;
import net.minecraft.server.level.ServerPlayer;

public final class EldenTraceFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                EldenTraceCommands.register(dispatcher));

        // The type is registered in both directions because clients send it and the server sends
        // it back; Fabric refuses to send or receive a payload type that has no registration for
        // that direction.
        PayloadTypeRegistry.serverboundPlay().register(TracePayload.TYPE, TracePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TracePayload.TYPE, TracePayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(TracePayload.TYPE, (payload, context) ->
                EldenTraceRuntime.receive(context.player(), payload.data()));

        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                EldenTraceRuntime.start(server, FabricLoader.getInstance().getConfigDir(), new ServerTransport() {
                    @Override
                    public boolean supports(ServerPlayer player) {
                        // This is true only for players whose client has announced it can receive
                        // this payload type, so the runtime can skip players without the client
                        // side instead of sending to them.
                        return ServerPlayNetworking.canSend(player, TracePayload.TYPE);
                    }

                    @Override
                    public void send(ServerPlayer player, byte[] payload) {
                        ServerPlayNetworking.send(player, new TracePayload(payload));
                    }
                }));
        ServerTickEvents.END_SERVER_TICK.register(EldenTraceRuntime::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(EldenTraceRuntime::stop);
    }
}
