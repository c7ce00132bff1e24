package com.cyvotia.playtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Boots the mod as the stand-in console does (from fabric.mod.json, once per JVM: its listeners are
 * static), on a fresh game directory and server for each test, and types console lines into it.
 */
abstract class BootedServer {
    /**
     * Shared by every test; boot() clears what the tests write into it.
     */
    static final Path GAME_DIR = FabricLoader.getInstance().getGameDir();
    private static boolean modLoaded;

    MinecraftServer server;
    final List<String> out = new ArrayList<>();

    @BeforeEach
    void boot() throws Exception {
        // Removes the last test's config, world and name cache so that no result carries over.
        for (String name : List.of("config", "world", "usercache.json")) delete(GAME_DIR.resolve(name));
        // The mod is loaded only once per JVM. Later tests only re-read the config.
        if (modLoaded) {
            PlaytimeMod.reloadConfig();
        } else {
            Main.loadMods();
            modLoaded = true;
        }
        server = new MinecraftServer(GAME_DIR);
        server.start();
        // Fills the top cache from this test's fresh world before any command runs.
        PlaytimeCache.refresh(server);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Types a console line; returns what came back, one message a line. */
    String type(String line) {
        // Cleared per line so that each call returns only its own replies. awaitOutput keeps
        // reading the same list.
        out.clear();
        Main.console(server, line, out::add);
        return String.join("\n", out);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Ticks the server until an asynchronous answer shows up in the output. */
    String awaitOutput(String expected) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms, about 10 s. If the answer never comes, the output so
        // far is returned and the caller's assert fails on it.
        for (int i = 0; i < 500 && !out.contains(expected); i++) {
            server.tick();
            Thread.sleep(20);
        }
        return String.join("\n", out);
    }

    static void delete(Path path) throws IOException {
        if (Files.notExists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order deletes files before the folders that hold them.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
