/*
 * Drives the adminplaytime discord commands through the console against a DiscordWebhookServer
 * made fresh for each test. It then checks the console replies, the messages that server holds by
 * id, and the config fields and config/playtime.json that the commands change. Sending is
 * asynchronous, so the tests call awaitOutput, which ticks the server until the awaited reply
 * appears, before they read any results. JUnit runs the inherited boot before startDiscord and
 * runs stopDiscord before stopServer, so every test has a running server and webhook together.
 */
package com.cyvotia.playtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import discord.DiscordWebhookServer;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscordWebhookTest extends BootedServer {
    private DiscordWebhookServer discord;

    @BeforeEach
    void startDiscord() throws Exception {
        discord = new DiscordWebhookServer(0, line -> {});
    }

    @AfterEach
    void stopDiscord() {
        discord.stop();
    }

    private PlaytimeConfig config() {
        return PlaytimeMod.getConfig();
    }

    @Test
    void setAcceptsOnlyHttpUrlsAndSavesThem() throws Exception {
        // An ftp URL is refused, while the webhook server's own URL is accepted, answered with
        // discordUrlSet and saved to config/playtime.json.
        assertEquals("§cInvalid value for discordWebhookUrl (expected: URL https://...).", type("adminplaytime discord set ftp://x"));
        assertEquals(config().discordUrlSet, type("adminplaytime discord set " + discord.webhookUrl()));
        assertTrue(Files.readString(GAME_DIR.resolve("config/playtime.json")).contains(discord.webhookUrl()));
    }

    @Test
    void testPostsTheTestMessageAndReportsAFailure() throws Exception {
        type("adminplaytime discord set " + discord.webhookUrl());
        type("adminplaytime discord test");
        // The replies must come in this order, with discordSending first and discordSent last, and
        // the server must hold exactly one message: the configured test text.
        assertEquals(List.of(config().discordSending, config().discordSent), List.of(awaitOutput(config().discordSent).split("\n")));
        assertEquals(List.of(config().discordTestMessage), List.copyOf(discord.messages().values()));

        // With an empty test message the send is expected to fail, so discordFailed must be the
        // last reply.
        config().discordTestMessage = "";
        type("adminplaytime discord test");
        assertTrue(awaitOutput(config().discordFailed).endsWith(config().discordFailed));
    }

    @Test
    void topPostsThenEditsTheSameMessageAndFallsBackToANewPost() throws Exception {
        assertEquals(config().discordNotConfigured, type("adminplaytime discord top"));
        type("adminplaytime discord set " + discord.webhookUrl());
        type("join Alice");
        // Twenty ticks are 20 / 20 = 1 second, which formatTicks writes as "0m 1s" in the expected
        // top text.
        tick(20);
        type("adminplaytime discord top");
        awaitOutput(config().discordSent);
        String id = config().discordTopMessageId;
        assertEquals("**Playtime Top**\n#1 **Alice** — 0m 1s", discord.messages().get(id));

        tick(20);
        // The bare discord command is expected to edit the message under the stored id. The id
        // stays the same, the server still holds one message, and Alice's 40 ticks now read "0m
        // 2s".
        type("adminplaytime discord");
        awaitOutput(config().discordSent);
        assertEquals(id, config().discordTopMessageId);
        assertEquals(1, discord.messages().size());
        assertEquals("**Playtime Top**\n#1 **Alice** — 0m 2s", discord.messages().get(id));

        // The new server does not hold the old id, so the next top is expected to post anew, and
        // the key of its only message must become the stored id.
        discord.stop();
        discord = new DiscordWebhookServer(0, line -> {});
        type("adminplaytime discord set " + discord.webhookUrl());
        type("adminplaytime discord top");
        awaitOutput(config().discordSent);
        assertEquals(List.copyOf(discord.messages().keySet()), List.of(config().discordTopMessageId));
        assertNotEquals(id, config().discordTopMessageId);
    }

    @Test
    void statusAutoAndEveryShowAndChangeTheSchedule() throws Exception {
        String status = type("adminplaytime discord status");
        assertTrue(status.contains("§7Webhook: §cnot set") && status.contains("§cOFF") && status.contains("new message on next send"), status);

        assertEquals("§cInvalid value for auto (expected: weekly/interval/off).", type("adminplaytime discord auto sometimes"));
        type("adminplaytime discord auto on");
        assertEquals("weekly", config().discordAutoMode);
        // every needs at least 5 minutes, so 3 is refused with the argument parser's message; 10
        // switches the mode to interval and is saved.
        assertEquals("Number must be at least 5, found 3", type("adminplaytime discord every 3"));
        type("adminplaytime discord every 10");
        assertEquals("interval", config().discordAutoMode);
        assertTrue(Files.readString(GAME_DIR.resolve("config/playtime.json")).contains("\"discordAutoIntervalMinutes\": 10"));

        type("adminplaytime discord set " + discord.webhookUrl());
        // A stored message id alone is enough to turn the status line to "edit existing message".
        config().discordTopMessageId = "42";
        status = type("adminplaytime discord status");
        assertTrue(status.contains("§aset") && status.contains("§aINTERVAL §7(every 10 min)")
                && status.contains("§aedit existing message"), status);
    }

    /** Waits about 90 seconds: the scheduler's first check comes one minute after SERVER_STARTED. */
    @Test
    void schedulerSendsTheTopByItselfAndStopsWithTheServer() throws Exception {
        long started = System.currentTimeMillis();
        type("adminplaytime discord set " + discord.webhookUrl());
        type("adminplaytime discord every 5");
        Thread.sleep(30_000);
        server.stop();      // the first scheduler must not send at 60 s
        server.start();     // the new one checks at 90 s
        // Ticks until a message arrives or 120 s have passed; the restarted scheduler's first
        // check should land near 30 + 60 = 90 s.
        while (discord.messages().isEmpty() && System.currentTimeMillis() - started < 120_000) {
            server.tick();
            Thread.sleep(50);
        }
        // The floor of 89 s rather than 90 s allows for the server having started just before the
        // mark; a message near 60 s would come from the stopped scheduler.
        assertTrue(System.currentTimeMillis() - started >= 89_000, "sent by the stopped scheduler");
        assertEquals(1, discord.messages().size());
        // Polls for up to 100 × 20 ms = 2 s, because the test does not assume these fields are
        // filled by the time the message shows up.
        for (int i = 0; i < 100 && config().discordLastSentWeek.isEmpty(); i++) Thread.sleep(20);
        assertEquals(config().discordTopMessageId, discord.messages().keySet().iterator().next());
        assertTrue(config().discordLastSentEpoch > 0 && config().discordLastSentWeek.contains("-W"));
    }
}
