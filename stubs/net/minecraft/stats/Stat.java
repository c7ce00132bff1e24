// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.stats;

/** One statistic, e.g. minecraft:custom / minecraft:play_time. */
public record Stat<T>(StatType<T> type, T value) {}
