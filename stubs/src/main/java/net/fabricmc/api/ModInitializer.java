package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the "main" entry point of fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
