// Stand-in for KubeJS's ScriptType (host type): the console of one kind of script.
package dev.latvian.mods.kubejs.script;

/**
 * KubeJS's ScriptType is an enum; here it is a class around a console.
 */
public class ScriptType {
    public final ConsoleJS console;

    public ScriptType(ConsoleJS console) {
        this.console = console;
    }
}
