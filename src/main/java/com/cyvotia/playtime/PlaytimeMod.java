/*
 * Wires the mod into the Fabric lifecycle: it loads the config, registers commands, runs the
 * Discord scheduler between server start and stop, and refreshes the leaderboard cache after every
 * server tick. All classes share one static config instance through getConfig.
 */
package com.cyvotia.playtime;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaytimeMod implements ModInitializer {
    public static final String MOD_ID = "playtime";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until onInitialize runs; the Discord scheduler's check returns early if it reads null.
     */
    private static PlaytimeConfig config;

    @Override
    public void onInitialize() {
        // Loaded before any listener is registered, because the tick handler and commands read it
        // through getConfig.
        config = PlaytimeConfig.load();
        PlaytimeCommands.register();
        // Discord top scheduler: starts when the server does and shuts down when it stops.
        ServerLifecycleEvents.SERVER_STARTED.register(DiscordWebhook::startWeeklyScheduler);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> DiscordWebhook.stopWeeklyScheduler());
        // Playtime leaderboard cache refresh.
        ServerTickEvents.END_SERVER_TICK.register(PlaytimeCache::tick);
        LOGGER.info("[playtime] Mod loaded (owner ExampleOwner). Config: entriesPerPage={}, showSeconds={}",
                config.entriesPerPage, config.showSeconds);
    }

    public static PlaytimeConfig getConfig() {
        return config;
    }

    /** Reloads the config from disk. */
    public static PlaytimeConfig reloadConfig() {
        // Swaps the shared instance; references already taken keep the old values, while later
        // getConfig calls see the new ones.
        config = PlaytimeConfig.load();
        return config;
    }
}
