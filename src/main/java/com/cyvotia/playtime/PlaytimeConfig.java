package com.cyvotia.playtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Mapped by Gson, so every non-static field is a key in playtime.json. Renaming a field renames
 * its key, and existing files fall back to the default for it.
 */
public class PlaytimeConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("playtime.json");

    // --- display ---
    public int entriesPerPage = 10;
    public boolean showSeconds = true;
    public boolean showOwnRankIfNotInTop = true;

    // --- messages (Minecraft color codes with §) ---
    public String messageSelf = "§aYour playtime: §e{time}";
    public String messageOther = "§aPlaytime of §e{player}§a: §e{time}";
    public String messageNotFound = "§cPlayer '{player}' not found (never joined the server?).";
    public String messageMustBePlayer = "§cThis command without arguments can only be used by a player.";

    // --- top formatting ---
    public String topHeader = "§6===== §lPlaytime Top §r§6(page {page}/{pages}) =====";
    public String topEntry = "§e#{rank} §f{player} §7- §a{time}";
    public String topFooter = "§7Use /playtimetop <page> to see more pages.";
    public String topOwnRank = "§7Your position: §e#{rank} §7({time})";
    public String topEmpty = "§cNo playtime data found.";

    // --- admin command ---
    /** Minimum permission level to reset playtime (0-4). */
    public int resetPermissionLevel = 4;
    public String messageReset = "§aPlaytime of §e{player}§a has been reset.";
    public String messageNoPermission = "§cYou don't have permission to use this command.";

    // --- admin command (/adminplaytime) ---
    /** Minimum permission level to run /adminplaytime. 4 = operators with the highest level. */
    public int adminBasePermissionLevel = 4;
    /** Every how many minutes the top leaderboard is recomputed in the background (it doesn't
     *  read the stats of all players on every request). 0 = disabled (always live). */
    public int leaderboardRefreshMinutes = 5;

    // --- config from the command (/adminplaytime config ...) ---
    /** Minimum level to edit the config from the command (set/reload/list/get). 4 = ops with the highest level. */
    public int configPermissionLevel = 4;
    public String messageConfigReloaded = "§aConfig reloaded from file.";
    public String messageConfigSet = "§a{key} = §e{value}";
    public String messageConfigUnknownKey = "§cUnknown key. Use /adminplaytime config list.";
    public String messageConfigInvalidValue = "§cInvalid value for {key} (expected: {type}).";
    public String messageConfigListHeader = "§6===== Playtime Config =====";
    public String messageAdminHelpHeader = "§6===== AdminPlaytime =====";
    /** Lines listed by the /adminplaytime help (one per command). Editable. */
    public List<String> messageAdminHelpLines = List.of(
            "§e/adminplaytime reset <player> §7- reset playtime",
            "§e/adminplaytime discord status §7- webhook status",
            "§e/adminplaytime discord set <url> §7- set webhook",
            "§e/adminplaytime discord test §7- test message",
            "§e/adminplaytime discord top §7- send the top now",
            "§e/adminplaytime discord auto <weekly|interval|off> §7- auto send",
            "§e/adminplaytime discord every <minutes> §7- update every N minutes",
            "§e/adminplaytime config list/get/set/reload §7- edit config"
    );

    // --- Discord webhook (/adminplaytime discord ...) ---
    /** Webhook URL (from Discord: channel config -> Integrations -> Webhooks). */
    public String discordWebhookUrl = "";
    /** Update mode for the Discord top:
     *  <ul>
     *    <li><b>"off"</b> — manual only (/adminplaytime discord top).</li>
     *    <li><b>"weekly"</b> — once a week, on the <i>day</i> and <i>hour</i>
     *        set below.</li>
     *    <li><b>"interval"</b> — every N minutes (see
     *        {@link #discordAutoIntervalMinutes}).</li>
     *  </ul>
     *  Editable with /adminplaytime config or with /adminplaytime discord auto. */
    public String discordAutoMode = "off";
    /** With mode "interval": send/edit the top every N minutes (5..10080). */
    public int discordAutoIntervalMinutes = 360;
    /** Epoch (ms) of the last automatic send (memory: it doesn't send again until
     *  the N minutes have passed under "interval"). */
    public long discordLastSentEpoch = 0;
    /** Legacy compatibility: if "discordAutoMode" is "off" but this is true, it
     *  behaves as "weekly". */
    public boolean discordWeeklyTopEnabled = false;
    /** With mode "weekly": day of the week on which it's sent (English, e.g. MONDAY, SUNDAY). */
    public String discordWeeklyTopDay = "MONDAY";
    /** With mode "weekly": hour of the day (0-23) to send it. */
    public int discordWeeklyTopHour = 9;
    /** How many positions to show in the Discord top. */
    public int discordTopEntries = 10;
    /** Minimum level to run the discord subcommands. */
    public int discordCommandPermissionLevel = 4;

    // --- message content ({rank}, {player}, {time} available in discordTopEntry) ---
    public String discordMessageContent = "**Playtime Top**";
    public String discordTopEntry = "#{rank} **{player}** — {time}";

    // --- feedback in the game (chat) ---
    public String discordSending = "§7Sending top to Discord...";
    public String discordSent = "§aTop sent to Discord.";
    public String discordFailed = "§cFailed to send to Discord (check URL and server log).";
    public String discordNotConfigured = "§cDiscord webhook not configured (use /adminplaytime discord set <url>).";
    public String discordUrlSet = "§aDiscord webhook set and saved.";
    public String discordTestMessage = "✅ Playtime webhook connected! The server will post the top here.";
    public String discordStatusHeader = "§6===== Discord Playtime =====";

    // --- internal state (don't touch by hand) ---
    /** ID of the Discord message with the current top, to EDIT it instead of posting new ones each time. */
    public String discordTopMessageId = "";
    /** Last ISO week (e.g. "2026-W24") in which it was sent, to send at most once a week. */
    public String discordLastSentWeek = "";

    public static PlaytimeConfig load() {
        PlaytimeConfig config = new PlaytimeConfig();
        try {
            if (Files.notExists(CONFIG_PATH)) {
                // A missing file is written out with the defaults and none of the checks below
                // run.
                config.save(); // writes the file with the defaults so it's easy to edit
                return config;
            }
            String json = Files.readString(CONFIG_PATH);
            // Gson builds the object through the no-arg constructor, so keys absent from the file
            // keep the values declared here.
            PlaytimeConfig loaded = GSON.fromJson(json, PlaytimeConfig.class);
            // An empty file parses to null, and the defaults are kept.
            if (loaded != null) {
                config = loaded;
            }
            // Basic validation so a wrong config doesn't break the command.
            if (config.entriesPerPage < 1 || config.entriesPerPage > 50) {
                config.entriesPerPage = 10;
            }
            if (config.resetPermissionLevel < 0 || config.resetPermissionLevel > 4) {
                config.resetPermissionLevel = 4;
            }
            if (config.adminBasePermissionLevel < 0 || config.adminBasePermissionLevel > 4) {
                config.adminBasePermissionLevel = 4;
            }
            // 0 is valid and disables the cache. Anything above 60 resets to 5.
            if (config.leaderboardRefreshMinutes < 0 || config.leaderboardRefreshMinutes > 60) {
                config.leaderboardRefreshMinutes = 5;
            }
            if (config.configPermissionLevel < 0 || config.configPermissionLevel > 4) {
                config.configPermissionLevel = 4;
            }
            if (config.discordCommandPermissionLevel < 0 || config.discordCommandPermissionLevel > 4) {
                config.discordCommandPermissionLevel = 4;
            }
            if (config.discordTopEntries < 1 || config.discordTopEntries > 25) {
                config.discordTopEntries = 10;
            }
            if (config.discordWeeklyTopHour < 0 || config.discordWeeklyTopHour > 23) {
                config.discordWeeklyTopHour = 9;
            }
            try {
                // The same parse weeklyCheck uses. A null day also throws here and resets to
                // MONDAY.
                DayOfWeek.valueOf(config.discordWeeklyTopDay.toUpperCase());
            } catch (Exception e) {
                config.discordWeeklyTopDay = "MONDAY";
            }
            // Backward compatibility: if the mode is off but the old weekly flag
            // is set, translate it to discordAutoMode.
            if (config.discordWeeklyTopEnabled && "off".equalsIgnoreCase(config.discordAutoMode)) {
                config.discordAutoMode = "weekly";
            }
            // Stored normalized, e.g. "Yes" is saved as "weekly" and "daily" as "off".
            config.discordAutoMode = normalizeAutoMode(config.discordAutoMode);
            if (config.discordAutoIntervalMinutes < 5 || config.discordAutoIntervalMinutes > 10080) {
                config.discordAutoIntervalMinutes = 360;
            }
            // Rewrites the file with every field and the corrected values.
            config.save(); // keeps the file complete if fields are missing from it
        } catch (IOException | JsonSyntaxException e) {
            // On a read or parse error the defaults are returned and the file is not rewritten, so
            // the broken file stays for hand fixing.
            PlaytimeMod.LOGGER.warn("[playtime] Invalid config, using defaults: {}", e.getMessage());
        }
        return config;
    }

    public void save() {
        try {
            // Creates the config directory if it is missing. The whole file is overwritten each
            // time.
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject obj = GSON.toJsonTree(this).getAsJsonObject();
            Files.writeString(CONFIG_PATH, GSON.toJson(obj));
        } catch (IOException e) {
            // Only logged. The in-memory config keeps its changes.
            PlaytimeMod.LOGGER.error("[playtime] Cannot save config: {}", e.getMessage());
        }
    }

    /** Normalizes the auto mode to "off", "weekly" or "interval"; by default "off". */
    public static String normalizeAutoMode(String v) {
        // Case and surrounding whitespace are ignored. "on", "true", "yes" and "1" mean weekly,
        // and null or anything unrecognised means off.
        if (v == null) return "off";
        switch (v.trim().toLowerCase()) {
            case "weekly", "on", "true", "yes", "1" -> { return "weekly"; }
            case "interval" -> { return "interval"; }
            default -> { return "off"; }
        }
    }
}
