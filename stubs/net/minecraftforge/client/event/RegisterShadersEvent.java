// Stand-in for Forge's RegisterShadersEvent (host type): keeps each shader with its callback; the
// host runs the callbacks once loading is done.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

public class RegisterShadersEvent {
    private final ResourceProvider resourceProvider;
    public final Map<ShaderInstance, Consumer<ShaderInstance>> shaders = new LinkedHashMap<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        // A shader registered twice keeps only its last callback here; Forge keeps every pair in a
        // list.
        shaders.put(shader, onLoaded);
    }
}
