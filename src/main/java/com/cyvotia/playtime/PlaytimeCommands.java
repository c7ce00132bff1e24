/*
 * Registers the /playtime, /playtimetop and /adminplaytime command trees with Brigadier and
 * implements their handlers: reporting a player's play-time stat, paging a ranked leaderboard,
 * resetting a player's stat, driving a Discord webhook and editing config values in-game. Handlers
 * and permission checks fetch the config through PlaytimeMod when they run, so edits and reloads
 * take effect on the next command without registering again. Config editing goes through a key
 * table of getter/setter pairs that is rebuilt on each use. A setter returns null on success or an
 * expected-type string that becomes the error text, and only a successful change is followed by
 * save(). Discord sends finish asynchronously and hop back onto the server thread through
 * server.execute before they touch the config or reply.
 */
package com.cyvotia.playtime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Brigadier commands: /playtime, /playtimetop and /adminplaytime (team subtree).
 * Most texts come from PlaytimeConfig → edit the messages in-game via
 * /adminplaytime config.
 */
public final class PlaytimeCommands {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private PlaytimeCommands() {}

    /** Minecraft permission levels (0-4) → permission objects. */
    private static Predicate<CommandSourceStack> requireLevel(IntSupplier levelSupplier) {
        // The supplier is read each time the predicate is tested rather than once at registration,
        // so a level changed with config set applies to the next check.
        return src -> {
            // Clamps the configured level into 0-4 before mapping it. For example, 7 becomes 4 and
            // maps to LEVEL_OWNERS, and -2 becomes 0 and maps to LEVEL_ALL.
            PermissionCheck check = switch (Math.max(0, Math.min(4, levelSupplier.getAsInt()))) {
                case 0 -> Commands.LEVEL_ALL;
                case 1 -> Commands.LEVEL_MODERATORS;
                case 2 -> Commands.LEVEL_GAMEMASTERS;
                case 3 -> Commands.LEVEL_ADMINS;
                default -> Commands.LEVEL_OWNERS;
            };
            return Commands.hasPermission(check).test(src);
        };
    }

