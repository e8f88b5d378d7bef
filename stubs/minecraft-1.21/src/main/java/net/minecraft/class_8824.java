// Stand-in for Minecraft 1.21's TextCodecs (intermediary class_8824): CODEC reads a text component's JSON
// (a string, an array, or an object with "text" and "extra") into a text holding its plain text.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;

public final class class_8824 {
    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        public <T> DataResult<class_2561> parse(DynamicOps<T> ops, T input) {
            String text = read(ops, input);
            return text == null ? DataResult.error("Not a text component: " + input) : DataResult.success(class_2561.method_43470(text));
        }
    };

    private class_8824() {}

    /**
     * Only strings, arrays and the text and extra keys are read, keeping plain text. Minecraft's
     * codec also keeps style and reads other content such as translate.
     */
    private static <T> String read(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) return plain.get();
        Optional<java.util.stream.Stream<T>> parts = ops.getStream(input).result();
        if (parts.isPresent()) return join(ops, parts.get());
        Optional<String> text = ops.get(input, "text").result().flatMap(value -> ops.getStringValue(value).result());
        if (text.isEmpty()) return null;
        return text.get() + ops.get(input, "extra").result().flatMap(extra -> ops.getStream(extra).result())
                .map(extra -> join(ops, extra)).orElse("");
    }

    private static <T> String join(DynamicOps<T> ops, java.util.stream.Stream<T> parts) {
        StringBuilder joined = new StringBuilder();
        for (T part : (Iterable<T>) parts::iterator) {
            String text = read(ops, part);
            if (text == null) return null;
            joined.append(text);
        }
        return joined.toString();
    }
}
