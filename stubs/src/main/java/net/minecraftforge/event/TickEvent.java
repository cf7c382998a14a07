package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's TickEvent: the end-of-tick events of the server and the client. */
public final class TickEvent {
    public static final class ServerTickEvent {
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }

    public static final class ClientTickEvent {
        public record Post() {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
