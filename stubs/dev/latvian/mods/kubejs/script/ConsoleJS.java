// Stand-in for KubeJS's ConsoleJS (host type): writes lines prefixed with its name.
package dev.latvian.mods.kubejs.script;

public class ConsoleJS {
    public final String name;

    public ConsoleJS(String name) {
        this.name = name;
    }

    public void info(Object message) {
        System.out.println("[" + name + "] INFO " + message);
    }

    public void warn(Object message) {
        System.out.println("[" + name + "] WARN " + message);
    }

    public void error(Object message) {
        System.err.println("[" + name + "] ERROR " + message);
    }
}
