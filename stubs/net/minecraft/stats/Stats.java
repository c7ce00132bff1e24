// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.stats;

public final class Stats {
    private Stats() {}

    public static final StatType<String> CUSTOM = new StatType<>("minecraft:custom");
    /** Ticks played (20 a second); the game's own type for it is an identifier, here its text. */
    public static final String PLAY_TIME = "minecraft:play_time";
}
