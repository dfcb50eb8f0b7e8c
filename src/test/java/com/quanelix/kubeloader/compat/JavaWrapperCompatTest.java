/*
 * Tests the static entry points of JavaWrapperCompat against a plain KubeJSContext, one behaviour
 * per test: class loading with and without a context, console creation, function proxies, casts
 * and record merging.
 */
package com.quanelix.kubeloader.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.latvian.mods.kubejs.script.KubeJSContext;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.type.TypeInfo;
import java.util.Map;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class JavaWrapperCompatTest {
    /**
     * JUnit creates a new test instance per method by default, so each test gets its own context.
     */
    private final KubeJSContext cx = new KubeJSContext();

    /**
     * Three components, so the merge test can show that the components not named in the map keep
     * their values.
     */
    public record Point(int x, int y, String name) {
    }

    @Test
    void loadsClasses() {
        assertEquals(String.class, JavaWrapperCompat.loadClass(cx, "java.lang.String"));
        assertEquals(String.class, JavaWrapperCompat.type(cx, "java.lang.String"));
        // A missing class throws from loadClass and type but gives null from both tryLoadClass
        // forms.
        assertThrows(RuntimeException.class, () -> JavaWrapperCompat.loadClass(cx, "no.such.Type"));
        assertThrows(RuntimeException.class, () -> JavaWrapperCompat.type(cx, "no.such.Type"));
        assertNull(JavaWrapperCompat.tryLoadClass(cx, "no.such.Type"));
        assertNull(JavaWrapperCompat.tryLoadClass("no.such.Type"));
    }

    @Test
    void createsConsole() {
        assertEquals("mine", JavaWrapperCompat.createConsole(cx, "mine").name);
    }

    @Test
    void makesFunctionProxy() {
        // The interface method's arguments reach the function, so apply(7) arrives as args[0].
        Function<Object, Object> proxy = JavaWrapperCompat.makeFunctionProxy(cx, TypeInfo.of(Function.class), new BaseFunction() {
            @Override
            public Object call(Context context, Object[] args) {
                return "called with " + args[0];
            }
        });
        assertEquals("called with 7", proxy.apply(7));
    }

    @Test
    void casts() {
        Object text = "text";
        CharSequence sequence = JavaWrapperCompat.cast(cx, CharSequence.class, text);
        assertEquals("text", sequence.toString());
    }

    @Test
    void mergesOnlyNamedComponents() {
        // Only `y` is named, so x and name come from the original: (1, 2, "p") merged with y=5
        // gives (1, 5, "p").
        Point merged = JavaWrapperCompat.mergeRecord(cx, new Point(1, 2, "p"), Map.of("y", 5));
        assertEquals(new Point(1, 5, "p"), merged);
    }
}
