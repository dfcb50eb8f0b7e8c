// Stand-in for KubeJS's ScriptManager (host type): the packs of one script type.
package dev.latvian.mods.kubejs.script;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptManager {
    public final ScriptType scriptType;
    public final Map<String, ScriptPack> packs = new LinkedHashMap<>();

    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
    }
}
