package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for Forge's EventBus: the bus of one event type, each event class holding its BUS. */
public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /** Hands the event to every listener; Forge (here the host or the stand-in game) posts it. */
    public T post(T event) {
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }
}
