/*
 * Pins the exact text ModernJSTransformer produces for each lowered form: object shorthand and
 * spread, spread in arrays, calls and `new`, rest and default parameters, and code inside template
 * expressions. It also checks that text and rest patterns stay untouched, and that unsupported
 * forms come back unchanged with one error. Helper functions appear ahead of the code that uses
 * them.
 */
package com.quanelix.kubeloader.scripts.modernjs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModernJSTransformerTest {
    /**
     * The exact helper text emitted for object spread. It skips null or undefined sources and
     * copies each source's own for-in keys onto the target, left to right.
     */
    private static final String ASSIGN = "function __klAssign(target) { for (var i = 1; i < arguments.length; i++) { var source = arguments[i];"
        + " if (source != null) { for (var key in source) { if (Object.prototype.hasOwnProperty.call(source, key)) target[key] = source[key]; } } }"
        + " return target; }\n";
    /**
     * The exact helper for `new` with spread. It applies the constructor to an object made from
     * its prototype and returns the constructor's result only when that is an object or a
     * function, as `new` does.
     */
    private static final String CONSTRUCT = "function __klConstruct(Ctor, args) { var instance = Object.create(Ctor.prototype);"
        + " var value = Ctor.apply(instance, args); return value != null && (typeof value === 'object' || typeof value === 'function') ? value : instance; }\n";

    /**
     * Lowers with spread lowering on and fails the test on any diagnostic.
     */
    private static String lower(String source) {
        TransformResult result = new ModernJSTransformer(true).transform(source);
        assertEquals(0, result.diagnostics().size(), result.diagnostics().toString());
        return result.code();
    }

    @Test
    void objectLiterals() {
        assertEquals(ASSIGN + "var o = __klAssign({}, {a: a}, b, {c: 1});", lower("var o = {a, ...b, c: 1};"));
        // With the flag off, neither the spread nor the shorthand `a` is rewritten.
        assertEquals("var o = {a, ...b, c: 1};", new ModernJSTransformer(false).transform("var o = {a, ...b, c: 1};").code());
        assertEquals("var p = {m: function(x) { return x; }, a: a};", lower("var p = {m(x) { return x; }, a};"));
        // A getter and a block after `case` look like object members but must be kept as written.
        String kept = "var q = {get x() { return 1; }};\nswitch (v) { case 1: { break } }";
        assertEquals(kept, lower(kept));
    }

    @Test
    void spreadInArraysCallsAndNew() {
        assertEquals("var x = [].concat([a], b, [c]);", lower("var x = [a, ...b, c];"));
        assertEquals("o.m.apply(o, [].concat(b));", lower("o.m(...b);"));
        // When the callee is a member access, its receiver expression is repeated as the `apply`
        // target.
        assertEquals("a.b[c.d].m.apply(a.b[c.d], [].concat(x));", lower("a.b[c.d].m(...x);"));
        // A plain call gets null as this. Single arguments are wrapped in an array so that concat
        // keeps an array argument as one element.
        assertEquals("f.apply(null, [].concat([a], b));", lower("f(a, ...b);"));
        assertEquals("return Math.max.apply(Math, [].concat(nums));", lower("return Math.max(...nums);"));
        assertEquals(CONSTRUCT + "throw __klConstruct(Error, [].concat(a));", lower("throw new Error(...a);"));
        assertEquals(CONSTRUCT + "a();\nvar c = __klConstruct(C, [].concat(b));\nnext();", lower("a();\nvar c = new C(...b);\nnext();"));
        assertEquals("list\n  .push.apply(list, [].concat(items));", lower("list\n  .push(...items);"));
        assertEquals("this.on[type].apply(this.on, [].concat(args));", lower("this.on[type](...args);"));
        // A call result cannot be repeated without calling it again, so __klInvoke takes make()'s
        // value once and looks up 'm' on it.
        assertEquals("function __klInvoke(receiver, key, args) { return receiver[key].apply(receiver, args); }\n"
            + "__klInvoke(make(), 'm', [].concat(a));", lower("make().m(...a);"));
        // Rest elements in destructuring patterns are not spread and must stay as written.
        String patterns = "var [a, ...b] = arr;\n[c, ...d] = arr;\nfunction g([e, ...f]) { return f; }\n"
            + "for (const [k, ...v] of rows) {}\n({h, ...i} = obj);";
        assertEquals(patterns, lower(patterns));
    }

    @Test
    void parameters() {
        // The rest parameter becomes a slice of arguments starting at the number of named
        // parameters, here 2.
        assertEquals("function f(a, b) {\n  var rest = Array.prototype.slice.call(arguments, 2);\n return rest; }",
            lower("function f(a, b, ...rest) { return rest; }"));
        // A default becomes an undefined check at the top of the body, so it can use an earlier
        // parameter such as a.
        assertEquals("function g(a, b) {\n  if (b === undefined) b = a + 1;\n return b; }",
            lower("function g(a, b = a + 1) { return b; }"));
    }

    @Test
    void textIsNotCode() {
        // Strings, comments, template text, a regex and the names `class` and `super` after a dot
        // all resemble lowerable code, and none may change.
        String text = "var s = 'class A { m(...x) {} }' + \"{a}\"; // f(...a) {b}\n"
            + "/* class B {} new C(...d) */ var t = `{e} ...f ${g} class D {}`;\n"
            + "var r = /{h, ...i}/g.test(s) ? 1 / 2 : x.class + y.super;";
        assertEquals(text, lower(text));
        // Code inside `${}` is lowered, while the template text `{c}` around it is not.
        assertEquals("var u = `a ${f.apply(null, [].concat(b))} {c}`;", lower("var u = `a ${f(...b)} {c}`;"));
    }

    @Test
    void unsupportedFormsKeepTheSource() {
        // One unsupported form per source: a duplicate constructor, super without extends, a field
        // beside a constructor in a derived class, a generator method, a parameter after rest, and
        // a default on a destructured parameter.
        String[] sources = {
            "class Twice { constructor() {} constructor(a) {} }",
            "class Base { toString() { return super.toString(); } }",
            "class Derived extends Base { x = 1; constructor() { this.y = 2; } }",
            "class Odd { *gen() {} }",
            "function f(...a, b) { return b; }",
            "function g({a} = {}) { return a; }",
        };
        for (String source : sources) {
            TransformResult result = new ModernJSTransformer(false).transform(source);
            assertEquals(source, result.code());
            assertEquals(1, result.diagnostics().size(), source);
            assertEquals(TransformDiagnostic.Severity.ERROR, result.diagnostics().get(0).severity());
        }
    }
}
