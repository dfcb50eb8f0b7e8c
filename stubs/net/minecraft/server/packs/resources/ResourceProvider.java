// Stand-in for Minecraft's ResourceProvider (host type): opens a resource, here from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /**
     * This class-path lookup under assets/ exists only in this stub; Minecraft resolves resources
     * through its packs.
     */
    ResourceProvider CLASS_PATH = location -> {
        String name = "assets/" + location.getNamespace() + "/" + location.getPath();
        InputStream stream = ResourceProvider.class.getClassLoader().getResourceAsStream(name);
        if (stream == null) throw new FileNotFoundException(name);
        return stream;
    };

    InputStream open(ResourceLocation location) throws IOException;
}
