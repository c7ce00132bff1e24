package com.cyvotia.playtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Reads playtimes (live stats of the online players, the world's stats files of
 * the others), resolves names and UUIDs, and formats tick counts.
 */
public final class PlaytimeUtils {
    private PlaytimeUtils() {}

    /** One leaderboard row. */
    public record Entry(UUID uuid, String name, long ticks) {}

    /** Every player with a stats file (online players with their live stat), most ticks first. */
    public static List<Entry> getRankedList(MinecraftServer server) {
        // Insertion order keeps the directory order, and an online player already read from a file
        // keeps that slot. The stable sort below leaves ties in this order.
        Map<UUID, Long> ticks = new LinkedHashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(statsDir(server), "*.json")) {
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                try {
                    // The "*.json" filter makes this cut safe. A name that is not a UUID throws,
                    // and that file is skipped.
                    UUID uuid = UUID.fromString(fileName.substring(0, fileName.length() - ".json".length()));
                    ticks.put(uuid, readFileTicks(file));
                } catch (IllegalArgumentException ignored) {
                    // not a player's stats file
                }
            }
        } catch (IOException ignored) {
            // no stats folder yet: only the online players count
        }
        // Overwrites the file value, which only holds the last save. Online players without a
        // stats file still get a row.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ticks.put(p.getUUID(), liveTicks(p));
        }

        // Read once for the whole list rather than once per row.
        Map<UUID, String> names = readUserCache();
        List<Entry> out = new ArrayList<>(ticks.size());
        for (Map.Entry<UUID, Long> e : ticks.entrySet()) {
            out.add(new Entry(e.getKey(), resolveName(server, e.getKey(), names), e.getValue()));
        }
        // Most ticks first. Long.compare avoids the overflow that subtracting could cause.
        out.sort((a, b) -> Long.compare(b.ticks(), a.ticks()));
        return out;
    }

    /** Playtime in ticks: the live stat when online, else the stats file, else 0. */
    public static long getTicks(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return liveTicks(online);
        // A missing or unreadable file gives 0.
        return readFileTicks(statsDir(server).resolve(uuid + ".json"));
    }

    /** UUID of an online player (any case), else from the server's name cache; null if unknown. */
    public static UUID resolveUuid(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        for (Map.Entry<UUID, String> e : readUserCache().entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    /** Name of an online player, else from the name cache, else the first 8 characters of the UUID. */
    public static String resolveName(MinecraftServer server, UUID uuid) {
        return resolveName(server, uuid, readUserCache());
    }

    private static String resolveName(MinecraftServer server, UUID uuid, Map<UUID, String> userCache) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return online.getGameProfile().name();
        String cached = userCache.get(uuid);
        // The fallback is the block before the first dash, e.g. "123e4567" for
        // "123e4567-e89b-...".
        return cached != null ? cached : uuid.toString().substring(0, 8);
    }

    /** Formats ticks (20 per second) as e.g. "1d 2h 3m 4s": days and hours only when not zero. */
    public static String formatTicks(long ticks, boolean showSeconds) {
        // Integer division truncates, so 19 ticks give 0 s. For example, 1,875,680 ticks are
        // 93,784 s: 1 d, then 7,384 s left give 2 h, 184 s give 3 m, and 4 s remain.
        long totalSeconds = ticks / 20;
        long days = totalSeconds / 86400;
        long hours = totalSeconds % 86400 / 3600;
        long minutes = totalSeconds % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        // Minutes always show, even at 0, while zero hours are left out, as in "1d 0m 5s".
        sb.append(minutes).append('m');
        if (showSeconds) sb.append(' ').append(totalSeconds % 60).append('s');
        return sb.toString();
    }

    private static Path statsDir(MinecraftServer server) {
        return server.getWorldPath(LevelResource.PLAYER_STATS_DIR);
    }

    private static long liveTicks(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
    }

    /** play_time from a vanilla stats file (stats → minecraft:custom → minecraft:play_time); 0 if missing. */
    private static long readFileTicks(Path file) {
        try {
            // A missing file, broken JSON or a root that is not an object all land in the catch
            // and give 0. An absent member gives null, handled below.
            JsonObject stats = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("stats");
            JsonObject custom = stats == null ? null : stats.getAsJsonObject("minecraft:custom");
            JsonElement playTime = custom == null ? null : custom.get("minecraft:play_time");
            // A value that is not a number throws, which also gives 0.
            return playTime == null ? 0 : playTime.getAsLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The server's name cache (usercache.json in the game directory): UUID → last known name. */
    private static Map<UUID, String> readUserCache() {
        Map<UUID, String> names = new HashMap<>();
        try {
            Path file = FabricLoader.getInstance().getGameDir().resolve("usercache.json");
            // A missing cache file gives an empty map without a log line.
            if (Files.notExists(file)) return names;
            JsonArray entries = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
            for (JsonElement el : entries) {
                JsonObject o = el.getAsJsonObject();
                // An entry without uuid or name, or with a bad UUID, ends the read. Entries before
                // it are kept.
                names.put(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
            }
        } catch (Exception e) {
            PlaytimeMod.LOGGER.debug("[playtime] usercache.json not read: {}", e.getMessage());
        }
        return names;
    }
}
