package net.fabricmc.api;

/** Stand-in for Fabric Loader's ClientModInitializer: the "client" entry point of fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
