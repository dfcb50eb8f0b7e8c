// Stand-in for KubeJS's ScriptFileInfo (host type): a script's location and its lines.
package dev.latvian.mods.kubejs.script;

public class ScriptFileInfo {
    public final String location;
    public String[] lines;

    public ScriptFileInfo(String location, String[] lines) {
        this.location = location;
        this.lines = lines;
    }
}
