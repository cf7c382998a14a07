package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** Stand-in for Minecraft's ClientPacketListener: the client's side of one connection to a server. */
public class ClientPacketListener {
    /** The connection to the server, shared in process with the server's end; null when not linked. */
    public final Connection connection;

    public ClientPacketListener() {
        this.connection = null;
    }

    /** Host: plays on the server's end of the connection, linking both ends. */
    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.client = this;
    }
}
