package net.minecraft.network;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Stand-in for Minecraft's Connection: the link to one client, which loaders attach their channels to. */
public class Connection {
    /** The server's end: the listener of the player on this connection, the latest after a respawn. */
    public ServerGamePacketListenerImpl listener;
    /** The client's end when an in-process client plays on this connection (the host links it), else null. */
    public ClientPacketListener client;
}
