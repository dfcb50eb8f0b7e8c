// Stand-in for Forge's KeyConflictContext (host type).
package net.minecraftforge.client.settings;

/**
 * Forge also has GUI and IN_GAME.
 */
public enum KeyConflictContext { UNIVERSAL }
