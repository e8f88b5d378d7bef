/*
 * Checks that the mixin config and the mixin classes agree with their targets. It reads the config
 * JSON from the test classpath, loads each listed mixin and reads its @Mixin target from the class
 * bytes. It then asserts that every @Inject method name exists on that target, that each mixin
 * declares exactly one injector, and that each @Shadow field matches a public target field of the
 * same type.
 */
package dev.zalvifen.fabric26;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;

/** The stand-in server does not weave mixins, so each one is checked against its stand-in target. */
class MixinTargetsTest {
    @Test
    void eachMixinLoadsAndNamesAMethodAndFieldItsTargetHas() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getResourceAsStream("/zalvifen.mixins.json")) {
            config = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
        }
        // The count is fixed at two, so adding or removing a mixin fails here until the number is
        // changed.
        assertEquals(2, config.getAsJsonArray("mixins").size());
        for (JsonElement name : config.getAsJsonArray("mixins")) {
            // Entries are simple class names, resolved against the config's package key.
            Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
            ClassNode node = new ClassNode();
            try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
                // SKIP_CODE is enough because only class-level annotations are read.
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            // @Mixin is kept in the class file only, so it is read with ASM.
            Type targetType = ((List<?>) node.invisibleAnnotations.stream()
                    .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElseThrow().values.get(1))
                    .stream().map(Type.class::cast).findFirst().orElseThrow();
            // ASM stores annotation values as alternating names and values, so values.get(1) is
            // the value of the first element, a list of Types; only the first target is checked.
            Class<?> target = Class.forName(targetType.getClassName());
            int injects = 0;
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null) continue;
                injects++;
                for (String method : inject.method()) {
                    // Matching is by name only, so any overload with that name passes.
                    assertTrue(Arrays.stream(target.getDeclaredMethods()).anyMatch(m -> m.getName().equals(method)),
                            target.getName() + " has no method " + method);
                }
            }
            assertEquals(1, injects, mixin.getName());
            for (Field field : mixin.getDeclaredFields()) {
                // getField finds public fields only, so a shadowed non-public field fails with
                // NoSuchFieldException rather than with an assertion.
                if (field.isAnnotationPresent(Shadow.class)) assertEquals(field.getType(), target.getField(field.getName()).getType());
            }
        }
    }
}
