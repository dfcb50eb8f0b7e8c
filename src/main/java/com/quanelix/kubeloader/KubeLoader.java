package com.quanelix.kubeloader;

import net.minecraftforge.fml.common.Mod;

/**
 * Forge creates this class when it loads the mod. The client setup subscribes by its own
 * annotation, and KubeJS finds {@link KubeLoaderPlugin} through kubejs.plugins.txt.
 */
@Mod("kubeloader")
public class KubeLoader {
}
