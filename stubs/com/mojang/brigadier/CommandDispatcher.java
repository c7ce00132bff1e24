// Stand-in for Mojang's Brigadier (not served by any registry here): only what the mod and the stand-in console call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

/** The command tree: registers literal trees, runs a typed line and lists completions. */
public class CommandDispatcher<S> {
    /**
     * Brigadier keeps a RootCommandNode; here the root is an unnamed literal builder whose
     * children are the registered commands.
     */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs one command line (without the leading slash) for the source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected a space at: " + reader.getRemaining());
                reader.skip();
            }
            node = parseChild(node, reader, context);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(context);
    }

    private ArgumentBuilder<S, ?> parseChild(ArgumentBuilder<S, ?> node, StringReader reader,
                                             CommandContext<S> context) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.getRequirement().test(context.getSource())) continue;
            try {
                context.put(child.getName(), child.parse(reader));
                if (!reader.canRead() || reader.peek() == ' ') return child;
                reader.setCursor(start);
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                if (error == null) error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command");
    }

    /** Completions for the last word of a partly typed line. */
    public List<String> getCompletionSuggestions(String input, S source) {
        // Returns plain strings at once, whereas Brigadier's getCompletionSuggestions takes
        // ParseResults and returns a CompletableFuture of Suggestions.
        List<String> out = new ArrayList<>();
        suggest(root, new StringReader(input), new CommandContext<>(source), out);
        return out;
    }

    private void suggest(ArgumentBuilder<S, ?> node, StringReader reader, CommandContext<S> context, List<String> out) {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.getRequirement().test(context.getSource())) continue;
            reader.setCursor(start);
            if (reader.getRemaining().indexOf(' ') < 0) {
                try {
                    out.addAll(child.listSuggestions(context, new SuggestionsBuilder(reader.getString(), start))
                            .get().getList());
                } catch (Exception ignored) {
                    // a provider that fails offers nothing
                }
                continue;
            }
            try {
                context.put(child.getName(), child.parse(reader));
                if (reader.canRead() && reader.peek() == ' ') {
                    reader.skip();
                    suggest(child, reader, context, out);
                }
            } catch (CommandSyntaxException ignored) {
                // this branch does not match the line
            }
        }
    }
}
