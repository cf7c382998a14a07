package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge's CustomPayloadEvent: only its Context, what a packet handler learns of the packet. */
public final class CustomPayloadEvent {
    public static final class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player for a packet that came to the server, null for one that came to a client. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
