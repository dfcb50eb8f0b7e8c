/*
 * Checks both plugin hooks against the KubeJS host. The first test loads the plugin list through
 * ExampleHost and expects exactly one plugin, which binds `Java` to JavaWrapperCompat. The second
 * builds a script manager with one pack of two files and runs beforeScriptsLoaded. It then
 * evaluates the lowered modern file in Rhino and expects the broken file back unchanged with a
 * single error logged against it.
 */
package com.quanelix.kubeloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanelix.kubeloader.compat.JavaWrapperCompat;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ConsoleJS;
import dev.latvian.mods.kubejs.script.ScriptFile;
import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptPack;
import dev.latvian.mods.kubejs.script.ScriptType;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

class KubeLoaderPluginTest {
    @Test
    void pluginFromPluginListBindsJava() throws Exception {
        List<KubeJSPlugin> plugins = ExampleHost.plugins();
        BindingRegistry bindings = new BindingRegistry();
        plugins.forEach(plugin -> plugin.registerBindings(bindings));
        assertEquals(1, plugins.size());
        assertEquals(JavaWrapperCompat.class, bindings.bindings.get("Java"));
    }

    @Test
    void scriptsAreLoweredBeforeTheyAreLoaded() throws Exception {
        List<String> errors = new ArrayList<>();
        // This console collects error messages in a list instead of printing them, so the test can
        // count and inspect them.
        ConsoleJS console = new ConsoleJS("startup") {
            @Override
            public void error(Object message) {
                errors.add(String.valueOf(message));
            }
        };
        ScriptManager manager = new ScriptManager(new ScriptType(console));
        ScriptPack pack = new ScriptPack();
        manager.packs.put("test", pack);
        // The script uses class fields, constructors, getters, super calls, default and rest
        // parameters, object shorthand and spread, and spread in calls and `new`. It ends with a
        // class expression whose template literal spans two lines, so one line break sits inside a
        // literal.
        ScriptFileInfo modern = new ScriptFileInfo("modern.js", new String[]{
            "class Shape {",
            "  sides = 0;",
            "  constructor(name) { this.name = name; }",
            "  describe() { return this.name + ':' + this.sides; }",
            "  get label() { return '<' + this.name + '>'; }",
            "}",
            "class Square extends Shape {",
            "  corners = 4;",
            "  constructor(name, size = 2) { super(name); this.size = size; }",
            "  describe() { return super.describe() + '/' + this.corners; }",
            "}",
            "function Pair(a, b) { this.sum = a + b; }",
            "function largest(...numbers) { return Math.max(...numbers); }",
            "var args = [3, 4];",
            "var color = 'red';",
            "var square = new Square('sq');",
            "var merged = {color, ...{size: 1}, shape: square.label};",
            "var pair = new Pair(...args);",
            "var Note = class Text { read() { return `a",
            "b`; } };",
            "[square.describe(), square.size, merged.color, merged.size, merged.shape, largest(1, 9, 2), pair.sum, new Note().read()].join(',');"});
        String[] twice = {"class Twice {", "  constructor() {}", "  constructor(a) {}", "}"};
        // The file gets a clone, so `twice` keeps the original lines to compare against after
        // lowering.
        ScriptFileInfo broken = new ScriptFileInfo("broken.js", twice.clone());
        pack.scripts.add(new ScriptFile(modern));
        pack.scripts.add(new ScriptFile(broken));

        new KubeLoaderPlugin().beforeScriptsLoaded(manager);

        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Object value = cx.evaluateString(cx.initStandardObjects(), String.join("\n", modern.lines), "modern.js", 1, null);
            // Each part pins one feature. `sq:0/4` comes from the overriding describe and both
            // field initialisers. 2 is the default size. 7 is 3 + 4 spread into Pair. `a\nb` shows
            // that the template's line break survived the join and split.
            assertEquals("sq:0/4,2,red,1,<sq>,9,7,a\nb", Context.toString(value));
        } finally {
            Context.exit();
        }
        assertArrayEquals(twice, broken.lines);
        // The one error is the duplicate constructor, reported as ScriptLowering formats it: the
        // file location, then offset 0.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("broken.js @0: "), errors.get(0));
    }
}
