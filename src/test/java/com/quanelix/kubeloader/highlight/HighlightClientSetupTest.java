/*
 * Checks HighlightClientSetup's client registration callbacks against Forge's registration events.
 * The shader test runs each registered on-load callback by hand and then inspects the shader that
 * landed in HighlightRenderer.INSTANCE. The failure test feeds a resource provider that cannot
 * find `.json` files and expects registration to throw and leave nothing behind. The key test
 * expects exactly one mapping, stored in HighlightRenderer.keyMapping with its name, key,
 * modifier, conflict context and category.
 */
package com.quanelix.kubeloader.highlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HighlightClientSetupTest {
    @Test
    void registersShippedShader() throws IOException {
        RegisterShadersEvent event = new RegisterShadersEvent(ResourceProvider.CLASS_PATH);
        HighlightClientSetup.registerShaders(event);
        // Registration only records each shader with its callback, so the test calls the callbacks
        // itself to finish the load.
        event.shaders.forEach((shader, onLoaded) -> onLoaded.accept(shader));

        ShaderInstance shader = HighlightRenderer.INSTANCE.highlightShader;
        assertEquals("minecraft:kubeloader/rendertype_highlight", shader.getName());
        assertEquals(DefaultVertexFormat.POSITION_COLOR_TEX, shader.format);
        assertTrue(shader.vertexProgram.contains("in vec2 UV0;"));
        assertTrue(shader.fragmentProgram.contains("texture(Sampler0, texCoord0) * vertexColor * ColorModulator"));
    }

    @Test
    void missingShaderJsonFails() {
        // INSTANCE is static and another test may already have set the shader, so it is cleared
        // first.
        HighlightRenderer.INSTANCE.highlightShader = null;
        RegisterShadersEvent event = new RegisterShadersEvent(location -> {
            // Only the `.json` lookup fails and other resources still come from the class path, so
            // the failure is tied to the missing shader definition.
            if (location.getPath().endsWith(".json")) throw new FileNotFoundException(location.toString());
            return ResourceProvider.CLASS_PATH.open(location);
        });
        assertThrows(IOException.class, () -> HighlightClientSetup.registerShaders(event));
        // After the IOException no shader may be registered or stored.
        assertTrue(event.shaders.isEmpty());
        assertNull(HighlightRenderer.INSTANCE.highlightShader);
    }

    @Test
    void registersHighlightKey() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        HighlightClientSetup.registerKeyMappings(event);

        KeyMapping mapping = HighlightRenderer.keyMapping;
        assertEquals(List.of(mapping), event.mappings);
        assertEquals("key.kubeloader.highlight", mapping.name);
        assertEquals(InputConstants.Type.KEYSYM, mapping.inputType);
        assertEquals(GLFW.GLFW_KEY_K, mapping.keyCode);
        assertEquals(KeyModifier.NONE, mapping.keyModifier);
        assertEquals(KeyConflictContext.UNIVERSAL, mapping.keyConflictContext);
        assertEquals("key.categories.kubeloader", mapping.category);
    }
}
