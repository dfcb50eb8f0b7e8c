// Stand-in for Forge's Dist (host type).
package net.minecraftforge.api.distmarker;

/**
 * Forge also has DEDICATED_SERVER; only CLIENT exists here.
 */
public enum Dist { CLIENT }
