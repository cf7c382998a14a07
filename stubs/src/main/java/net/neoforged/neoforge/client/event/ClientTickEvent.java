package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientTickEvent, posted on the game bus. */
public abstract class ClientTickEvent extends Event {
    /** Posted at the end of each client tick. */
    public static final class Post extends ClientTickEvent {
    }
}
