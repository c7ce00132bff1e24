// Stand-in for Discord's webhook API (Discord can't be reached from here): a small working replacement
// on 127.0.0.1 that keeps the messages in memory and prints each one it stores or edits.
package discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * POST /api/webhooks/{id}/{token} stores a new message (answered with the message as JSON under
 * ?wait=true, else 204); PATCH /api/webhooks/{id}/{token}/messages/{messageId} edits a stored one
 * (404 when unknown). Empty content is refused with 400, as Discord does.
 * Usage: DiscordWebhookServer [port] (default 8790).
 */
public final class DiscordWebhookServer {
    private final HttpServer http;
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    /** Message ids are unique across restarts, like Discord's: milliseconds since 2015 shifted left by 22 bits. */
    private final AtomicLong nextId = new AtomicLong((System.currentTimeMillis() - 1_420_070_400_000L) << 22);
    private final Consumer<String> log;

    public DiscordWebhookServer(int port, Consumer<String> log) throws IOException {
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/webhooks/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        DiscordWebhookServer server = new DiscordWebhookServer(args.length > 0 ? Integer.parseInt(args[0]) : 8790,
                System.out::println);
        System.out.println("Discord webhook replacement listening. Webhook URL: " + server.webhookUrl());
    }

    /** The URL to give to the mod (any webhook id and token are accepted). */
    public String webhookUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/webhooks/100000000000000001/local-token";
    }

    /** Stored messages: id → content. */
    public Map<String, String> messages() {
        return messages;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // "", "api", "webhooks", id, token [, "messages", messageId]
            boolean post = parts.length == 5 && exchange.getRequestMethod().equals("POST");
            boolean patch = parts.length == 7 && parts[5].equals("messages") && exchange.getRequestMethod().equals("PATCH");
            if (!post && !patch) {
                answer(exchange, 404, error("Unknown Webhook", 10015));
                return;
            }
            // No length limit here; Discord refuses content over 2000 characters.
            String content = content(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only content counts here; Discord also accepts a message with embeds, files or
            // components and no content.
            if (content.isEmpty()) {
                answer(exchange, 400, error("Cannot send an empty message", 50006));
                return;
            }
            String id;
            if (post) {
                id = String.valueOf(nextId.getAndIncrement());
                log.accept("[discord] new message " + id + ":\n" + content);
            } else {
                id = parts[6];
                if (!messages.containsKey(id)) {
                    answer(exchange, 404, error("Unknown Message", 10008));
                    return;
                }
                log.accept("[discord] message " + id + " edited:\n" + content);
            }
            messages.put(id, content);
            String query = exchange.getRequestURI().getQuery();
            if (post && (query == null || !query.contains("wait=true"))) {
                answer(exchange, 204, null);
                return;
            }
            // Only id and content; Discord answers with a full message object.
            JsonObject message = new JsonObject();
            message.addProperty("id", id);
            message.addProperty("content", content);
            answer(exchange, 200, message);
        }
    }

    private static String content(String body) {
        try {
            JsonElement content = JsonParser.parseString(body).getAsJsonObject().get("content");
            return content == null || content.isJsonNull() ? "" : content.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
