// Stand-in for Minecraft's DefaultVertexFormat (host type): the position-colour-texture format only.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR_TEX = new VertexFormat("Position", "Color", "UV0");
}
