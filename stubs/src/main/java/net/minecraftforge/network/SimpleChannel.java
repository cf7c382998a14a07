package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Stand-in for Forge's SimpleChannel: message types by index, each sent as its index and its
 * encoder's bytes, decoded at the other end and handled on that side's main thread.
 */
public final class SimpleChannel {
    private final String name;
    private final List<Message<?>> messages = new ArrayList<>();

    SimpleChannel(String name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type) {
        return new MessageBuilder<>(type);
    }

    /** Whether the other end of the connection is a client that has this channel. */
    public boolean isRemotePresent(Connection connection) {
        // True for any client once a message is registered, unlike Forge, which checks the
        // channels the remote side reported.
        return connection.client != null && !messages.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <M> void send(M message, PacketDistributor.PacketTarget target) {
        int index = 0;
        while (index < messages.size() && !messages.get(index).type.isInstance(message)) index++;
        if (index == messages.size()) throw new IllegalArgumentException("Unregistered message on " + name + ": " + message);
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeVarInt(index);
        ((Message<M>) messages.get(index)).encoder.accept(message, buffer);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        // The message goes straight to the other end in process, with no network connection as in
        // Forge.
        receive(target.player(), bytes);
    }

    /** The other end: a player's client (player given; none without a client) or the server. */
    @SuppressWarnings("unchecked")
    private void receive(ServerPlayer toClient, byte[] bytes) {
        if (toClient != null && toClient.connection.getConnection().client == null) return;
        var buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        var message = (Message<Object>) messages.get(buffer.readVarInt());
        Object decoded = message.decoder.apply(buffer);
        if (toClient != null) {
            Minecraft.getInstance().execute(() -> message.consumer.accept(decoded, new CustomPayloadEvent.Context(null)));
        } else {
            // The sender is always the local client's player, unlike Forge, which takes it from
            // the connection the packet came in on.
            var sender = Minecraft.getInstance().getConnection().connection.listener.player;
            sender.level().getServer().execute(() -> message.consumer.accept(decoded, new CustomPayloadEvent.Context(sender)));
        }
    }

    private record Message<M>(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, CustomPayloadEvent.Context> consumer) {
    }

    /** Collects one message type's encoder, decoder and handler; add registers it. */
    public final class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<M> type) {
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            messages.add(new Message<>(type, encoder, decoder, consumer));
        }
    }
}
