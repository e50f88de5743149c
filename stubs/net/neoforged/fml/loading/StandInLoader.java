// Stand-in for the mod loader's lifecycle: constructs the mod's @Mod classes and fires its start events.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Must be loaded through MixinBoot's class loader, like the mod itself. Loads the one mod whose
 * META-INF/neoforge.mods.toml is on the class path, on the physical client.
 */
public final class StandInLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private static ModContainer container;

    /** Loads the mod once per JVM and returns its container. */
    public static synchronized ModContainer load() throws Exception {
        if (container != null) {
            return container;
        }
        URL toml = StandInLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        String modId;
        try (InputStream in = toml.openStream()) {
            Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            matcher.find();
            modId = matcher.group(1);
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer loaded = new ModContainer(modId);
        for (String name : modClassNames(Path.of(toml.toURI()).getParent().getParent())) {
            Class<?> modClass = Class.forName(name, true, StandInLoader.class.getClassLoader());
            Mod mod = modClass.getAnnotation(Mod.class);
            // No dist means every side.
            if (mod.value().equals(modId) && (mod.dist().length == 0 || List.of(mod.dist()).contains(Dist.CLIENT))) {
                construct(modClass, modBus, loaded);
            }
        }
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        container = loaded;
        return container;
    }

    // The mod's constructor takes any of the bus, its container and the side, in any order.
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) throws Exception {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            args[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : Dist.CLIENT;
        }
        constructor.newInstance(args);
    }

    // Reads the class files' annotations without loading them (mixin classes must never load).
    private static List<String> modClassNames(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) {
                            names.add(reader.getClassName().replace('/', '.'));
                        }
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        return names;
    }
}
