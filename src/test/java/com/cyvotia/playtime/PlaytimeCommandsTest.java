/*
 * Checks the playtime, playtimetop and adminplaytime commands end to end. It types console lines,
 * including join, leave and "as <player>" lines that act for a player, and it ticks the server,
 * where formatTicks counts 20 ticks as one second. Replies sent to a player come back prefixed
 * with "[to <name>]". Offline players are checked through their world/stats/<uuid>.json files, and
 * config changes through config/playtime.json; BootedServer wipes both before each test.
 */
package com.cyvotia.playtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlaytimeCommandsTest extends BootedServer {
    private static final Path CONFIG_FILE = GAME_DIR.resolve("config/playtime.json");

    /**
     * For an unknown name resolveUuid returns null and this path ends in "null.json", so the name
     * must be online or in the name cache.
     */
    private Path statsFile(String name) {
        return GAME_DIR.resolve("world/stats/" + PlaytimeUtils.resolveUuid(server, name) + ".json");
    }

    /**
     * PlaytimeUtils.readFileTicks gives 0 for a missing section, but here a missing section ends
     * in an exception and fails the test.
     */
    private long fileTicks(String name) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(statsFile(name))).getAsJsonObject();
        return root.getAsJsonObject("stats").getAsJsonObject("minecraft:custom").get("minecraft:play_time").getAsLong();
    }

    /**
     * boot deleted the config folder, so this is the file the mod wrote at start with its
     * defaults.
     */
    @Test
    void startWritesTheDefaultConfig() throws Exception {
        JsonObject file = JsonParser.parseString(Files.readString(CONFIG_FILE)).getAsJsonObject();
        assertEquals(10, file.get("entriesPerPage").getAsInt());
        assertEquals("off", file.get("discordAutoMode").getAsString());
    }

    @Test
    void loadRepairsBadValuesAndTheLegacyWeeklyFlag() throws Exception {
        // Each value is out of range or unknown, and the assertions below expect entriesPerPage 0
        // to become 10, level 9 to become 4, the day MONDAY and interval 1 to become 360; the
        // legacy flag turns mode off into weekly.
        Files.writeString(CONFIG_FILE, "{\"entriesPerPage\": 0, \"resetPermissionLevel\": 9, \"discordWeeklyTopDay\": \"someday\","
                + " \"discordWeeklyTopEnabled\": true, \"discordAutoMode\": \"off\", \"discordAutoIntervalMinutes\": 1}");
        PlaytimeConfig config = PlaytimeMod.reloadConfig();
        assertEquals(10, config.entriesPerPage);
        assertEquals(4, config.resetPermissionLevel);
        assertEquals("MONDAY", config.discordWeeklyTopDay);
        assertEquals("weekly", config.discordAutoMode);
        assertEquals(360, config.discordAutoIntervalMinutes);
        assertTrue(Files.readString(CONFIG_FILE).contains("\"topHeader\""), "missing fields written back");

        // Unparseable JSON must still yield the default config.
        Files.writeString(CONFIG_FILE, "{ not json");
        assertEquals(10, PlaytimeMod.reloadConfig().entriesPerPage);
    }

    @Test
    void playtimeShowsYourOwnTimeAndRefusesTheConsole() {
        type("join Bob");
        // 40 ticks are 2 s. The console is no player, so a plain "playtime" gets
        // messageMustBePlayer.
        tick(40);
        assertEquals("[to Bob] §aYour playtime: §e0m 2s", type("as Bob playtime"));
        assertEquals(PlaytimeMod.getConfig().messageMustBePlayer, type("playtime"));
    }

    @Test
    void playtimeOfAnotherPlayerOnlineOfflineAndUnknown() throws Exception {
        type("join Alice");
        // 20 × 65 = 1300 ticks are 65 s, which is 65 / 60 = 1 minute and 65 % 60 = 5 seconds.
        // After Alice leaves, the same 1300 ticks must be read from her stats file.
        tick(20 * 65);
        assertEquals("§aPlaytime of §eAlice§a: §e1m 5s", type("playtime alice"));
        type("leave Alice");
        assertEquals(1300, fileTicks("Alice"));
        assertEquals("§aPlaytime of §eAlice§a: §e1m 5s", type("playtime Alice"));
        assertEquals("§cPlayer 'Nobody' not found (never joined the server?).", type("playtime Nobody"));
    }

    @Test
    void playtimetopRanksPlayersAndSaysWhenEmpty() {
        assertEquals(PlaytimeMod.getConfig().topEmpty, type("playtimetop"));
        type("join Alice");
        // Alice has 40 + 20 = 60 ticks (3 s) and Bob has 20 ticks (1 s), so Alice ranks first.
        tick(40);
        type("join Bob");
        tick(20);
        assertEquals("§6===== §lPlaytime Top §r§6(page 1/1) =====\n§e#1 §fAlice §7- §a0m 3s\n§e#2 §fBob §7- §a0m 1s",
                type("playtimetop"));
    }

    @Test
    void playtimetopPagesWithFooterAndOwnRankOffThePage() {
        type("join Alice");
        tick(40);
        type("join Bob");
        // With one entry per page, two players make two pages. Bob is second and off page 1, so
        // the footer adds his rank.
        type("adminplaytime config set entriesPerPage 1");
        assertEquals("[to Bob] §6===== §lPlaytime Top §r§6(page 1/2) =====\n[to Bob] §e#1 §fAlice §7- §a0m 2s\n"
                + "[to Bob] §7Use /playtimetop <page> to see more pages.\n[to Bob] §7Your position: §e#2 §7(0m 0s)",
                type("as Bob playtimetop"));
        // Page 9 is expected to clamp to the last page, where Bob is listed, so the own-rank line
        // is left out.
        String last = type("as Bob playtimetop 9");
        assertTrue(last.contains("(page 2/2)") && last.contains("#2 §fBob"), last);
        assertFalse(last.contains("Your position"), last);
        type("adminplaytime config set showOwnRankIfNotInTop false");
        assertFalse(type("as Bob playtimetop").contains("Your position"));
    }

    @Test
    void topCacheRefreshesOnItsIntervalWithOnlineTimesLive() throws Exception {
        // This UUID has a stats file but no cached name, so it shows as its first 8 characters.
        // 99999 ticks are 4999 s, which gives 1 h, then 1399 s left for 23 min, then 19 s.
        UUID zed = UUID.randomUUID();
        Files.createDirectories(GAME_DIR.resolve("world/stats"));
        Files.writeString(GAME_DIR.resolve("world/stats/" + zed + ".json"),
                "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":99999}}}");
        type("join Alice");
        tick(20);
        // The file was written after boot's cache refresh, so the cached list lacks it while
        // Alice's time is read live.
        assertEquals("§e#1 §fAlice §7- §a0m 1s", type("playtimetop").split("\n")[1], "cached list, Alice live");
        // 6000 more ticks (5 minutes) are expected to refresh the list. Alice then has 6020 ticks,
        // which is 301 s, shown as "5m 1s".
        tick(5 * 60 * 20);
        String top = type("playtimetop");
        assertTrue(top.contains("§e#1 §f" + zed.toString().substring(0, 8) + " §7- §a1h 23m 19s"), top);
        assertTrue(top.contains("§e#2 §fAlice §7- §a5m 1s"), top);
    }

    @Test
    void adminplaytimeShowsHelpToTheConsoleAndRefusesLevelZero() {
        String help = type("adminplaytime");
        assertTrue(help.startsWith("§6===== AdminPlaytime =====\n§e/adminplaytime reset <player>"), help);
        // The console gets the help as 9 lines, while a player at the default level is refused as
        // if the command did not exist.
        assertEquals(9, out.size());
        type("join Carol");
        assertEquals("[to Carol] Unknown or incomplete command", type("as Carol adminplaytime"));
    }

    @Test
    void eachAdminBranchFollowsItsOwnPermissionLevel() {
        type("join Carol");
        type("join Mod 2");
        // Carol meets base level 0 but not reset level 2, while Mod passes reset yet not config or
        // discord, so each branch checks its own level.
        type("adminplaytime config set adminBasePermissionLevel 0");
        type("adminplaytime config set resetPermissionLevel 2");
        assertEquals(9, type("as Carol adminplaytime").split("\n").length);
        assertEquals("[to Carol] Unknown or incomplete command", type("as Carol adminplaytime reset Mod"));
        assertEquals("[to Mod] §aPlaytime of §eCarol§a has been reset.", type("as Mod adminplaytime reset Carol"));
        assertEquals("[to Mod] Unknown or incomplete command", type("as Mod adminplaytime config list"));
        assertEquals("[to Mod] Unknown or incomplete command", type("as Mod adminplaytime discord status"));
    }

    @Test
    void resetZeroesTheLiveStatOrTheStatsFile() throws Exception {
        type("join Alice");
        type("join Bob");
        tick(60);
        type("leave Bob");
        // Alice is online, so her live stat is zeroed, while Bob has left, so his file is
        // rewritten with 0; the lower-case name still finds Alice.
        assertEquals("§aPlaytime of §eAlice§a has been reset.", type("adminplaytime reset alice"));
        assertEquals("§aPlaytime of §eAlice§a: §e0m 0s", type("playtime Alice"));
        assertEquals("§aPlaytime of §eBob§a has been reset.", type("adminplaytime reset Bob"));
        assertEquals(0, fileTicks("Bob"));
        assertEquals("§cPlayer 'Nobody' not found (never joined the server?).", type("adminplaytime reset Nobody"));
    }

    @Test
    void offlineResetAddsMissingStatsSectionsAndNeedsAStatsFile() throws Exception {
        type("join Bob");
        type("leave Bob");
        // This file keeps only DataVersion. Reset must add stats, minecraft:custom and play_time
        // at 0 while keeping that field. Once the file is deleted, Bob counts as never joined.
        Files.writeString(statsFile("Bob"), "{\"DataVersion\":4671}");
        type("adminplaytime reset Bob");
        assertEquals(0, fileTicks("Bob"));
        assertTrue(Files.readString(statsFile("Bob")).contains("\"DataVersion\":4671"));
        Files.delete(statsFile("Bob"));
        assertEquals("§cPlayer 'Bob' not found (never joined the server?).", type("adminplaytime reset Bob"));
    }

    @Test
    void configListGetSetAndReload() throws Exception {
        String list = type("adminplaytime config list");
        assertTrue(list.startsWith("§6===== Playtime Config =====\n§eentriesPerPage §7(int 1-50) §f= §a10"), list);
        assertEquals("§eshowSeconds §f= §atrue §7(bool)", type("adminplaytime config get showSeconds"));
        // The range 1-50 rejects 99. Further down, friday is stored upper-case and topEmpty takes
        // the rest of the line, spaces included.
        assertEquals("§cInvalid value for entriesPerPage (expected: int 1-50).", type("adminplaytime config set entriesPerPage 99"));
        assertEquals("§cInvalid value for showSeconds (expected: bool (true/false)).", type("adminplaytime config set showSeconds maybe"));
        assertEquals(PlaytimeMod.getConfig().messageConfigUnknownKey, type("adminplaytime config get nope"));
        assertEquals("§adiscordWeeklyTopDay = §eFRIDAY", type("adminplaytime config set discordWeeklyTopDay friday"));
        assertEquals("§atopEmpty = §eNothing here yet", type("adminplaytime config set topEmpty Nothing here yet"));
        assertTrue(Files.readString(CONFIG_FILE).contains("\"topEmpty\": \"Nothing here yet\""));

        Files.writeString(CONFIG_FILE, Files.readString(CONFIG_FILE).replace("\"entriesPerPage\": 10", "\"entriesPerPage\": 3"));
        assertEquals(PlaytimeMod.getConfig().messageConfigReloaded, type("adminplaytime config reload"));
        assertEquals(3, PlaytimeMod.getConfig().entriesPerPage);
    }

    @Test
    void tabCompletesPlayersConfigKeysAndAutoModes() {
        type("join Alice");
        type("join Bob");
        // Only Alice starts with "a", and a trailing space after auto asks for all three modes.
        assertEquals("Completions: Alice", type("complete playtime a"));
        assertEquals("Completions: entriesPerPage", type("complete adminplaytime config get entr"));
        assertEquals("Completions: weekly, interval, off", type("complete adminplaytime discord auto "));
    }

    @Test
    void formatTicksShowsDaysAndHoursOnlyWhenNotZero() {
        // 86400 + 7200 + 180 + 4 = 93784 s, which is "1d 2h 3m 4s". 86405 s has zero hours, so "h"
        // is dropped while "0m" stays. 19 ticks truncate to 0 s.
        long ticks = 20L * (86400 + 2 * 3600 + 3 * 60 + 4);
        assertEquals("1d 2h 3m 4s", PlaytimeUtils.formatTicks(ticks, true));
        assertEquals("1d 2h 3m", PlaytimeUtils.formatTicks(ticks, false));
        assertEquals("1d 0m 5s", PlaytimeUtils.formatTicks(20L * (86400 + 5), true));
        assertEquals("0m 0s", PlaytimeUtils.formatTicks(19, true));
    }
}
