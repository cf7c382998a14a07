package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's AddClientReloadListenersEvent, posted on the mod bus: adds listeners to the client's resources. */
public final class AddClientReloadListenersEvent extends Event {
    /** Listeners run in the order they are added; the id names the listener. */
    public void addListener(Identifier id, PreparableReloadListener listener) {
        ((ReloadableResourceManager) Minecraft.getInstance().getResourceManager()).registerReloadListener(listener);
    }
}
