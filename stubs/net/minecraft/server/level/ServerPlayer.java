// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;

/** An online player: profile, operator level and statistics. */
public class ServerPlayer {
    private final GameProfile profile;
    private final int permissionLevel;
    private final ServerStatsCounter stats;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        this.profile = profile;
        this.permissionLevel = permissionLevel;
        // Each instance loads its own counter; the game shares one per UUID.
        this.stats = new ServerStatsCounter(server.getWorldPath(LevelResource.PLAYER_STATS_DIR)
                .resolve(profile.id() + ".json"));
    }

    public UUID getUUID() { return profile.id(); }
    public GameProfile getGameProfile() { return profile; }
    public ServerStatsCounter getStats() { return stats; }
    public int permissionLevel() { return permissionLevel; }
}
