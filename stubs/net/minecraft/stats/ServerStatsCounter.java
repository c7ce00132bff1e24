// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

/** A player's statistics, loaded from and saved to world/stats/<uuid>.json in the vanilla layout. */
public class ServerStatsCounter {
    private final Path file;
    private final JsonObject root;

    public ServerStatsCounter(Path file) {
        this.file = file;
        try {
            root = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            // Read errors throw here; the game logs them and starts with empty stats.
            throw new UncheckedIOException(e);
        }
        if (!root.has("stats")) root.add("stats", new JsonObject());
    }

    public int getValue(Stat<?> stat) {
        JsonObject type = root.getAsJsonObject("stats").getAsJsonObject(stat.type().id());
        return type == null || !type.has(stat.value().toString()) ? 0 : type.get(stat.value().toString()).getAsInt();
    }

    public void setValue(ServerPlayer player, Stat<?> stat, int value) {
        JsonObject stats = root.getAsJsonObject("stats");
        if (!stats.has(stat.type().id())) stats.add(stat.type().id(), new JsonObject());
        stats.getAsJsonObject(stat.type().id()).addProperty(stat.value().toString(), value);
    }

    /** Sends the statistics to the player's game client; the stand-in server has no clients. */
    public void sendStats(ServerPlayer player) {}

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
