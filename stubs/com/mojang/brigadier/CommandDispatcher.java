// Stand-in for Brigadier's CommandDispatcher: holds the command tree and parses and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(ArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line (without its leading slash) word by word down the tree and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            // A matched node ends at a space or at the end of the line: skip that space.
            if (node != root) reader.skip();
            CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
            node = null;
            int start = reader.getCursor();
            // The first child in registration order that parses wins; Brigadier instead prefers a
            // literal matching the next word over argument children.
            for (CommandNode<S> child : parent.getChildren()) {
                reader.setCursor(start);
                if (child.parse(reader, arguments)) {
                    node = child;
                    break;
                }
            }
            if (node == null) {
                reader.setCursor(start);
                throw unknown(reader);
            }
        }
        if (node.getCommand() == null) throw unknown(reader);
        return node.getCommand().run(new CommandContext<>(arguments));
    }

    private static CommandSyntaxException unknown(StringReader reader) {
        return new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor()
                + ": " + reader.getString() + "<--[HERE]");
    }
}
