/*
 * Exposes Java reflection helpers to scripts by forwarding each call, with its arguments
 * unchanged, to the same-named static method of JavaWrapper, so results and errors come from
 * there. The one addition is type, a second name for loadClass. @Info texts give the script-facing
 * documentation.
 */
package com.quanelix.kubeloader.compat;

import dev.latvian.mods.kubejs.plugin.builtin.wrapper.JavaWrapper;
import dev.latvian.mods.kubejs.script.ConsoleJS;
import dev.latvian.mods.kubejs.script.KubeJSContext;
import dev.latvian.mods.kubejs.typings.Info;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.type.TypeInfo;
import dev.latvian.mods.rhino.util.HideFromJS;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * @see JavaWrapper
 */
@Info("Methods for working with Java classes. Reflection my beloved <3")
public class JavaWrapperCompat {

    @Info("""
        Loads the specified class, and throws error if class it not found or allowed.
        The returned object can have public static methods and fields accessed directly from it.
        Constructors can be used with the new keyword.
        """)
    public static Object loadClass(KubeJSContext cx, String className) {
        return JavaWrapper.loadClass(cx, className);
    }

    @Info("Alias of loadClass for old scripts that still call Java.type(...).\n")
    public static Object type(KubeJSContext cx, String className) {
        // Calls the same delegate as loadClass, so both names behave identically.
        return JavaWrapper.loadClass(cx, className);
    }

    @Info("""
        Loads the specified class, and returns null if class is not found or allowed.
        The returned object can have public static methods and fields accessed directly from it.
        Constructors can be used with the new keyword.
        """)
    public static @Nullable Object tryLoadClass(KubeJSContext cx, String className) {
        // Per its @Info text, this yields null where loadClass would fail, so callers must
        // null-check.
        return JavaWrapper.tryLoadClass(cx, className);
    }

    @Info("Creates a custom ConsoleJS instance for you to use to, well, log stuff")
    public static ConsoleJS createConsole(KubeJSContext cx, String name) {
        return JavaWrapper.createConsole(cx, name);
    }

    public static <T> T makeFunctionProxy(Context cx, TypeInfo targetClass, BaseFunction function) {
        // T is inferred at the call site; nothing here checks it against targetClass.
        return JavaWrapper.makeFunctionProxy(cx, targetClass, function);
    }

    @Info("Cast the object to a target type, use if Rhino can't determine the parameter type due to type erasure.")
    public static <T> T cast(Context cx, Class<T> targetClass, Object object) {
        return JavaWrapper.cast(cx, targetClass, object);
    }

    @HideFromJS
    public static @Nullable Class<?> tryLoadClass(String className) {
        // Hidden from scripts, so they reach only the context-taking overload above; Java code can
        // call this one without a context.
        return JavaWrapper.tryLoadClass(className);
    }

    public static <R extends Record> R mergeRecord(Context cx, R original, Map<String, ?> merge) {
        // The map is passed through unchanged, and the result has the same static record type R as
        // the original.
        return JavaWrapper.mergeRecord(cx, original, merge);
    }
}
