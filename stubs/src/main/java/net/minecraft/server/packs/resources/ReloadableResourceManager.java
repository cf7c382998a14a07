package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Minecraft's ReloadableResourceManager: tells its listeners of each reload. */
public final class ReloadableResourceManager implements ResourceManager {
    private final List<PreparableReloadListener> listeners = new CopyOnWriteArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Reloads the resources: every listener in registration order. */
    public void reload() {
        listeners.forEach(listener -> listener.reload(this));
    }
}