    /**
     * Must be called during mod setup. It only adds a listener, and the trees are built when
     * Fabric fires the registration event for a dispatcher.
     */
    public static void register() {
        // Under /adminplaytime each child node has its own requires on top of the base one. A
        // sender has to pass the base level to reach the node at all, and then the child's level.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The player argument accepts any single word, not just the online names that are
            // suggested, and showOther resolves it.
            dispatcher.register(
                Commands.literal("playtime")
                    .executes(PlaytimeCommands::showSelf)
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlaytimeCommands::suggestOnlinePlayers)
                        .executes(PlaytimeCommands::showOther)));

            // integer(1) makes the parser reject page 0 and negative pages. showTop clamps pages
            // past the end down to the last page.
            dispatcher.register(
                Commands.literal("playtimetop")
                    .executes(ctx -> showTop(ctx, 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> showTop(ctx, IntegerArgumentType.getInteger(ctx, "page")))));

            // ── team subtree under /adminplaytime ─────────────────────────────
            dispatcher.register(
                Commands.literal("adminplaytime")
                    .requires(requireLevel(() -> PlaytimeMod.getConfig().adminBasePermissionLevel))
                    .executes(PlaytimeCommands::adminHelp)

                    // adminplaytime reset <player>
                    .then(Commands.literal("reset")
                        .requires(requireLevel(() -> PlaytimeMod.getConfig().resetPermissionLevel))
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests(PlaytimeCommands::suggestOnlinePlayers)
                            .executes(PlaytimeCommands::resetPlaytime)))

                    // adminplaytime discord ...
                    .then(Commands.literal("discord")
                        .requires(requireLevel(() -> PlaytimeMod.getConfig().discordCommandPermissionLevel))
                        .executes(PlaytimeCommands::sendTopToDiscord)                                 // bare = send top
                        .then(Commands.literal("top").executes(PlaytimeCommands::sendTopToDiscord))
                        .then(Commands.literal("test").executes(PlaytimeCommands::discordTest))
                        .then(Commands.literal("status").executes(PlaytimeCommands::discordStatus))
                        .then(Commands.literal("set")
                            .then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(PlaytimeCommands::discordSet)))
                        .then(Commands.literal("auto")
                            .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests(PlaytimeCommands::suggestAutoMode)
                                .executes(PlaytimeCommands::discordAuto)))
                        .then(Commands.literal("every")
                            .then(Commands.argument("minutes", IntegerArgumentType.integer(5, 10080))
                                .executes(PlaytimeCommands::discordEvery))))

                    // adminplaytime config ...
                    .then(Commands.literal("config")
                        .requires(requireLevel(() -> PlaytimeMod.getConfig().configPermissionLevel))
                        .then(Commands.literal("list")
                            .executes(PlaytimeCommands::configList))
                        .then(Commands.literal("reload")
                            .executes(PlaytimeCommands::configReload))
                        .then(Commands.literal("get")
                            .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(PlaytimeCommands::suggestConfigKeys)
                                .executes(PlaytimeCommands::configGet)))
                        .then(Commands.literal("set")
                            .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(PlaytimeCommands::suggestConfigKeys)
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                    .executes(PlaytimeCommands::configSet))))));
        });
    }

    // ── adminplaytime (alone) ────────────────────────────────────────────────
    private static int adminHelp(CommandContext<CommandSourceStack> ctx) {
        // The header and lines are config strings, so the help text can be changed with config
        // set.
        PlaytimeConfig config = PlaytimeMod.getConfig();
        ctx.getSource().sendSuccess(() -> Component.literal(config.messageAdminHelpHeader), false);
        // One chat message per list entry; if the list is empty, only the header is sent.
        for (String line : config.messageAdminHelpLines) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    // ── key registry (type and short description for config list) ───────────
    private record ConfigOption(String type, String desc,
                                Supplier<String> get,
                                Function<String, String> set) {}
    // returns null = ok; otherwise the expected type (error message)

    private static Map<String, ConfigOption> configOptions() {
        // Built fresh on every call. LinkedHashMap keeps insertion order, so config list and key
        // suggestions appear in the order written here. Each getter and setter calls
        // PlaytimeMod.getConfig() when invoked, so after a reload they act on the new config
        // object.
        Map<String, ConfigOption> m = new LinkedHashMap<>();
        // limits & permissions
        m.put("entriesPerPage", new ConfigOption("int 1-50", "entries per /playtimetop page",
            () -> String.valueOf(PlaytimeMod.getConfig().entriesPerPage),
            v -> setIntInRange(v, 1, 50, x -> PlaytimeMod.getConfig().entriesPerPage = x)));
        // Boolean options go through setBool, which accepts several spellings and reports "bool
        // (true/false)" otherwise.
        m.put("showSeconds", new ConfigOption("bool", "show seconds in time",
            () -> String.valueOf(PlaytimeMod.getConfig().showSeconds),
            v -> setBool(v, x -> PlaytimeMod.getConfig().showSeconds = x)));
        m.put("showOwnRankIfNotInTop", new ConfigOption("bool", "show your position when off-page",
            () -> String.valueOf(PlaytimeMod.getConfig().showOwnRankIfNotInTop),
            v -> setBool(v, x -> PlaytimeMod.getConfig().showOwnRankIfNotInTop = x)));
        // The permission keys use the same 0-4 range that requireLevel maps to Minecraft
        // permission levels.
        m.put("resetPermissionLevel", new ConfigOption("int 0-4", "who can use reset (0=all..4=owner)",
            () -> String.valueOf(PlaytimeMod.getConfig().resetPermissionLevel),
            v -> setIntInRange(v, 0, 4, x -> PlaytimeMod.getConfig().resetPermissionLevel = x)));
        m.put("configPermissionLevel", new ConfigOption("int 0-4", "who can edit the config",
            () -> String.valueOf(PlaytimeMod.getConfig().configPermissionLevel),
            v -> setIntInRange(v, 0, 4, x -> PlaytimeMod.getConfig().configPermissionLevel = x)));
        m.put("adminBasePermissionLevel", new ConfigOption("int 0-4", "who can use /adminplaytime",
            () -> String.valueOf(PlaytimeMod.getConfig().adminBasePermissionLevel),
            v -> setIntInRange(v, 0, 4, x -> PlaytimeMod.getConfig().adminBasePermissionLevel = x)));
        // Range 0-60. discordStatus treats 0 or less as a disabled cache.
        m.put("leaderboardRefreshMinutes", new ConfigOption("int 0-60", "top cache refresh in minutes (0=never)",
            () -> String.valueOf(PlaytimeMod.getConfig().leaderboardRefreshMinutes),
            v -> setIntInRange(v, 0, 60, x -> PlaytimeMod.getConfig().leaderboardRefreshMinutes = x)));
        // discord
        m.put("discordCommandPermissionLevel", new ConfigOption("int 0-4", "who can use discord send",
            () -> String.valueOf(PlaytimeMod.getConfig().discordCommandPermissionLevel),
            v -> setIntInRange(v, 0, 4, x -> PlaytimeMod.getConfig().discordCommandPermissionLevel = x)));
        m.put("discordWebhookUrl", new ConfigOption("string", "Discord webhook URL (empty=disabled)",
            () -> PlaytimeMod.getConfig().discordWebhookUrl,
            v -> { PlaytimeMod.getConfig().discordWebhookUrl = v.trim(); return null; }));
        // The type text here is only a label for config list; the setter never returns an error.
        m.put("discordAutoMode", new ConfigOption("weekly/interval/off", "auto-send mode",
            () -> PlaytimeMod.getConfig().discordAutoMode,
            v -> {
                // Whatever normalizeAutoMode returns is stored as the mode.
                String mode = PlaytimeConfig.normalizeAutoMode(v);
                PlaytimeMod.getConfig().discordAutoMode = mode;
                // Keeps the weekly flag in step with the mode. discordStatus reports weekly
                // whenever this flag is set and the mode is off, so clearing it here keeps the
                // status accurate.
                PlaytimeMod.getConfig().discordWeeklyTopEnabled = mode.equals("weekly");
                return null;
            }));
        // Same bounds as the discord every argument. 10080 minutes is 7 × 24 × 60, one week.
        m.put("discordAutoIntervalMinutes", new ConfigOption("int 5-10080", "every how many minutes (interval mode)",
            () -> String.valueOf(PlaytimeMod.getConfig().discordAutoIntervalMinutes),
            v -> setIntInRange(v, 5, 10080, x -> PlaytimeMod.getConfig().discordAutoIntervalMinutes = x)));
        m.put("discordWeeklyTopDay", new ConfigOption("MONDAY..SUNDAY", "auto-send day",
            () -> PlaytimeMod.getConfig().discordWeeklyTopDay,
            v -> {
                try {
                    // Input is trimmed and upper-cased, so " friday" becomes FRIDAY and the
                    // canonical enum name is stored. Something like "fri" makes valueOf throw, and
                    // the old day is kept.
                    DayOfWeek d = DayOfWeek.valueOf(v.trim().toUpperCase());
                    PlaytimeMod.getConfig().discordWeeklyTopDay = d.name();
                    return null;
                } catch (Exception e) { return "MONDAY..SUNDAY"; }
            }));
        // Hour of day, 0-23, shown by discordStatus as "<hour>:00".
        m.put("discordWeeklyTopHour", new ConfigOption("int 0-23", "auto-send hour",
            () -> String.valueOf(PlaytimeMod.getConfig().discordWeeklyTopHour),
            v -> setIntInRange(v, 0, 23, x -> PlaytimeMod.getConfig().discordWeeklyTopHour = x)));
        // Range 1-25 for the number of rows placed in the Discord top message.
        m.put("discordTopEntries", new ConfigOption("int 1-25", "top entries sent to Discord",
            () -> String.valueOf(PlaytimeMod.getConfig().discordTopEntries),
            v -> setIntInRange(v, 1, 25, x -> PlaytimeMod.getConfig().discordTopEntries = x)));
        // messages
        addString(m, "messageSelf", "own /playtime message", () -> PlaytimeMod.getConfig().messageSelf, v -> PlaytimeMod.getConfig().messageSelf = v);
        // Message templates are stored exactly as typed, including § colour codes. Placeholders
        // such as {player} or {time} are filled only where a handler calls replace, so a template
        // that leaves one out just omits that value.
        addString(m, "messageOther", "other player's /playtime message", () -> PlaytimeMod.getConfig().messageOther, v -> PlaytimeMod.getConfig().messageOther = v);
        addString(m, "messageNotFound", "player not found", () -> PlaytimeMod.getConfig().messageNotFound, v -> PlaytimeMod.getConfig().messageNotFound = v);
        addString(m, "messageMustBePlayer", "console command without nickname", () -> PlaytimeMod.getConfig().messageMustBePlayer, v -> PlaytimeMod.getConfig().messageMustBePlayer = v);
        addString(m, "messageReset", "reset confirmation", () -> PlaytimeMod.getConfig().messageReset, v -> PlaytimeMod.getConfig().messageReset = v);
        addString(m, "messageNoPermission", "missing permission", () -> PlaytimeMod.getConfig().messageNoPermission, v -> PlaytimeMod.getConfig().messageNoPermission = v);
        addString(m, "topHeader", "top header", () -> PlaytimeMod.getConfig().topHeader, v -> PlaytimeMod.getConfig().topHeader = v);
        addString(m, "topEntry", "top row", () -> PlaytimeMod.getConfig().topEntry, v -> PlaytimeMod.getConfig().topEntry = v);
        addString(m, "topFooter", "top footer", () -> PlaytimeMod.getConfig().topFooter, v -> PlaytimeMod.getConfig().topFooter = v);
        addString(m, "topOwnRank", "personal position row", () -> PlaytimeMod.getConfig().topOwnRank, v -> PlaytimeMod.getConfig().topOwnRank = v);
        addString(m, "topEmpty", "empty top", () -> PlaytimeMod.getConfig().topEmpty, v -> PlaytimeMod.getConfig().topEmpty = v);
        addString(m, "discordMessageContent", "Discord message title", () -> PlaytimeMod.getConfig().discordMessageContent, v -> PlaytimeMod.getConfig().discordMessageContent = v);
        addString(m, "discordTopEntry", "Discord top row", () -> PlaytimeMod.getConfig().discordTopEntry, v -> PlaytimeMod.getConfig().discordTopEntry = v);
        addString(m, "discordSending", "sending to Discord", () -> PlaytimeMod.getConfig().discordSending, v -> PlaytimeMod.getConfig().discordSending = v);
        addString(m, "discordSent", "sent to Discord", () -> PlaytimeMod.getConfig().discordSent, v -> PlaytimeMod.getConfig().discordSent = v);
        addString(m, "discordFailed", "Discord send failed", () -> PlaytimeMod.getConfig().discordFailed, v -> PlaytimeMod.getConfig().discordFailed = v);
        addString(m, "discordNotConfigured", "webhook not configured", () -> PlaytimeMod.getConfig().discordNotConfigured, v -> PlaytimeMod.getConfig().discordNotConfigured = v);
        addString(m, "discordUrlSet", "webhook set confirmation", () -> PlaytimeMod.getConfig().discordUrlSet, v -> PlaytimeMod.getConfig().discordUrlSet = v);
        addString(m, "discordTestMessage", "Discord test message", () -> PlaytimeMod.getConfig().discordTestMessage, v -> PlaytimeMod.getConfig().discordTestMessage = v);
        addString(m, "discordStatusHeader", "Discord status header", () -> PlaytimeMod.getConfig().discordStatusHeader, v -> PlaytimeMod.getConfig().discordStatusHeader = v);
        // Trimmed before storing. discordStatus reports a blank ID as "new message on next send",
        // and sendTopToDiscord overwrites it with the ID returned after a successful send.
        addString(m, "discordTopMessageId", "top message ID to edit (empty=new)", () -> PlaytimeMod.getConfig().discordTopMessageId,
            v -> PlaytimeMod.getConfig().discordTopMessageId = v.trim());
        // The map is returned to the caller and is not shared between calls.
        return m;
    }

    /**
     * Wraps a plain setter into a ConfigOption setter that always reports success.
     */
    private static void addString(Map<String, ConfigOption> m, String key, String desc,
                                  Supplier<String> get, Consumer<String> setter) {
        // The type label is fixed to "string" for every option added here.
        m.put(key, new ConfigOption("string", desc, get, v -> {
            setter.accept(v);
            return null;
        }));
    }

    /**
     * Shared parser for integer options. Bounds are inclusive and the setter runs only when the
     * value fits. For a range of 1-50, " 7 " stores 7, while "51" and "abc" both return "int 1-50"
     * and leave the old value in place.
     */
    private static String setIntInRange(String v, int min, int max, IntConsumer setter) {
        try {
            int x = Integer.parseInt(v.trim());
            if (x < min || x > max) return "int " + min + "-" + max;
            setter.accept(x);
            return null;
        } catch (NumberFormatException e) {
            return "int " + min + "-" + max;
        }
    }

    /**
     * Case-insensitive after trimming. "Yes" and "ON" store true, "0" stores false, and "maybe"
     * returns the expected-type text without calling the setter.
     */
    private static String setBool(String v, Consumer<Boolean> setter) {
        switch (v.trim().toLowerCase()) {
            case "true", "yes", "on", "1" -> setter.accept(true);
            case "false", "no", "off", "0" -> setter.accept(false);
            default -> { return "bool (true/false)"; }
        }
        // Reached only from the two accepting cases; the default case has already returned.
        return null;
    }

    /**
     * Matches by case-insensitive prefix but suggests keys in their real case. For example, "disc"
     * offers every key starting with discord.
     */
    private static CompletableFuture<Suggestions> suggestConfigKeys(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        String rem = builder.getRemainingLowerCase();
        for (String key : configOptions().keySet()) {
            if (key.toLowerCase().startsWith(rem)) builder.suggest(key);
        }
        return builder.buildFuture();
    }

    // ── adminplaytime config ... ─────────────────────────────────────────────
    private static int configList(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        ctx.getSource().sendSuccess(() -> Component.literal(config.messageConfigListHeader), false);
        for (Map.Entry<String, ConfigOption> e : configOptions().entrySet()) {
            // Builds one row per option with § colour codes: yellow key, grey type, green current
            // value and dark-grey description.
            String line = "§e" + e.getKey() + " §7(" + e.getValue().type() + ") §f= §a"
                    + e.getValue().get().get() + " §8- " + e.getValue().desc();
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int configGet(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        String key = StringArgumentType.getString(ctx, "key");
        // The lookup is exact and case-sensitive, unlike the suggestions; "entriesperpage" is
        // reported as an unknown key.
        ConfigOption opt = configOptions().get(key);
        if (opt == null) {
            ctx.getSource().sendFailure(Component.literal(config.messageConfigUnknownKey));
            return 0;
        }
        String line = "§e" + key + " §f= §a" + opt.get().get() + " §7(" + opt.type() + ")";
        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    /**
     * Order matters here: look up the key, apply the setter to the live config, and save and
     * confirm only if the setter returned null.
     */
    private static int configSet(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        String key = StringArgumentType.getString(ctx, "key");
        String value = StringArgumentType.getString(ctx, "value");
        ConfigOption opt = configOptions().get(key);
        if (opt == null) {
            ctx.getSource().sendFailure(Component.literal(config.messageConfigUnknownKey));
            return 0;
        }
        // The setter writes straight into the live config. A non-null result is the expected-type
        // text placed into {type}.
        String expected = opt.set().apply(value);
        if (expected != null) {
            String err = config.messageConfigInvalidValue
                    .replace("{key}", key).replace("{type}", expected);
            ctx.getSource().sendFailure(Component.literal(err));
            return 0;
        }
        // Reached only after an accepted value, so invalid input is neither applied nor written to
        // disk.
        config.save();
        // The value in the confirmation is read back through the getter, so it shows the stored
        // form. For example, "friday" is echoed as FRIDAY and "yes" as true.
        String ok = config.messageConfigSet
                .replace("{key}", key).replace("{value}", opt.get().get());
        ctx.getSource().sendSuccess(() -> Component.literal(ok), false);
        return 1;
    }

    private static int configReload(CommandContext<CommandSourceStack> ctx) {
        // Uses the config object returned by the reload, so the confirmation text comes from the
        // freshly loaded values.
        PlaytimeConfig config = PlaytimeMod.reloadConfig();
        ctx.getSource().sendSuccess(() -> Component.literal(config.messageConfigReloaded), false);
        return 1;
    }

    // ── suggestions (online players) ──────────────────────────────────────────
    private static CompletableFuture<Suggestions> suggestOnlinePlayers(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Only players currently online are offered; offline names can still be typed by hand.
        MinecraftServer server = ctx.getSource().getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Profiles without a name are skipped by the null check that follows.
            String name = p.getGameProfile().name();
            if (name != null && name.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    // ── /playtime (self) ─────────────────────────────────────────────────────
    private static int showSelf(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        ServerPlayer self;
        try {
            // Throws for the console or a command block. That case is answered with
            // messageMustBePlayer and returns 0.
            self = ctx.getSource().getPlayerOrException();
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal(config.messageMustBePlayer));
            return 0;
        }
        // The raw stat value in ticks is formatted by PlaytimeUtils, which includes seconds only
        // when showSeconds is set.
        long ticks = PlaytimeUtils.getTicks(ctx.getSource().getServer(), self.getUUID());
        String msg = config.messageSelf.replace("{time}", PlaytimeUtils.formatTicks(ticks, config.showSeconds));
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    // ── /playtime <player> ───────────────────────────────────────────────────
    private static int showOther(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        // A null UUID means the name could not be resolved; the failure message echoes the text as
        // typed.
        UUID uuid = PlaytimeUtils.resolveUuid(server, targetName);
        if (uuid == null) {
            ctx.getSource().sendFailure(Component.literal(
                    config.messageNotFound.replace("{player}", targetName)));
            return 0;
        }
        // The reply uses the name resolved from the UUID rather than the typed text.
        String realName = PlaytimeUtils.resolveName(server, uuid);
        long ticks = PlaytimeUtils.getTicks(server, uuid);
        String msg = config.messageOther
                .replace("{player}", realName)
                .replace("{time}", PlaytimeUtils.formatTicks(ticks, config.showSeconds));
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    // ── /playtimetop [page] ──────────────────────────────────────────────────
    private static int showTop(CommandContext<CommandSourceStack> ctx, int page) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        MinecraftServer server = ctx.getSource().getServer();
        // The ranked list comes from the cache and is read in order. Index i is shown as rank i +
        // 1.
        List<PlaytimeUtils.Entry> ranked = PlaytimeCache.get(server);

        // An empty leaderboard returns early, which also keeps the page count below from being 0.
        if (ranked.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(config.topEmpty));
            return 0;
        }

        // Clamped again here because the config file can hold values that config set would refuse.
        int perPage = Math.max(1, Math.min(50, config.entriesPerPage));
        // Rounds up. For example, 23 entries at 10 per page gives 3 pages.
        int pages = (int) Math.ceil((double) ranked.size() / perPage);
        // Requesting page 9 when there are 3 pages shows page 3.
        int safePage = Math.max(1, Math.min(page, pages));

        ctx.getSource().sendSuccess(() -> Component.literal(
                config.topHeader.replace("{page}", String.valueOf(safePage))
                                .replace("{pages}", String.valueOf(pages))), false);

        // For page 3 at 10 per page with 23 entries, start is 20 and end is 23, so ranks 21-23 are
        // printed.
        int start = (safePage - 1) * perPage;
        int end = Math.min(start + perPage, ranked.size());
        for (int i = start; i < end; i++) {
            PlaytimeUtils.Entry e = ranked.get(i);
            String line = config.topEntry
                    .replace("{rank}", String.valueOf(i + 1))
                    .replace("{player}", e.name())
                    .replace("{time}", PlaytimeUtils.formatTicks(e.ticks(), config.showSeconds));
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }

        // The footer is sent only when there is more than one page.
        if (pages > 1) {
            ctx.getSource().sendSuccess(() -> Component.literal(config.topFooter), false);
        }

        // if the sender is a player outside this page → show their position
        if (config.showOwnRankIfNotInTop) {
            // Any exception inside this block is swallowed. A non-player sender therefore just
            // gets no extra line.
            try {
                ServerPlayer self = ctx.getSource().getPlayerOrException();
                int myRank = -1;
                long myTicks = 0;
                // Scans the whole list, not just the page, and stops at the first matching UUID.
                for (int i = 0; i < ranked.size(); i++) {
                    if (ranked.get(i).uuid().equals(self.getUUID())) {
                        myRank = i + 1;
                        myTicks = ranked.get(i).ticks();
                        break;
                    }
                }
                // Shown only when the sender is ranked and outside the printed range. With start 0
                // and end 10, rank 14 is shown, rank 5 is not, and an unranked sender (-1) gets
                // nothing.
                if (myRank != -1 && (myRank < start + 1 || myRank > end)) {
                    String line = config.topOwnRank
                            .replace("{rank}", String.valueOf(myRank))
                            .replace("{time}", PlaytimeUtils.formatTicks(myTicks, config.showSeconds));
                    ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                }
            } catch (Exception ignored) {
                // non-player source → no own-rank line
            }
        }
        return 1;
    }

    // ── adminplaytime reset <player> ─────────────────────────────────────────
    private static int resetPlaytime(CommandContext<CommandSourceStack> ctx) {
        // Resolves the target, zeroes either the in-memory stat or the stats file, then confirms
        // and refreshes the leaderboard cache.
        PlaytimeConfig config = PlaytimeMod.getConfig();
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        UUID uuid = PlaytimeUtils.resolveUuid(server, targetName);
        if (uuid == null) {
            ctx.getSource().sendFailure(Component.literal(
                    config.messageNotFound.replace("{player}", targetName)));
            return 0;
        }
        // The resolved name is used in both the failure and the confirmation messages.
        String realName = PlaytimeUtils.resolveName(server, uuid);

        // 1) online → zero the live stat and push it to the client
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        // For an online player only the in-memory counter is changed; the stats file is not
        // written by this branch.
        if (online != null) {
            // Sets the PLAY_TIME custom stat to 0 in the player's live stats.
            online.getStats().setValue(online, Stats.CUSTOM.get(Stats.PLAY_TIME), 0);
            // Pushes the updated stats to that player's client so the stats screen shows the
            // reset.
            online.getStats().sendStats(online);
        } else {
            // 2) offline → edit the stats file Minecraft wrote on last save
            if (!resetOfflineFile(server, uuid)) {
                // A missing or unreadable stats file is reported with the not-found message and
                // returns 0. The cache is not refreshed in that case.
                ctx.getSource().sendFailure(Component.literal(
                        config.messageNotFound.replace("{player}", realName)));
                return 0;
            }
        }

        String msg = config.messageReset.replace("{player}", realName);
        ctx.getSource().sendSuccess(() -> Component.literal(msg), true);   // broadcast → leaves a trace in the server log
        // Asks the leaderboard cache to refresh after the change.
        PlaytimeCache.refresh(server);
        return 1;
    }

    /** Zero the play_time value in the player's vanilla stats file. */
    private static boolean resetOfflineFile(MinecraftServer server, UUID uuid) {
        // Any parse or IO error is caught below, logged with the UUID and turned into false.
        try {
            Path file = server.getWorldPath(LevelResource.PLAYER_STATS_DIR)
                    .resolve(uuid.toString() + ".json");
            // Returns false without logging when the player has no stats file.
            if (Files.notExists(file)) return false;

            // getAsJsonObject throws if the root is not a JSON object, which ends in the catch
            // block.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject stats = root.getAsJsonObject("stats");
            // Creates any missing "stats" or "minecraft:custom" section, so the play-time key can
            // always be written.
            if (stats == null) { stats = new JsonObject(); root.add("stats", stats); }
            JsonObject custom = stats.getAsJsonObject("minecraft:custom");
            if (custom == null) { custom = new JsonObject(); stats.add("minecraft:custom", custom); }
            // Only this one key is changed; every other stat in the file is kept.
            custom.addProperty("minecraft:play_time", 0);

            // Rewrites the whole file with Gson's default compact output.
            Files.writeString(file, new Gson().toJson(root));
            return true;
        } catch (Exception e) {
            PlaytimeMod.LOGGER
                    .warn("[playtime] Stats reset failed for {}: {}", uuid, e.getMessage());
            return false;
        }
    }

    // ── /adminplaytime discord ... ────────────────────────────────────────────
    private static CompletableFuture<Suggestions> suggestAutoMode(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Prefix match on the lower-cased remainder; an empty remainder suggests all three modes.
        String rem = builder.getRemainingLowerCase();
        if ("weekly".startsWith(rem)) builder.suggest("weekly");
        if ("interval".startsWith(rem)) builder.suggest("interval");
        if ("off".startsWith(rem)) builder.suggest("off");
        return builder.buildFuture();
    }

    /**
     * The greedy argument takes the rest of the line, and it is trimmed before the scheme check.
     */
    private static int discordSet(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        String url = StringArgumentType.getString(ctx, "url").trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            ctx.getSource().sendFailure(Component.literal(
                    config.messageConfigInvalidValue.replace("{key}", "discordWebhookUrl")
                            .replace("{type}", "URL https://...")));
            return 0;
        }
        // Stored and saved immediately.
        config.discordWebhookUrl = url;
        config.save();
        ctx.getSource().sendSuccess(() -> Component.literal(config.discordUrlSet), false);
        return 1;
    }

    private static int discordTest(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        // A null or blank URL counts as not configured and nothing is sent.
        if (config.discordWebhookUrl == null || config.discordWebhookUrl.isBlank()) {
            ctx.getSource().sendFailure(Component.literal(config.discordNotConfigured));
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        // The URL is captured before the async call, so the request uses the value in force when
        // the command ran.
        String url = config.discordWebhookUrl;
        ctx.getSource().sendSuccess(() -> Component.literal(config.discordSending), false);
        // The completion callback may run off the server thread, so server.execute moves the reply
        // back onto it. The config is re-read there because a reload may have replaced it in the
        // meantime.
        DiscordWebhook.sendAsync(url, config.discordTestMessage).thenAccept(ok -> server.execute(() -> {
            PlaytimeConfig live = PlaytimeMod.getConfig();
            if (ok) {
                ctx.getSource().sendSuccess(() -> Component.literal(live.discordSent), false);
            } else {
                ctx.getSource().sendFailure(Component.literal(live.discordFailed));
            }
        }));
        // Returns 1 as soon as the send is started. The success or failure message follows later.
        return 1;
    }

    private static int discordAuto(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        // Trimmed and lower-cased. The aliases on, true, yes and 1 are rewritten to weekly first.
        String arg = StringArgumentType.getString(ctx, "mode").trim().toLowerCase();
        if (arg.equals("on") || arg.equals("true") || arg.equals("yes") || arg.equals("1")) {
            arg = "weekly";                       // "on"/"true"/"yes"/"1" → weekly
        }
        String mode = PlaytimeConfig.normalizeAutoMode(arg);
        // Accepted when normalizeAutoMode hands the argument back unchanged, or when it is one of
        // the off aliases. Anything else is rejected before any field changes.
        if (mode.equals(arg) || arg.equals("off") || arg.equals("false") || arg.equals("no") || arg.equals("0")) {
            // valid: weekly/interval/off (false/no/0 also count as off)
        } else {
            ctx.getSource().sendFailure(Component.literal(
                    config.messageConfigInvalidValue.replace("{key}", "auto")
                            .replace("{type}", "weekly/interval/off")));
            return 0;
        }
        // false, no and 0 are forced to off, whatever normalizeAutoMode returned for them.
        if (arg.equals("false") || arg.equals("no") || arg.equals("0")) mode = "off";
        config.discordAutoMode = mode;
        // The weekly flag mirrors the mode, just as the discordAutoMode config setter does.
        config.discordWeeklyTopEnabled = mode.equals("weekly");
        config.save();
        String ok = config.messageConfigSet.replace("{key}", "discordAutoMode").replace("{value}", mode);
        ctx.getSource().sendSuccess(() -> Component.literal(ok), false);
        return 1;
    }

    /** Interval preset: sets interval minutes + switches mode to interval. */
    private static int discordEvery(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        config.discordAutoIntervalMinutes = minutes;
        config.discordAutoMode = "interval";
        // Clears the weekly flag; otherwise discordStatus could still report weekly.
        config.discordWeeklyTopEnabled = false;
        config.save();
        String ok = config.messageConfigSet.replace("{key}", "discordAutoIntervalMinutes")
                .replace("{value}", String.valueOf(minutes)) + " §7(interval mode on)";
        ctx.getSource().sendSuccess(() -> Component.literal(ok), false);
        return 1;
    }

    /**
     * Prints a header plus five status lines built from the current config. Nothing is sent to
     * Discord.
     */
    private static int discordStatus(CommandContext<CommandSourceStack> ctx) {
        PlaytimeConfig config = PlaytimeMod.getConfig();
        ctx.getSource().sendSuccess(() -> Component.literal(config.discordStatusHeader), false);

        String mode = PlaytimeConfig.normalizeAutoMode(config.discordAutoMode);
        if ("off".equals(mode) && config.discordWeeklyTopEnabled) mode = "weekly"; // weekly flag still counts as weekly
        // Any mode other than weekly or interval is shown as OFF.
        String autoDetail = switch (mode) {
            case "weekly" -> "§aWEEKLY §7(" + config.discordWeeklyTopDay + " at "
                    + config.discordWeeklyTopHour + ":00)";
            case "interval" -> "§aINTERVAL §7(every " + config.discordAutoIntervalMinutes + " min)";
            default -> "§cOFF";
        };

        String urlLine = "§7Webhook: " + maskWebhookUrl(config.discordWebhookUrl);
        String autoLine = "§7Auto-send: " + autoDetail;
        String last = "never";
        // A value of 0 or less keeps "never". A timestamp that fails to format also keeps it,
        // because the empty catch falls through.
        if (config.discordLastSentEpoch > 0) {
            try {
                // Formatted in the server's default time zone as day/month hour:minute, without a
                // year.
                last = Instant.ofEpochMilli(config.discordLastSentEpoch)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
            } catch (Exception e) {
            }
        }
        String lastLine = "§7Last send: " + last + " §8(week " + config.discordLastSentWeek + ")";
        // Matches the config description: 0 or less means the top cache is not refreshed on a
        // timer.
        String cacheLine = "§7Top cache: " + (config.leaderboardRefreshMinutes <= 0
                ? "disabled (always fresh)"
                : "refresh every " + config.leaderboardRefreshMinutes + " min");
        // A blank stored message ID means the next send creates a new message.
        String modeLine = "§7Mode: " + (config.discordTopMessageId.isBlank()
                ? "new message on next send" : "§aedit existing message");

        ctx.getSource().sendSuccess(() -> Component.literal(urlLine), false);
        ctx.getSource().sendSuccess(() -> Component.literal(autoLine), false);
        ctx.getSource().sendSuccess(() -> Component.literal(lastLine), false);
        ctx.getSource().sendSuccess(() -> Component.literal(cacheLine), false);
        ctx.getSource().sendSuccess(() -> Component.literal(modeLine), false);
        return 1;
    }

    /** Shows only the last 8 characters of the URL, so the webhook token isn't printed in full. */
    private static String maskWebhookUrl(String url) {
        // A null or blank URL shows as not set.
        if (url == null || url.isBlank()) return "§cnot set";
        String t = url.trim();
        // For example, a 120-character URL shows only its last 8 characters. A URL of 8 characters
        // or fewer shows "****" instead, so none of it is printed.
        String tail = t.length() > 8 ? t.substring(t.length() - 8) : "****";
        return "§aset §7(...“" + tail + "”)";
    }

    /** /adminplaytime discord top - sends the top list, passing the stored message ID,
     *  and remembers the ID returned by Discord. */
    private static int sendTopToDiscord(CommandContext<CommandSourceStack> ctx) {
        // Builds the message synchronously on the calling thread, then sends it asynchronously and
        // records the result back on the server thread.
        PlaytimeConfig config = PlaytimeMod.getConfig();
        if (config.discordWebhookUrl == null || config.discordWebhookUrl.isBlank()) {
            ctx.getSource().sendFailure(Component.literal(config.discordNotConfigured));
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        // The top message is built now, so it reflects the leaderboard at command time, not at
        // send completion.
        String message = DiscordWebhook.buildTopMessage(server, config);
        String url = config.discordWebhookUrl;
        // The stored ID is passed along with the message; a blank ID is what discordStatus calls
        // posting a new message.
        String existingId = config.discordTopMessageId;
        ctx.getSource().sendSuccess(() -> Component.literal(config.discordSending), false);
        DiscordWebhook.sendTopAsync(url, message, existingId).thenAccept(idOpt -> server.execute(() -> {
            PlaytimeConfig live = PlaytimeMod.getConfig();
            // On success the returned ID replaces the stored one and the time is recorded in epoch
            // milliseconds, as discordStatus expects. On failure the stored ID and last-send time
            // stay unchanged.
            if (idOpt.isPresent()) {
                live.discordTopMessageId = idOpt.get();
                live.discordLastSentEpoch = System.currentTimeMillis();
                // Saved on the server thread, inside the execute callback.
                live.save();
                ctx.getSource().sendSuccess(() -> Component.literal(live.discordSent), false);
            } else {
                ctx.getSource().sendFailure(Component.literal(live.discordFailed));
            }
        }));
        return 1;
    }
}
