// Stand-in for Brigadier's command tree node: a literal word, or a named argument when it has a type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final CommandNode<S> redirect;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, CommandNode<S> redirect) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.redirect = redirect;
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> node) {
        // A same-named child is replaced here; Brigadier merges the new node's children into it
        // instead.
        children.put(node.name, node);
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    /** True when this node takes the next word; an argument's value goes into arguments under its name. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        try {
            if (type != null) {
                Object value = type.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') return false;
                arguments.put(name, value);
                return true;
            }
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return reader.getString().substring(start, reader.getCursor()).equals(name);
        } catch (CommandSyntaxException e) {
            return false;
        }
    }
}
