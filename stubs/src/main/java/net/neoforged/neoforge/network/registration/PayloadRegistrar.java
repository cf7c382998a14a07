package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Stand-in for NeoForge's PayloadRegistrar: registers payload types with NetworkRegistry. */
public final class PayloadRegistrar {
    /** Both ends share the registry in process, so their versions always match. */
    public PayloadRegistrar(String version) {
    }

    /** The client handler comes first and runs on the client; the server handler runs on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler) {
        // The constructor's version is ignored here, unlike NeoForge, which checks it against the
        // connected side.
        NetworkRegistry.register(type, codec, serverHandler, clientHandler);
        return this;
    }
}
