// Stand-in for DataFixerUpper's Codec (not on Maven Central): only decoding.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
