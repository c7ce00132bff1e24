// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server: its world folder, players, command tree and the tasks queued to its thread.
 * Each tick (20 a second) runs the queued tasks, adds one to the online players' play_time
 * and fires END_SERVER_TICK.
 */
public class MinecraftServer {
    private final Path gameDir;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
    }

    public PlayerList getPlayerList() { return playerList; }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public Path getWorldPath(LevelResource resource) {
        return gameDir.resolve("world").resolve(resource.id());
    }

    /** Queues a task to the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Builds the command tree with the mods' commands, then fires SERVER_STARTED. */
    public void start() {
        CommandRegistrationCallback.EVENT.listeners()
                .forEach(c -> c.register(dispatcher, null, Commands.CommandSelection.DEDICATED));
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(this));
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        var playTime = Stats.CUSTOM.get(Stats.PLAY_TIME);
        for (ServerPlayer p : playerList.getPlayers()) {
            // Only play_time advances here; Minecraft also counts total_world_time and
            // time_since_death each tick.
            p.getStats().setValue(p, playTime, p.getStats().getValue(playTime) + 1);
        }
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(l -> l.onEndTick(this));
    }

    /** Saves the online players' statistics, then fires SERVER_STOPPED. */
    public void stop() {
        // Statistics are saved only here, not on leave or autosave as in Minecraft.
        playerList.getPlayers().forEach(p -> p.getStats().save());
        ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(l -> l.onServerStopped(this));
    }
}
