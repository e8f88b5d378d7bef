// Stand-in for Minecraft 26's ComponentSerialization: CODEC reads a text component's JSON
// (a string, an array, or an object with "text" and "extra") into a component holding its plain text.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            String text = read(ops, input);
            return text == null ? DataResult.error("Not a text component: " + input) : DataResult.success(Component.literal(text));
        }
    };

    private ComponentSerialization() {}

    /**
     * Only strings, arrays and the text and extra keys are read into plain text. Minecraft's codec
     * also keeps style and reads other contents such as translate.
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
