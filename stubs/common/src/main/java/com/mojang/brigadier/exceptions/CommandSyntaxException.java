// Stand-in for Brigadier's CommandSyntaxException: a typed line the dispatcher cannot parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
