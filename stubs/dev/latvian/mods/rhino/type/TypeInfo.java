// Stand-in for Rhino's TypeInfo (host type): the class a type stands for.
package dev.latvian.mods.rhino.type;

public final class TypeInfo {
    private final Class<?> type;

    private TypeInfo(Class<?> type) {
        this.type = type;
    }

    public static TypeInfo of(Class<?> type) {
        return new TypeInfo(type);
    }

    public Class<?> asClass() {
        return type;
    }
}
