// Stand-in for Minecraft's VertexFormat (host type): the names of its vertex elements.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    public final List<String> elementNames;

    public VertexFormat(String... elementNames) {
        this.elementNames = List.of(elementNames);
    }

    @Override
    public String toString() {
        return String.join(", ", elementNames);
    }
}
