package com.cyvotia.playtime;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.IsoFields;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

/**
 * Sends and periodically updates the {@link PlaytimeCache} top on a Discord
 * webhook. The update mode is set in the config:
 * <ul>
 *   <li>{@code weekly}: once a week, on the day and hour of {@code discordWeeklyTopDay}
 *       (full English day name, e.g. MONDAY) and {@code discordWeeklyTopHour} (o'clock).</li>
 *   <li>{@code interval}: every N minutes ({@code discordAutoIntervalMinutes}).</li>
 *   <li>{@code off}: manual only.</li>
 * </ul>
 *
 * <p>Every top send does a POST with {@code ?wait=true} to obtain the message id and
 * remembers it in the config: the next send <b>edits</b> that message with a PATCH
 * instead of posting a new one each time. If editing fails (message deleted, wrong
 * webhook) it falls back to a new send and saves the new id. The scheduler runs
 * every 5 minutes and acts depending on the mode and the elapsed time.
 */
public final class DiscordWebhook {
    private DiscordWebhook() {}

    /**
     * One client is shared by every request instead of being built per send.
     */
    private static final Gson GSON = new Gson();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Only one scheduler exists at a time, because startWeeklyScheduler stops the previous one
     * before creating another.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Volatile because start/stop write it and the scheduler thread reads it. Null means no server
     * is running, and autoCheck then does nothing.
     */
    private static volatile MinecraftServer currentServer;

    /** Builds the "top" text to send to Discord. */
    public static String buildTopMessage(MinecraftServer server, PlaytimeConfig config) {
        List<PlaytimeUtils.Entry> ranked = PlaytimeCache.get(server);
        // Clamped to 1..25 whatever the config holds, e.g. 0 shows 1 entry and 40 shows 25.
        int n = Math.max(1, Math.min(25, config.discordTopEntries));

        // The header content is always the first line, even when the ranking is empty.
        StringBuilder sb = new StringBuilder(stripColors(config.discordMessageContent));

        if (ranked.isEmpty()) {
            sb.append('\n').append(stripColors(config.topEmpty));
            return sb.toString();
        }

        // With fewer ranked players than n, all of them are shown. Ranks are 1-based.
        int end = Math.min(n, ranked.size());
        for (int i = 0; i < end; i++) {
            PlaytimeUtils.Entry e = ranked.get(i);
            // Codes are stripped after substitution, so codes in the template and in the
            // substituted values are both removed.
            sb.append('\n').append(stripColors(config.discordTopEntry
                    .replace("{rank}", String.valueOf(i + 1))
                    .replace("{player}", e.name())
                    .replace("{time}", PlaytimeUtils.formatTicks(e.ticks(), config.showSeconds))));
        }
        return sb.toString();
    }

    /** Removes Minecraft formatting codes (§x) so they don't show up literally in Discord. */
    private static String stripColors(String s) {
        // Removes each § together with the one character after it. Null becomes an empty string so
        // a missing template doesn't break the message.
        return s == null ? "" : s.replaceAll("§.", "");
    }

    /** Simple asynchronous sending of a new message. */
    public static CompletableFuture<Boolean> sendAsync(String webhookUrl, String content) {
        // True only when Discord returned a message id. A 2xx reply without a readable id counts
        // as failure.
        return CompletableFuture.supplyAsync(() -> sendNew(webhookUrl, truncate(content)).isPresent());
    }

    /**
     * Sends the top: if {@code existingMessageId} is not null or blank it tries to
     * **edit** that message (PATCH); if it fails it posts a new one. Returns
     * the id of the message that now holds the top (to be saved in the config),
     * or empty if everything failed. Runs asynchronously.
     */
    public static CompletableFuture<Optional<String>> sendTopAsync(String webhookUrl, String content,
                                                                   String existingMessageId) {
        return CompletableFuture.supplyAsync(() -> {
            // Truncated once, so the edit and the fallback post carry the same text.
            String safe = truncate(content);
            if (existingMessageId != null && !existingMessageId.isBlank()) {
                String edited = editMessage(webhookUrl, existingMessageId.trim(), safe);
                // An edit keeps the same id, so the saved id doesn't change.
                if (edited != null) return Optional.of(edited);
                PlaytimeMod.LOGGER.info("[playtime] Discord message edit failed, sending a new message.");
            }
            // Reached with no id or after a failed edit. Any old message is left as it is, and the
            // caller must store the new id.
            return sendNew(webhookUrl, safe);
        });
    }

