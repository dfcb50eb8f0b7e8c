// Stand-in for Rhino's BaseFunction (host type): a script function that Java can call.
package dev.latvian.mods.rhino;

public abstract class BaseFunction {
    public abstract Object call(Context cx, Object[] args);
}
