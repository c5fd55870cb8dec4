// Stand-in for brigadier's CommandDispatcher: a root node of registered commands that parses and runs a line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            List<CommandSyntaxException> errors) {
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line (no leading slash) against the tree visible to the source and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new Parse<>(root, new LinkedHashMap<>(), 0, List.of()));
        StringReader at = new StringReader(input);
        at.setCursor(parse.cursor());
        if (parse.cursor() < input.length()) {
            if (parse.errors().size() == 1) throw parse.errors().get(0);
            throw new CommandSyntaxException(parse.node() == root
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", at);
        }
        Command<S> command = parse.node().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", at);
        // This stub runs the final node's command once, directly; brigadier also follows redirects
        // and forks and reports results to a result consumer.
        return command.run(new CommandContext<>(source, parse.arguments()));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader original, S source, Parse<S> current) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(current.arguments());
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') throw new CommandSyntaxException(
                        "Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> found = new Parse<>(child, arguments, reader.getCursor(), List.of());
            if (reader.canRead(2)) {
                reader.skip();
                // This stub always keeps parsing below the matched child itself; brigadier
                // continues from the child's redirect target when one is set.
                found = parse(child, reader, source, found);
            }
            potentials.add(found);
        }
        if (potentials.isEmpty()) return new Parse<>(current.node(), current.arguments(), original.getCursor(), errors);
        int length = original.getString().length();
        potentials.sort(Comparator.comparing((Parse<S> p) -> p.cursor() < length).thenComparing(p -> !p.errors().isEmpty()));
        return potentials.get(0);
    }
}
