/*
 * Client-side, mod-bus listener that sets up shared state in HighlightRenderer for highlighting.
 * On shader registration it loads a shader program and stores it in the renderer instance. On
 * key-mapping registration it builds the highlight key and stores it in a static renderer field.
 * Both are assigned only through these events, so the renderer's fields stay null until the events
 * run.
 */
package com.quanelix.kubeloader.highlight;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "kubeloader", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HighlightClientSetup {
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // The callback sets highlightShader to the loaded program. An IOException from building
        // the ShaderInstance propagates out of the handler. POSITION_COLOR_TEX has to match the
        // vertex attributes the shader expects.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        new ResourceLocation("minecraft", "kubeloader/rendertype_highlight"),
                        DefaultVertexFormat.POSITION_COLOR_TEX
                ),
                shader -> HighlightRenderer.INSTANCE.highlightShader = shader
        );
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Stored in the static field before registration so the renderer can poll it. The default
        // is K with no modifier, and the universal context lets it fire in any context.
        HighlightRenderer.keyMapping = new KeyMapping(
                "key.kubeloader.highlight",
                KeyConflictContext.UNIVERSAL,
                KeyModifier.NONE,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,
                "key.categories.kubeloader"
        );
        event.register(HighlightRenderer.keyMapping);
    }
}
