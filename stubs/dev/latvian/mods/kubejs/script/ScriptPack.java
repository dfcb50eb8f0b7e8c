// Stand-in for KubeJS's ScriptPack (host type): the script files of one pack.
package dev.latvian.mods.kubejs.script;

import java.util.ArrayList;
import java.util.List;

public class ScriptPack {
    public final List<ScriptFile> scripts = new ArrayList<>();
}
