// Stand-in for KubeJS's KubeJSContext (host type): no behaviour is needed here.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.rhino.Context;

public class KubeJSContext extends Context {
}