    /** Posts a NEW message (with ?wait=true to get the id). */
    private static Optional<String> sendNew(String webhookUrl, String content) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("content", content);
            // With wait=true Discord replies with the created message object. Without it the reply
            // has no body and no id can be read.
            String url = withWait(webhookUrl);

            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .build();
            // Blocking call. It only runs inside the supplyAsync lambdas above, never on the
            // server thread.
            HttpResponse<String> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofString());

            // Any non-2xx answer, rate limits included, is a failure. The body is logged for
            // diagnosis.
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                PlaytimeMod.LOGGER.warn("[playtime] Discord answered {}: {}", res.statusCode(), res.body());
                return Optional.empty();
            }
            return extractId(res.body());
        } catch (Exception e) {
            PlaytimeMod.LOGGER.warn("[playtime] Discord webhook send failed: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /** Edits an existing message (PATCH /messages/{id}). Returns the id if it worked, otherwise null. */
    private static String editMessage(String webhookUrl, String messageId, String content) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("content", content);
            String url = webhookUrl + "/messages/" + messageId;

            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .build();
            HttpResponse<String> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofString());

            // Returns the id that was passed in, not one read from the reply.
            if (res.statusCode() >= 200 && res.statusCode() < 300) return messageId;
            // Debug level only, since the caller logs the fallback at info.
            PlaytimeMod.LOGGER.debug("[playtime] Discord edit answered {}: {}", res.statusCode(), res.body());
            return null;
        } catch (Exception e) {
            PlaytimeMod.LOGGER.debug("[playtime] Discord webhook edit failed: {}", e.getMessage());
            return null;
        }
    }

    /** Adds ?wait=true to the webhook URL (respecting any existing parameters). */
    private static String withWait(String webhookUrl) {
        // e.g. ".../token" becomes ".../token?wait=true" and ".../token?a=1" becomes
        // ".../token?a=1&wait=true".
        return webhookUrl.contains("?") ? webhookUrl + "&wait=true" : webhookUrl + "?wait=true";
    }

    private static String truncate(String content) {
        // At most 1900 characters plus "...", 1903 in total, which stays below Discord's
        // 2000-character message limit.
        return content.length() > 1900 ? content.substring(0, 1900) + "..." : content;
    }

    /** Extracts the "id" field from the webhook response. */
    private static Optional<String> extractId(String responseBody) {
        try {
            // A body that isn't a JSON object throws and ends as empty, the same as a missing or
            // null "id".
            JsonElement el = JsonParser.parseString(responseBody).getAsJsonObject().get("id");
            if (el != null && !el.isJsonNull()) return Optional.of(el.getAsString());
        } catch (Exception e) {
            PlaytimeMod.LOGGER.debug("[playtime] Discord message ID not parsed: {}", e.getMessage());
        }
        return Optional.empty();
    }

    /** Starts the scheduler that checks, every 5 minutes, whether it's time to update the top. */
    public static void startWeeklyScheduler(MinecraftServer server) {
        // Stopping first keeps a single scheduler if the server starts again in the same process.
        stopWeeklyScheduler();
        currentServer = server;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "playtime-discord");
            // Daemon, so this thread cannot keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The first check runs one minute after start, then every 5 minutes. The configured hour
        // or interval is only noticed at these checks.
        scheduler.scheduleAtFixedRate(DiscordWebhook::autoCheck, 1, 5, TimeUnit.MINUTES);
    }

    public static void stopWeeklyScheduler() {
        // Cleared before shutdown, so a check already running sees no server and returns.
        currentServer = null;
        if (scheduler != null) {
            // Interrupts a check in progress. Work already handed to the server thread or the
            // common pool is not cancelled.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** Checks the configured mode and, if the time came, sends/updates the top. */
    private static void autoCheck() {
        // Everything is caught here because an exception escaping a scheduleAtFixedRate task
        // cancels all later runs.
        try {
            PlaytimeConfig config = PlaytimeMod.getConfig();
            MinecraftServer server = currentServer;
            if (config == null || server == null) return;
            if (config.discordWebhookUrl == null || config.discordWebhookUrl.isBlank()) return;

            // Mode = discordAutoMode, but with backward compatibility: if it's off but
            // the old discordWeeklyTopEnabled is true, treat it as "weekly".
            String mode = PlaytimeConfig.normalizeAutoMode(config.discordAutoMode);
            // The legacy flag turns "off" into "weekly" here too, matching load().
            if ("off".equals(mode) && config.discordWeeklyTopEnabled) mode = "weekly";
            if ("off".equals(mode)) return;

            if ("interval".equals(mode)) {
                // 10080 minutes is one week. Because checks run every 5 minutes, the real period
                // rounds up to the next check, e.g. 7 minutes sends about every 10.
                int minutes = Math.max(5, Math.min(10080, config.discordAutoIntervalMinutes));
                long now = System.currentTimeMillis();
                // An epoch of 0 means nothing was sent yet, so the first check sends at once. 360
                // minutes waits 21,600,000 ms.
                if (config.discordLastSentEpoch > 0
                        && (now - config.discordLastSentEpoch) < minutes * 60_000L) return;
                sendTopNow(server, "interval (" + minutes + " min)");
                return;
            }

            // "weekly": check the configured day and hour.
            weeklyCheck(server, config);
        } catch (Exception e) {
            PlaytimeMod.LOGGER.debug("[playtime] autoCheck: {}", e.getMessage());
        }
    }

    /** Checks the weekly schedule ({@code discordWeeklyTopDay} + {@code discordWeeklyTopHour}). */
    private static void weeklyCheck(MinecraftServer server, PlaytimeConfig config) {
        try {
            // Day and hour use the JVM's default time zone.
            LocalDate today = LocalDate.now();
            DayOfWeek configured;
            try {
                configured = DayOfWeek.valueOf(config.discordWeeklyTopDay.toUpperCase());
            } catch (Exception e) {
                return; // invalid day in config
            }
            if (today.getDayOfWeek() != configured) return;

            // Every check inside that hour matches, about twelve of them. The week key lets only a
            // successful send count. If no check lands in that hour, that week gets no send.
            if (LocalTime.now().getHour() != config.discordWeeklyTopHour) return;

            // Uses the ISO week-based year, so late-December days in week 1 carry the next year.
            // The week number isn't zero-padded, e.g. "-W5".
            String weekKey = today.get(IsoFields.WEEK_BASED_YEAR)
                    + "-W" + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            if (weekKey.equals(config.discordLastSentWeek)) return; // already sent this week

            sendTopNow(server, "weekly");
        } catch (Exception e) {
            PlaytimeMod.LOGGER.debug("[playtime] weeklyCheck: {}", e.getMessage());
        }
    }

    /** Builds the top on the server thread and sends/edits it, then saves the id and the week. */
    private static void sendTopNow(MinecraftServer server, String kind) {
        // The key is taken when the check fires, so the saved week is the one weeklyCheck compared
        // even if the send finishes later.
        final LocalDate today = LocalDate.now();
        final String weekKey = today.get(IsoFields.WEEK_BASED_YEAR)
                + "-W" + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        // The ranking reads the player list and stats, so it is built on the server thread. The
        // HTTP request then runs off that thread.
        server.execute(() -> {
            try {
                String message = buildTopMessage(server, PlaytimeMod.getConfig());
                // Re-read rather than captured, since reloadConfig may have replaced the instance.
                PlaytimeConfig live = PlaytimeMod.getConfig();
                sendTopAsync(live.discordWebhookUrl, message, live.discordTopMessageId)
                        .thenAccept(idOpt -> {
                            // On failure nothing is saved. The next check retries: interval mode
                            // at once, weekly mode again within the same hour.
                            if (idOpt.isPresent()) {
                                PlaytimeConfig c = PlaytimeMod.getConfig();
                                // Saved for every kind of send, so a weekly send also restarts the
                                // interval timer.
                                c.discordTopMessageId = idOpt.get();
                                c.discordLastSentWeek = weekKey;
                                c.discordLastSentEpoch = System.currentTimeMillis();
                                c.save();
                                PlaytimeMod.LOGGER.info("[playtime] {} top updated on Discord.", kind);
                            }
                        });
            } catch (Exception e) {
                PlaytimeMod.LOGGER.warn("[playtime] Error sending {} top: {}", kind, e.getMessage());
            }
        });
    }
}
