// Stand-in for KubeJS's JavaWrapper (host type): the work behind the `Java` object, done with plain
// reflection and no class filter.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

import dev.latvian.mods.kubejs.script.ConsoleJS;
import dev.latvian.mods.kubejs.script.KubeJSContext;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.util.Map;

public class JavaWrapper {
    public static Object loadClass(KubeJSContext cx, String className) {
        Class<?> type = tryLoadClass(className);
        if (type == null) throw new IllegalArgumentException("Class '" + className + "' is not found or allowed");
        return type;
    }

    public static Object tryLoadClass(KubeJSContext cx, String className) {
        return tryLoadClass(className);
    }

    public static Class<?> tryLoadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static ConsoleJS createConsole(KubeJSContext cx, String name) {
        return new ConsoleJS(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T makeFunctionProxy(Context cx, TypeInfo targetClass, BaseFunction function) {
        Class<?> type = targetClass.asClass();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> function.call(cx, args == null ? new Object[0] : args));
    }

    public static <T> T cast(Context cx, Class<T> targetClass, Object object) {
        return targetClass.cast(object);
    }

    public static <R extends Record> R mergeRecord(Context cx, R original, Map<String, ?> merge) {
        RecordComponent[] components = original.getClass().getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        try {
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                String name = components[i].getName();
                values[i] = merge.containsKey(name) ? merge.get(name) : components[i].getAccessor().invoke(original);
            }
            @SuppressWarnings("unchecked")
            Constructor<R> constructor = (Constructor<R>) original.getClass().getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot merge record " + original.getClass().getName(), e);
        }
    }
}
