// Stand-in for Rhino's Context (host type): no behaviour is needed here.
package dev.latvian.mods.rhino;

public class Context {
}
