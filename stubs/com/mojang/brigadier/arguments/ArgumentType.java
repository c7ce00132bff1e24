// Stand-in for Mojang's Brigadier (not served by any registry here): only what the mod and the stand-in console call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value from the line. */
public interface ArgumentType<T> {
    /**
     * Brigadier's interface also has default listSuggestions and getExamples.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
