// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.server.permissions;

/** Passes for sources with at least this permission level (0-4). */
public record PermissionCheck(int level) {}
