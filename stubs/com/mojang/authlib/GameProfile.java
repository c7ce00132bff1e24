// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: UUID and name. */
public record GameProfile(UUID id, String name) {}
