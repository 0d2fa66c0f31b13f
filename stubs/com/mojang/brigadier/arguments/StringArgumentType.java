// Stand-in for Brigadier's StringArgumentType.string(): one word, or a "quoted phrase" with \" and \\ escapes.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        StringBuilder value = new StringBuilder();
        // Only double quotes open a phrase here; Brigadier also takes single quotes.
        if (!reader.canRead() || reader.peek() != '"') {
            while (reader.canRead() && isUnquoted(reader.peek())) {
                value.append(reader.peek());
                reader.skip();
            }
            return value.toString();
        }
        reader.skip();
        while (reader.canRead()) {
            char c = reader.peek();
            reader.skip();
            if (c == '"') return value.toString();
            // Any escaped character is kept; Brigadier throws on all but quote or backslash.
            if (c == '\\') {
                if (!reader.canRead()) break;
                c = reader.peek();
                reader.skip();
            }
            value.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
