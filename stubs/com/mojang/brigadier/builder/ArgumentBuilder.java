// Stand-in for brigadier's ArgumentBuilder: fluent then/requires/executes building a command node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    protected Predicate<S> requirement;
    protected Command<S> command;

    protected abstract T getThis();

    protected abstract CommandNode<S> createNode();

    /**
     * Never throws in this stub, unlike brigadier, whose then throws IllegalStateException on a
     * redirected builder.
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode();
        children.forEach(node::addChild);
        return node;
    }
}
