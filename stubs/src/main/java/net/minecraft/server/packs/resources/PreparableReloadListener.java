package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's PreparableReloadListener: told when the resources are reloaded. */
public interface PreparableReloadListener {
    /**
     * Synchronous, unlike Minecraft's staged asynchronous reload.
     */
    void reload(ResourceManager manager);
}
