// Stand-in for the Minecraft server's start and console, with Fabric Loader's part of loading mods
// (neither is served by any registry here): just the host's part, so that the mod runs as on a server.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Console lines: any command (as the console, level 4); {@code join <name> [level]};
 * {@code leave <name>}; {@code as <name> <command>}; {@code complete <partial command>}; {@code stop}.
 */
public final class Main {
    private Main() {}

    /**
     * Unlike Minecraft's Main, this takes no options and reads neither server.properties nor
     * eula.txt before the server starts.
     */
    public static void main(String[] args) throws Exception {
        loadMods();
        MinecraftServer server = new MinecraftServer(FabricLoader.getInstance().getGameDir());
        server.start();
        Thread serverThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                long start = System.nanoTime();
                server.tick();
                long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
                try {
                    if (sleep > 0) Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        serverThread.setDaemon(true);
        serverThread.start();
        System.out.println("Done! Type join <name> [level], leave <name>, as <name> <command>, complete <command>, a command, or stop.");

        Consumer<String> console = line -> System.out.println(line.replaceAll("§.", ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String typed = line;
            if (!typed.isBlank()) server.execute(() -> console(server, typed, console));
        }
        CountDownLatch stopped = new CountDownLatch(1);
        server.execute(() -> {
            server.stop();
            stopped.countDown();
        });
        stopped.await();
        System.out.println("Stopped: statistics saved.");
        System.exit(0);
    }

    /** Creates each "main" entrypoint named by the fabric.mod.json files on the class path and initializes it. */
    public static void loadMods() throws Exception {
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream stream = url.openStream()) {
                mod = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            JsonArray main = entrypoints == null ? null : entrypoints.getAsJsonArray("main");
            // Fabric Loader also accepts an entrypoint given as an object with a value field, or a
            // static field or method named as Class::member, and runs entrypoints only after it
            // has found every mod; this stub only instantiates a class named by a plain string,
            // one mod at a time.
            for (JsonElement entry : main == null ? new JsonArray() : main) {
                ((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
            System.out.println("Loaded mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
        }
    }

    /** Runs one console line on the server thread; what comes back goes to {@code out}. */
    public static void console(MinecraftServer server, String line, Consumer<String> out) {
        String[] words = line.trim().split(" +", 3);
        ServerPlayer named = words.length > 1 ? server.getPlayerList().getPlayerByName(words[1]) : null;
        // The join, leave, as and complete lines exist only in this stub; a dedicated server's
        // console hands every line to the command dispatcher.
        switch (words[0]) {
            case "join" -> {
                if (named != null) {
                    out.accept(named.getGameProfile().name() + " is already online");
                    return;
                }
                String name = words[1];
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                int level = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                server.getPlayerList().placeNewPlayer(new ServerPlayer(server, new GameProfile(uuid, name), level));
                rememberName(name, uuid);
                out.accept(name + " joined the game");
            }
            case "leave" -> {
                if (named == null) {
                    out.accept("No player online with that name");
                    return;
                }
                server.getPlayerList().remove(named);
                out.accept(named.getGameProfile().name() + " left the game");
            }
            case "as" -> {
                if (named == null || words.length < 3) {
                    out.accept("Usage: as <online player> <command>");
                    return;
                }
                String name = named.getGameProfile().name();
                run(server, new CommandSourceStack(server, named, named.permissionLevel(),
                        message -> out.accept("[to " + name + "] " + message)), words[2]);
            }
            case "complete" -> out.accept("Completions: " + String.join(", ", server.getDispatcher()
                    .getCompletionSuggestions(line.stripLeading().substring("complete".length()).stripLeading(), consoleSource(server, out))));
            default -> run(server, consoleSource(server, out), line.trim());
        }
    }

    private static CommandSourceStack consoleSource(MinecraftServer server, Consumer<String> out) {
        return new CommandSourceStack(server, null, 4, out);
    }

    private static void run(MinecraftServer server, CommandSourceStack source, String command) {
        // For a syntax error Minecraft sends the message and then the line up to the fault, ending
        // in <--[HERE]; for other errors it says that an unexpected error occurred trying to
        // execute that command. This stub sends only the message, or the exception itself.
        try {
            server.getDispatcher().execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred: " + e));
        }
    }

    /** Writes the player's name to the server's name cache, usercache.json in the game directory. */
    private static void rememberName(String name, UUID uuid) {
        try {
            Path file = FabricLoader.getInstance().getGameDir().resolve("usercache.json");
            JsonArray entries = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
            JsonArray updated = new JsonArray();
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("uuid", uuid.toString());
            entry.addProperty("expiresOn", ZonedDateTime.now().plusMonths(1)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")));
            updated.add(entry);
            for (JsonElement e : entries) {
                if (!e.getAsJsonObject().get("uuid").getAsString().equals(uuid.toString())) updated.add(e);
            }
            Files.writeString(file, updated.toString());
        } catch (Exception e) {
            System.out.println("usercache.json not written: " + e.getMessage());
        }
    }
}
