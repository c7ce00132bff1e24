// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.stats;

/** A family of statistics, e.g. minecraft:custom. */
public record StatType<T>(String id) {
    public Stat<T> get(T value) {
        // A new Stat each call; the game caches one per value.
        return new Stat<>(this, value);
    }
}
