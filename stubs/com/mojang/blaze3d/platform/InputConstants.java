// Stand-in for Minecraft's InputConstants (host type): only the input type that the mod names.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }
}
