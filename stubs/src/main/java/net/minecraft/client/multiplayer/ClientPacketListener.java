package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** Stand-in for Minecraft's ClientPacketListener: the client's side of one connection to a server. */
public class ClientPacketListener {
    /** The connection to the server, shared in process with the server's end (the host links it). */
    public Connection connection;
}
