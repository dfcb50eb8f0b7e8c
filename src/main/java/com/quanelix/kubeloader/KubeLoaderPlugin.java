/*
 * Connects the mod to KubeJS through two hooks. registerBindings puts JavaWrapperCompat into
 * scripts as the global `Java`. beforeScriptsLoaded rewrites every file of every pack in place
 * through ScriptLowering before any script is evaluated.
 */
package com.quanelix.kubeloader;

import com.quanelix.kubeloader.compat.JavaWrapperCompat;
import com.quanelix.kubeloader.scripts.modernjs.ScriptLowering;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptFile;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptPack;

/**
 * Listed in kubejs.plugins.txt. Scripts call {@link JavaWrapperCompat} as `Java`, and every script
 * is lowered to code that Rhino runs before it is evaluated.
 */
public class KubeLoaderPlugin implements KubeJSPlugin {
    @Override
    public void registerBindings(BindingRegistry bindings) {
        bindings.add("Java", JavaWrapperCompat.class);
    }

    @Override
    public void beforeScriptsLoaded(ScriptManager manager) {
        for (ScriptPack pack : manager.packs.values()) {
            for (ScriptFile file : pack.scripts) {
                // Each file is rewritten in place, and its errors go to the console of the
                // manager's script type.
                ScriptLowering.lower(file, manager.scriptType.console);
            }
        }
    }
}
