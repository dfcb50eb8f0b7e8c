// Example host, not part of the mod: it does the part of Forge and KubeJS that starts the mod, and
// nothing more.
package host;

import com.quanelix.kubeloader.KubeLoader;
import com.quanelix.kubeloader.highlight.HighlightClientSetup;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ConsoleJS;
import dev.latvian.mods.kubejs.script.ScriptFile;
import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptPack;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class ExampleHost {
    /** Forge finds these by scanning the mod jar; the example names them. */
    private static final List<Class<?>> SUBSCRIBERS = List.of(HighlightClientSetup.class);

    /**
     * Nothing here evaluates the scripts; unlike KubeJS, which runs them, this host only prints
     * each file's lines after the plugins' beforeScriptsLoaded hook, so any change a plugin makes
     * to file.info.lines shows in the output.
     */
    public static void main(String... scriptPaths) throws Exception {
        new KubeLoader();
        System.out.println("mod " + KubeLoader.class.getAnnotation(Mod.class).value() + " created");

        RegisterShadersEvent shaders = new RegisterShadersEvent(ResourceProvider.CLASS_PATH);
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        postToClientModBus(shaders);
        postToClientModBus(keys);
        shaders.shaders.forEach((shader, onLoaded) -> onLoaded.accept(shader));
        for (ShaderInstance shader : shaders.shaders.keySet()) {
            System.out.println("shader " + shader.getName() + " (" + shader.format + ")");
        }
        keys.mappings.forEach(mapping -> System.out.println("key " + mapping));

        List<KubeJSPlugin> plugins = plugins();
        BindingRegistry bindings = new BindingRegistry();
        plugins.forEach(plugin -> plugin.registerBindings(bindings));
        bindings.bindings.forEach((name, value) -> System.out.println("binding " + name + " = " + value));

        ScriptManager manager = new ScriptManager(new ScriptType(new ConsoleJS("startup")));
        ScriptPack pack = new ScriptPack();
        manager.packs.put("example", pack);
        for (String scriptPath : scriptPaths) {
            String[] lines = Files.readAllLines(Path.of(scriptPath)).toArray(String[]::new);
            pack.scripts.add(new ScriptFile(new ScriptFileInfo(scriptPath, lines)));
        }
        plugins.forEach(plugin -> plugin.beforeScriptsLoaded(manager));
        for (ScriptFile file : pack.scripts) {
            System.out.println("// " + file.info.location + " as evaluated:");
            Arrays.stream(file.info.lines).forEach(System.out::println);
        }
    }

    static void postToClientModBus(Object event) throws Exception {
        // Delivery here is a direct reflective call to each public static @SubscribeEvent method
        // whose first parameter accepts the event, with no event bus, priorities or cancellation
        // as Forge has.
        for (Class<?> subscriber : SUBSCRIBERS) {
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (annotation == null || annotation.bus() != Mod.EventBusSubscriber.Bus.MOD
                || !Arrays.asList(annotation.value()).contains(Dist.CLIENT)) continue;
            for (Method method : subscriber.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(null, event);
                }
            }
        }
    }

    /** Creates each plugin named in kubejs.plugins.txt on the class path, as KubeJS does. */
    public static List<KubeJSPlugin> plugins() throws Exception {
        List<KubeJSPlugin> plugins = new ArrayList<>();
        Enumeration<URL> lists = ExampleHost.class.getClassLoader().getResources("kubejs.plugins.txt");
        while (lists.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                for (String line : reader.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList()) {
                    plugins.add((KubeJSPlugin) Class.forName(line).getDeclaredConstructor().newInstance());
                }
            }
        }
        return plugins;
    }
}
