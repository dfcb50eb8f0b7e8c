/*
 * Joins a script file's lines with `\n`, lowers them as one text with spread lowering on, and
 * splits the result back into the file's lines. Each diagnostic becomes one console error.
 */
package com.quanelix.kubeloader.scripts.modernjs;

import dev.latvian.mods.kubejs.script.ConsoleJS;
import dev.latvian.mods.kubejs.script.ScriptFile;

/**
 * Runs one script file through {@link ModernJSTransformer} before it is evaluated. Spread lowering
 * is on, because Rhino has no spread.
 */
public final class ScriptLowering {
    private ScriptLowering() {
    }

    /**
     * The lowered text replaces the file's lines. Each diagnostic goes to the console with the
     * file and the offset it refers to.
     */
    public static void lower(ScriptFile file, ConsoleJS console) {
        // Diagnostic offsets count characters in this joined text, with one character for each
        // line break.
        TransformResult result = new ModernJSTransformer(true).transform(String.join("\n", file.info.lines));
        // The -1 limit keeps trailing empty lines, so text that comes back unchanged gives back
        // the same lines.
        file.info.lines = result.code().split("\n", -1);
        for (TransformDiagnostic diagnostic : result.diagnostics()) {
            console.error(file.info.location + " @" + diagnostic.offset() + ": " + diagnostic.message());
        }
    }
}
