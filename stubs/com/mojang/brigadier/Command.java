// Stand-in for Mojang's Brigadier (not served by any registry here): only what the mod and the stand-in console call.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs. */
@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's interface also declares SINGLE_SUCCESS = 1; this stub does not.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
