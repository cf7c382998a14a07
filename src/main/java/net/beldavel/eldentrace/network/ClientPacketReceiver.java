/*
 * Holds one replaceable callback for packets that arrive on the client, and receive forwards the
 * bytes to it. Until register is called, data goes to a no-op and is dropped; registering again
 * replaces the earlier callback, and null is rejected.
 */
package net.beldavel.eldentrace.network;

import java.util.Objects;
import java.util.function.Consumer;

public final class ClientPacketReceiver {
    private static Consumer<byte[]> receiver = ignored -> {};

    private ClientPacketReceiver() {}

    public static void register(Consumer<byte[]> callback) {
        receiver = Objects.requireNonNull(callback);
    }

    public static void receive(byte[] data) {
        receiver.accept(data);
    }
}
