// Stand-in for the mod loader's Mixin start: applies the mod's mixin configs with the real Mixin library.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Boots Mixin once per JVM and hands out the class loader that loads mod and host classes with
 * the mixins applied. Everything else (the JDK, libraries, Mixin, this package) stays with the
 * parent loader.
 */
public final class MixinBoot {
    private static final List<String> TRANSFORMED = List.of(
            "com.pelvetia.", "com.almostreliable.", "com.mojang.", "appeng.", "net.minecraft.", "net.neoforged.");
    private static final List<String> KEPT = List.of("net.neoforged.bus.", "net.neoforged.fml.loading.mixin.");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");

    private static ClassLoader loader;

    /**
     * Runs a main class through the mixin class loader: {@code MixinBoot <main class> [args...]}.
     */
    public static void main(String[] args) throws Exception {
        Class.forName(args[0], true, boot())
                .getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** Boots Mixin (once) and returns the class loader that applies the mod's mixins. */
    public static synchronized ClassLoader boot() throws Exception {
        if (loader != null) {
            return loader;
        }
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        loader = new TransformingClassLoader(MixinBoot.class.getClassLoader());
        // Single player: the physical side is the client, so client mixins apply too. The side must
        // be known before the configs are read.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                Matcher matcher = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    Mixins.addConfiguration(matcher.group(1));
                }
            }
        }
        // Configs are only selected on a phase change; nothing applies before DEFAULT.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return loader;
    }

    static ClassLoader loader() {
        return loader;
    }

    /** The untransformed bytes of a class, by dotted or internal name. */
    static byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = MixinBoot.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    static boolean transforms(String name) {
        return TRANSFORMED.stream().anyMatch(name::startsWith) && KEPT.stream().noneMatch(name::startsWith);
    }

    /** Loads mod and host classes itself, through the Mixin transformer; delegates the rest. */
    private static final class TransformingClassLoader extends ClassLoader {
        TransformingClassLoader(ClassLoader parent) {
            super("mixin", parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!transforms(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes = StandInMixinService.transformer().transformClassBytes(name, name, classBytes(name));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                return loaded;
            }
        }
    }

    /** Mixin's global properties, kept in a plain map (found through META-INF/services). */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value != null ? value.toString() : defaultValue;
        }
    }
}
