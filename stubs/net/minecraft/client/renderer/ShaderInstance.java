// Stand-in for Minecraft's ShaderInstance (host type): reads the shader's JSON and the programs it
// names through the provider, and renders nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    public final VertexFormat format;
    public final String vertexProgram;
    public final String fragmentProgram;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.format = format;
        // Only the vertex and fragment names are read from the JSON, and nothing is compiled;
        // Minecraft's ShaderInstance also parses samplers, uniforms and blend settings and
        // compiles the programs.
        JsonObject json = JsonParser.parseString(read(provider, location.getNamespace(), location.getPath() + ".json")).getAsJsonObject();
        this.vertexProgram = read(provider, location.getNamespace(), json.get("vertex").getAsString() + ".vsh");
        this.fragmentProgram = read(provider, location.getNamespace(), json.get("fragment").getAsString() + ".fsh");
    }

    private static String read(ResourceProvider provider, String namespace, String file) throws IOException {
        try (InputStream stream = provider.open(new ResourceLocation(namespace, "shaders/core/" + file))) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String getName() {
        return name;
    }
}
