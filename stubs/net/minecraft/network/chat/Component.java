// Stand-in for Minecraft 1.21.11 (not served by any registry here): only what the mod and the stand-in console call.
package net.minecraft.network.chat;

/** A chat text (plain text with § formatting codes). */
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
