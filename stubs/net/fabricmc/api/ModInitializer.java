// Stand-in for Fabric Loader / Fabric API (not served by any registry here): only what the mod and the stand-in console call.
package net.fabricmc.api;

/** A mod's "main" entrypoint, named in its fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
