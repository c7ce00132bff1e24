package com.cyvotia.playtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Server-side cache of the playtime leaderboard: instead of reading the stats
 * of ALL players every time the top is requested, it is computed every X
 * minutes and the result is reused from memory.
 *
 * <p>Refresh every <code>leaderboardRefreshMinutes</code> minutes (config).
 * It runs on the server tick. If it's set to 0 the cache is disabled and the
 * top is always live.
 *
 * <p>Even when the cache is active, reading the top re-reads only the
 * **playtimes of the players online right now** (cached list + live values):
 * this way whoever is playing sees their time growing in real time, without
 * having to scan everyone's stats.
 */
public final class PlaytimeCache {
    private PlaytimeCache() {}

    /**
     * Volatile so every reader sees the latest list. This class replaces it whole and never
     * modifies it in place.
     */
    private static volatile List<PlaytimeUtils.Entry> cached = null;
    /**
     * Ticks since the last refresh. Only tick and refresh touch it.
     */
    private static int tickCounter = 0;

    /** Called every server tick: refreshes the cache when the timer expires. */
    public static void tick(MinecraftServer server) {
        int interval = PlaytimeMod.getConfig().leaderboardRefreshMinutes;
        // At 0 the counter isn't advanced, and get() rebuilds the ranking on every call.
        if (interval <= 0) return; // cache disabled

        // First use -> refresh right away.
        if (cached == null) {
            // Returns after the first fill so the timer counts from this point.
            refresh(server);
            return;
        }

        tickCounter++;
        // 20 ticks per second, e.g. 5 minutes = 6000 ticks. The config caps this at 60 minutes,
        // which is 72000 ticks.
        if (tickCounter >= interval * 60 * 20) { // minutes -> ticks
            tickCounter = 0;
            refresh(server);
        }
    }

    /** Computes the top again right away. */
    public static void refresh(MinecraftServer server) {
        cached = PlaytimeUtils.getRankedList(server);
        // A manual refresh also restarts the timer.
        tickCounter = 0;
    }

    /** Returns the ranking to show the player: the cache active, or recomputed if it's disabled. */
    public static List<PlaytimeUtils.Entry> get(MinecraftServer server) {
        int interval = PlaytimeMod.getConfig().leaderboardRefreshMinutes;
        if (cached == null || interval <= 0) {
            refresh(server);
        }
        // Even a fresh list passes through the live overlay.
        return withLiveOnlineTimes(server, cached);
    }

    /**
     * Takes the cached list but re-reads ONLY the playtimes of the players
     * online right now (read from the server stats), so their time keeps
     * growing on every call. Players online who aren't in the cache yet are
     * added too. Cost: O(online players), not O(everyone).
     */
    private static List<PlaytimeUtils.Entry> withLiveOnlineTimes(MinecraftServer server,
                                                                 List<PlaytimeUtils.Entry> base) {
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        // With nobody online, the cached list itself is returned rather than a copy.
        if (online.isEmpty()) return base;

        // Current live playtimes (ticks) of the players online right now.
        Map<UUID, Long> live = new HashMap<>(online.size() * 2);
        Map<UUID, String> names = new HashMap<>(online.size() * 2);
        for (ServerPlayer p : online) {
            try {
                // An online player's live time and name replace the cached ones. A player who
                // can't be read keeps the cached entry.
                live.put(p.getUUID(), (long) p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)));
                names.put(p.getUUID(), p.getGameProfile().name());
            } catch (Exception ignored) {
                // Player that has just left or can't be read: skip.
            }
        }

        // First replace the cached time of those who are online right now, with the live one.
        Set<UUID> known = new HashSet<>(base.size() * 2);
        List<PlaytimeUtils.Entry> out = new ArrayList<>(base.size() + live.size());
        for (PlaytimeUtils.Entry e : base) {
            known.add(e.uuid());
            Long t = live.get(e.uuid());
            String n = names.get(e.uuid());
            out.add(new PlaytimeUtils.Entry(e.uuid(), n != null ? n : e.name(), t != null ? t : e.ticks()));
        }
        // Then those who are online but not in the cache yet (appear for the first time).
        for (Map.Entry<UUID, Long> e : live.entrySet()) {
            if (!known.contains(e.getKey())) {
                String n = names.get(e.getKey());
                out.add(new PlaytimeUtils.Entry(e.getKey(),
                        n != null ? n : e.getKey().toString().substring(0, 8), e.getValue()));
            }
        }
        // Re-sort by more time = higher ranking.
        out.sort((a, b) -> Long.compare(b.ticks(), a.ticks()));
        return out;
    }
}
