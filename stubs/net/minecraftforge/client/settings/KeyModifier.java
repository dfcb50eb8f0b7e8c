// Stand-in for Forge's KeyModifier (host type).
package net.minecraftforge.client.settings;

/**
 * Forge also has CONTROL, SHIFT and ALT.
 */
public enum KeyModifier { NONE }
