/*
 * Connects the mod to Forge. The constructor registers one byte-array packet type on a shared
 * channel, hooks server start, stop and post-tick events plus command registration, and runs
 * client setup only on the client distribution. Incoming packets are routed on the main thread by
 * whether a sending player exists: server-bound data goes to the runtime and client-bound data
 * goes to the client receiver. On server start the runtime gets a transport that sends through
 * this same channel, and it reports support only for players whose connection has the channel on
 * the remote side.
 */
package net.beldavel.eldentrace.forge;

import net.beldavel.eldentrace.core.Limits;
import net.beldavel.eldentrace.network.ClientPacketReceiver;
import net.beldavel.eldentrace.server.EldenTraceCommands;
import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.beldavel.eldentrace.server.ServerTransport;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

@Mod("eldentrace")
public final class EldenTraceForge {
    /**
     * The record copies its array when built and again on every read, so neither side can change
     * the other's bytes. Arrays above the packet limit are rejected before the copy, and a null
     * array fails with a NullPointerException on the length check.
     */
    public record Packet(byte[] data) {
        public Packet {
            if (data.length > Limits.MAX_PACKET_BYTES) throw new IllegalArgumentException("Packet too large");
            data = data.clone();
        }

        public byte[] data() {
            return data.clone();
        }
    }

    public static final SimpleChannel CHANNEL = ChannelBuilder.named("eldentrace:data")
            .networkProtocolVersion(1)
            .simpleChannel();

    public EldenTraceForge() {
        CHANNEL.messageBuilder(Packet.class)
                .encoder((packet, buffer) -> buffer.writeByteArray(packet.data()))
                .decoder(buffer -> new Packet(buffer.readByteArray(Limits.MAX_PACKET_BYTES)))
                .consumerMainThread((packet, context) -> {
                    // A non-null sender means a client sent this packet to the server; null means
                    // the packet arrived on the client.
                    ServerPlayer sender = context.getSender();
                    if (sender != null) EldenTraceRuntime.receive(sender, packet.data());
                    else ClientPacketReceiver.receive(packet.data());
                })
                .add();
        ServerStartedEvent.BUS.addListener(this::start);
        ServerStoppingEvent.BUS.addListener(this::stop);
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> EldenTraceRuntime.tick(event.server()));
        if (FMLEnvironment.dist.isClient()) EldenTraceForgeClient.initialize();
        RegisterCommandsEvent.BUS.addListener(this::commands);
    }

    private void commands(RegisterCommandsEvent event) {
        EldenTraceCommands.register(event.getDispatcher());
    }

    private void start(ServerStartedEvent event) {
        // The runtime is keyed on this server and is given the Forge config directory along with a
        // transport bound to this channel.
        EldenTraceRuntime.start(event.getServer(), FMLPaths.CONFIGDIR.get(), new ServerTransport() {
            @Override
            public boolean supports(ServerPlayer player) {
                // Reports whether this player's connection has the eldentrace channel registered
                // on the remote end.
                return CHANNEL.isRemotePresent(player.connection.getConnection());
            }

            @Override
            public void send(ServerPlayer player, byte[] data) {
                CHANNEL.send(new Packet(data), PacketDistributor.PLAYER.with(player));
            }
        });
    }

    private void stop(ServerStoppingEvent event) {
        EldenTraceRuntime.stop(event.getServer());
    }
}
