// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs a typed line word by
// word (checking requires() on each node), and lists suggestions for the last, partial word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // A root with the same name is replaced here, whereas Brigadier merges the new tree's
        // children into the existing node.
        roots.removeIf(root -> root.getName().equals(command.getName()));
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        String[] words = input.trim().split(" +");
        ArgumentBuilder<S, ?> node = walk(List.of(words), source, arguments);
        if (node == null) {
            throw new CommandSyntaxException(knows(words[0], source)
                    ? "Incorrect argument for command" : "Unknown or incomplete command, see below for error");
        } else if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        List<String> words = new ArrayList<>(List.of(input.split(" ", -1)));
        SuggestionsBuilder builder = new SuggestionsBuilder(words.remove(words.size() - 1));
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = roots;
        if (!words.isEmpty()) {
            ArgumentBuilder<S, ?> node = walk(words, source, arguments);
            if (node == null) return builder.build();
            options = node.getChildren();
        }
        CommandContext<S> context = new CommandContext<>(source, arguments);
        for (ArgumentBuilder<S, ?> option : options) {
            if (option.getRequirement().test(source)) option.listSuggestions(context, builder);
        }
        return builder.build();
    }

    private boolean knows(String literal, S source) {
        return roots.stream().anyMatch(root -> root.getName().equals(literal) && root.getRequirement().test(source));
    }

    /**
     * The first option that parses a word is taken with no backtracking, unlike Brigadier, which
     * parses each relevant child and keeps the best result.
     */
    private ArgumentBuilder<S, ?> walk(List<String> words, S source, Map<String, Object> arguments) {
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            node = null;
            for (ArgumentBuilder<S, ?> option : options) {
                Object value = option.getRequirement().test(source) ? option.parse(word) : null;
                if (value != null) {
                    node = option;
                    if (!(option instanceof LiteralArgumentBuilder)) arguments.put(option.getName(), value);
                    break;
                }
            }
            if (node == null) return null;
            options = node.getChildren();
        }
        return node;
    }
}
