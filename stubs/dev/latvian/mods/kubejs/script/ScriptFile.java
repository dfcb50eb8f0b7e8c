// Stand-in for KubeJS's ScriptFile (host type): one script of a pack.
package dev.latvian.mods.kubejs.script;

public class ScriptFile {
    public final ScriptFileInfo info;

    public ScriptFile(ScriptFileInfo info) {
        this.info = info;
    }
}
