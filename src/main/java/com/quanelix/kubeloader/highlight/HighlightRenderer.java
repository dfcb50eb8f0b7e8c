/*
 * Shared client state for highlighting. highlightShader on INSTANCE and the static keyMapping stay
 * null until HighlightClientSetup's registration fills them.
 */
package com.quanelix.kubeloader.highlight;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Holds what {@link HighlightClientSetup} registers: the highlight shader once loaded, and its key.
 */
public class HighlightRenderer {
    public static final HighlightRenderer INSTANCE = new HighlightRenderer();
    public static KeyMapping keyMapping;

    public ShaderInstance highlightShader;
}
