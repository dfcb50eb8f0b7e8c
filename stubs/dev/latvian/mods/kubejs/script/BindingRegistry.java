// Stand-in for KubeJS's BindingRegistry (host type): keeps each name with the value bound to it.
package dev.latvian.mods.kubejs.script;

import java.util.LinkedHashMap;
import java.util.Map;

public class BindingRegistry {
    public final Map<String, Object> bindings = new LinkedHashMap<>();

    public void add(String name, Object value) {
        bindings.put(name, value);
    }
}
