// Stand-in for Brigadier's ArgumentType: reads one typed word into a value.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** @return the value of the word, or null when the word is not of this type */
    T parse(String word);
}
